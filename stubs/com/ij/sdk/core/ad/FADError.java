package com.ij.sdk.core.ad;

/**
 * Stand-in for the com.ij.sdk.core.ad network's error.
 */
public class FADError {
    private final int errorCode;
    private final String errorMsg;

    public FADError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
