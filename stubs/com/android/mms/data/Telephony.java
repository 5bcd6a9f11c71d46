// Stand-in for the AOSP Mms app's copy of the hidden android.provider.Telephony: only the URIs and columns this app uses.
package com.android.mms.data;

import android.net.Uri;

public final class Telephony {
    private Telephony() {
    }

    public interface BaseMmsColumns {
        String READ = "read";
    }

    public static final class Threads {
        public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations");
    }

    public static final class MmsSms {
        public static final Uri SEARCH_URI = Uri.parse("content://mms-sms/search");
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");
        public static final String READ = "read";

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/sent");
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/draft");
        }
    }

    public static final class Mms implements BaseMmsColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");
        public static final String _ID = "_id";

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/drafts");
        }
    }
}
