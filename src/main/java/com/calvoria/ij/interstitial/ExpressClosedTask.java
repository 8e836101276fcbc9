/*
 * Runs on the main thread after the express ad closes: the listener hears onClose only while
 * listener and activity are both set, then all ads and views are released and any exception is
 * printed.
 */
package com.calvoria.ij.interstitial;

final class ExpressClosedTask implements Runnable {
    final ExpressAdListener adListener;

    ExpressClosedTask(ExpressAdListener listener) {
        this.adListener = listener;
    }

    public final void run() {
        if (this.adListener.controller.listener != null && this.adListener.controller.activity != null) {
            this.adListener.controller.listener.onClose();
        }

        try {
            this.adListener.controller.destroyAds();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
