/*
 * Posted to the main looper when the express ad fails to render; it falls back to the plain
 * interstitial and prints any exception.
 */
package com.calvoria.ij.interstitial;

final class RenderFailRetryTask implements Runnable {
    final ExpressAdListener3 owner;
    RenderFailRetryTask(ExpressAdListener3 owner) {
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
