package com.calvoria.ij.interstitial;

/**
 * Runs 100 ms after the request. A release in that time nulls expressAd and this throws.
 */
final class ExpressLoadTask implements Runnable {
    final InterstitialAdLoader loader;
    ExpressLoadTask(InterstitialAdLoader loader) {
        this.loader=loader;
    }
    @Override
    public final void run() {
        this.loader.expressAd.loadAD(1);
    }
}
