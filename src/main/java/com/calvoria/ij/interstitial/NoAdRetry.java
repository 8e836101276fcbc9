/*
 * Posted after the native SDK reports no ad: falls back to the owner's splash ad, printing any
 * exception.
 */
package com.calvoria.ij.interstitial;

final class NoAdRetry implements Runnable {
    final NativeAdLoadListener loader;

    NoAdRetry(NativeAdLoadListener loader) {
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
