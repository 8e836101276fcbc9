/*
 * Falls back to the plain interstitial after the express ad reports no ad, printing any exception
 * from loadInterstitial instead of passing it on.
 */
package com.calvoria.ij.interstitial;

final class ExpressNoAdRetry implements Runnable {

    final ExpressAdListener2 adListener;

    ExpressNoAdRetry(ExpressAdListener2 adListener) {
        this.adListener = adListener;
    }

    @Override
    public void run() {
        try {
            adListener.controller.loadInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
