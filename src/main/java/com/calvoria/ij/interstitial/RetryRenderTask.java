/*
 * Runs the unified interstitial fallback when an express load delivered no views, printing rather
 * than rethrowing any exception.
 */
package com.calvoria.ij.interstitial;

final class RetryRenderTask implements Runnable {
    final ExpressLoadedTask loadedTask;

    RetryRenderTask(ExpressLoadedTask task) {
        this.loadedTask = task;
    }

    public final void run() {
        try {
            this.loadedTask.adListener.controller.loadUnifiedInterstitial();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
