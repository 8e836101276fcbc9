/*
 * Posted after a native load returns no entries: falls back to the owner's splash ad, printing
 * rather than rethrowing any exception.
 */
package com.calvoria.ij.interstitial;

final class EmptyLoadRetry implements Runnable {
    final NativeAdLoadListener loader;

    EmptyLoadRetry(NativeAdLoadListener loader) {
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
