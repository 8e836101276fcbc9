/*
 * Runs on the main thread after the express ad closes: it notifies the listener only while an
 * activity is set, then tears everything down with destroyAds and prints any failure.
 */
package com.calvoria.ij.interstitial;

final class ExpressCloseRunnable implements Runnable {

    final ExpressAdListener2 adListener;

    ExpressCloseRunnable(ExpressAdListener2 adListener) {
        this.adListener = adListener;
    }

    @Override
    public void run() {
        if (adListener.controller.listener != null && adListener.controller.activity != null) {
            adListener.controller.listener.onClose();
        }
        try {
            adListener.controller.destroyAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
