/*
 * Posted to the main looper when the express ad loads an empty list; it retries with the plain
 * interstitial and prints any exception.
 */
package com.calvoria.ij.interstitial;

final class EmptyLoadRetryTask implements Runnable {
    final ExpressAdListener3 owner;
    EmptyLoadRetryTask(ExpressAdListener3 owner) {
        this.owner=owner;
    }
    @Override
    public final void run() {
        try {
            this.owner.loader.loadInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
