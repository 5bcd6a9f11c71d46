// Stand-in for the AOSP Mms app's com.android.mms.exception.MmsException: only the members this app calls.
package com.android.mms.exception;

public class MmsException extends Exception {
    public MmsException(String message) {
        super(message);
    }
}
