/*
 * Wraps the logged-in user's uid, taken from GlobalUserInfo, in a small read-only holder.
 */
package cn.com.nd.momo.api;

import cn.com.nd.momo.activity.GlobalUserInfo;

/** The logged-in user's OAuth identity, read from GlobalUserInfo. */
public class AppInfo {

    /**
     * Each call builds a new holder with the uid current at that moment, so a later login is
     * picked up.
     */
    public static OAuthInfo getOAuthInfo() {
        return new OAuthInfo(GlobalUserInfo.getUID());
    }

    public static class OAuthInfo {
        private final String mUid;

        private OAuthInfo(String uid) {
            mUid = uid;
        }

        public String getUid() {
            return mUid;
        }
    }
}
