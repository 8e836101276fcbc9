package com.calvoria.ij.interstitial;

/**
 * Posted 100 ms after setup. expressAd is not null-checked, so a destroyAds during the delay makes
 * this throw.
 */
final class ExpressLoadRunnable implements Runnable {

    final InterstitialAdController3 controller;

    ExpressLoadRunnable(InterstitialAdController3 controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.expressAd.loadAD(1);
    }
}
