/*
 * Posted to the main looper so that showNativeAd builds and binds the native views on that thread.
 */
package com.calvoria.ij.interstitial;

final class ShowNativeAdRunnable implements Runnable {
    final NativeAdLoadListener loader;

    ShowNativeAdRunnable(NativeAdLoadListener loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.owner.showNativeAd();
    }
}
