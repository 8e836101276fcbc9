package com.calvoria.ij.util;

import android.app.Activity;

/**
 * Checks the SDK makes before it touches an activity or a value.
 */
public final class AdCheckUtil {

    private AdCheckUtil() {
    }

    /**
     * False for null, a finishing or a destroyed activity.
     */
    public static boolean isActivityRunning(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
