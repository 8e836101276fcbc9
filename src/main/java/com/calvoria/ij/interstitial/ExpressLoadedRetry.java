/*
 * Falls back to the plain interstitial when an express load returned no views; an exception from
 * loadInterstitial, such as checkActivity's, is only printed.
 */
package com.calvoria.ij.interstitial;

final class ExpressLoadedRetry implements Runnable {

    final ExpressLoadedRunnable loadedRunnable;

    ExpressLoadedRetry(ExpressLoadedRunnable loadedRunnable) {
        this.loadedRunnable = loadedRunnable;
    }

    @Override
    public void run() {
        try {
            loadedRunnable.adListener.controller.loadInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
