/*
 * Runs the unified interstitial fallback after the express load found no ad; any exception, such
 * as a stopped activity, is only printed.
 */
package com.calvoria.ij.interstitial;

final class FallbackLoadTask implements Runnable {
    final ExpressAdListener adListener;

    FallbackLoadTask(ExpressAdListener listener) {
        this.adListener = listener;
    }

    public final void run() {
        try {
            this.adListener.controller.loadUnifiedInterstitial();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
