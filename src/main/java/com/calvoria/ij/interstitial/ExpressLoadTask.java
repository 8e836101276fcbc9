package com.calvoria.ij.interstitial;

/**
 * Runs 100 ms after the request. A release in that time nulls expressAd and nothing is loaded.
 */
final class ExpressLoadTask implements Runnable {
    final InterstitialAdLoader loader;
    ExpressLoadTask(InterstitialAdLoader loader) {
        this.loader=loader;
    }
    @Override
    public final void run() {
        if (this.loader.expressAd != null) {
            this.loader.expressAd.loadAD(1);
        }
    }
}
