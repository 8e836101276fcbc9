package com.qq.e.comm;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the com.qq.e ad network (not its SDK): its loads answer later on the main looper,
 * an empty position id answers no ad, and tests set the next answers here.
 */
public final class StandIn {
    /** How many of the next loads answer no ad, whatever their id. */
    public static int noAdLoads;
    /** The error code of a no-ad answer. */
    public static int errorCode = 5004;
    /** The pattern type of the ads answered. */
    public static int patternType = 1;

    private StandIn() {
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static synchronized boolean noAd(String posId) {
        if (posId == null || posId.length() == 0) {
            return true;
        }
        if (noAdLoads > 0) {
            noAdLoads--;
            return true;
        }
        return false;
    }
}
