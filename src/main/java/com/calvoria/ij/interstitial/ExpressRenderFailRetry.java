/*
 * Falls back to the plain interstitial when the express view fails to render; exceptions from
 * loadInterstitial are printed and dropped.
 */
package com.calvoria.ij.interstitial;

final class ExpressRenderFailRetry implements Runnable {

    final ExpressAdListener2 adListener;

    ExpressRenderFailRetry(ExpressAdListener2 adListener) {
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
