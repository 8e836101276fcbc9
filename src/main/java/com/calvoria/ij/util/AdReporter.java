package com.calvoria.ij.util;

import android.content.Context;

/**
 * Reports each ad event as one log line: the event, the platform, the position type and the
 * position id.
 */
public final class AdReporter {

    private AdReporter() {
    }

    private static void report(Context context, String event, int platform, int type, String posId, String msg) {
        AdLogger.info("report", event + " app=" + (context == null ? "" : context.getPackageName())
                + " platform=" + platform + " type=" + type + " pos=" + posId + (msg == null ? "" : " msg=" + msg));
    }

    public static void reportRequest(Context context, int platform, int type, String posId) {
        report(context, "request", platform, type, posId, null);
    }

    public static void reportLoaded(Context context, int platform, int type, String posId) {
        report(context, "loaded", platform, type, posId, null);
    }

    public static void reportShow(Context context, int platform, int type, String posId) {
        report(context, "show", platform, type, posId, null);
    }

    public static void reportExposure(Context context, int platform, int type, String posId) {
        report(context, "exposure", platform, type, posId, null);
    }

    public static void reportClick(Context context, int platform, int type, String posId) {
        report(context, "click", platform, type, posId, null);
    }

    public static void reportError(Context context, int platform, int type, String posId, String msg) {
        report(context, "error", platform, type, posId, msg);
    }
}
