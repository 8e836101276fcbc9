package com.calvoria.ij.interstitial;

/**
 * Posted 100 ms after setup. A destroyAds during the delay leaves expressAd null, and then nothing
 * is loaded.
 */
final class ExpressLoadRunnable implements Runnable {

    final InterstitialAdController3 controller;

    ExpressLoadRunnable(InterstitialAdController3 controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.expressAd != null) {
            controller.expressAd.loadAD(1);
        }
    }
}
