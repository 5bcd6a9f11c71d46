// Stand-in for the AOSP Mms app's com.android.mms.data.Contact: only the members this app calls.
package com.android.mms.data;

/** One recipient of a thread: display name (may be null) and phone number. */
public class Contact {
    private final String mName;
    private final String mNumber;

    public Contact(String name, String number) {
        mName = name;
        mNumber = number;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }
}
