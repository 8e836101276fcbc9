package com.calvoria.ij.h;

/**
 * The error handed to a caller's listener: the network's code and message, or -1 for the SDK's own
 * checks.
 */
public class ADError {
    private final int errorCode;
    private final String errorMsg;

    public ADError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        // Code and message joined by a comma; a null message prints as the text null.
        return errorCode + "," + errorMsg;
    }
}
