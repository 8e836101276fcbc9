/*
 * Posted to the main looper when the express ad reports no ad; it falls back to the plain
 * interstitial and prints any exception.
 */
package com.calvoria.ij.interstitial;

final class NoAdRetryTask implements Runnable {
    final ExpressAdListener3 owner;
    NoAdRetryTask(ExpressAdListener3 owner) {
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
