package com.calvoria.ij.util;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeMediaADData;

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

    /**
     * A log line on a native ad's download state.
     */
    public static String getStatusMessage(NativeADDataRef data) {
        return data.getTitle() + (data.isAPP() ? " app status " + data.getAPPStatus() : " is not an app");
    }

    /**
     * One line on a native media ad: its title, and for an app its download status (4 while it
     * downloads).
     */
    public static String getStatusMessage(NativeMediaADData ad) {
        return ad.getTitle() + (ad.isAPP() ? " app status " + ad.getAPPStatus() : " is not an app");
    }
}
