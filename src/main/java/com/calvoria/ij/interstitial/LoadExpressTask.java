package com.calvoria.ij.interstitial;

/**
 * Loads nothing if destroyAds cleared expressAd during the 100 ms delay.
 */
final class LoadExpressTask implements Runnable {
    final InterstitialAdController controller;

    LoadExpressTask(InterstitialAdController adController) {
        this.controller = adController;
    }

    public final void run() {
        if (this.controller.expressAd != null) {
            this.controller.expressAd.loadAD(1);
        }
    }
}
