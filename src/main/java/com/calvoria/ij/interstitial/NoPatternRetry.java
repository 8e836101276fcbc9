/*
 * Posted when no loaded native entry has an accepted pattern type: falls back to the splash ad,
 * printing any exception.
 */
package com.calvoria.ij.interstitial;

final class NoPatternRetry implements Runnable {
    final NativeAdLoadListener loader;

    NoPatternRetry(NativeAdLoadListener loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        try {
            loader.owner.loadSplashAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
