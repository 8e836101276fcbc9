/*
 * Runs the unified interstitial fallback after an express view fails to render, printing rather
 * than rethrowing any exception.
 */
package com.calvoria.ij.interstitial;

final class RenderFailFallbackTask implements Runnable {
    final ExpressAdListener adListener;

    RenderFailFallbackTask(ExpressAdListener listener) {
        this.adListener = listener;
    }

    public final void run() {
        try {
            this.adListener.controller.loadUnifiedInterstitial();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
