/*
 * Handles a loaded express list on the main thread. The first view is rendered, placed alone in
 * the controller's container and shown at once when autoShow is set, and then the listener hears
 * onSuccess. A null or empty list posts RetryRenderTask, which falls back to the unified
 * interstitial.
 */
package com.calvoria.ij.interstitial;

import android.os.Handler;

import com.calvoria.ij.util.AdReporter;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.List;

final class ExpressLoadedTask implements Runnable {
    final ExpressAdListener adListener;
    final List<NativeExpressADView> views;

    ExpressLoadedTask(ExpressAdListener listener, List<NativeExpressADView> adList) {
        this.adListener = listener;
        views = adList;
    }

    public final void run() {
        if (this.views != null && this.views.size() != 0) {
            if (this.adListener.controller.isReport) {
                AdReporter.reportLoaded(this.adListener.controller.activity, 1, 11, this.adListener.controller.getExpressPosId(this.adListener.controller.activity));
            }

            this.adListener.controller.expressAdView = this.views.get(0);
            this.adListener.controller.expressAdView.render();
            if (this.adListener.controller.container != null) {
                if (this.adListener.controller.container.getChildCount() > 0) {
                    this.adListener.controller.container.removeAllViews();
                }

                this.adListener.controller.container.addView(this.adListener.controller.expressAdView);
                if (this.adListener.controller.autoShow) {
                    // show finds interstitialAd null, because loadExpressAd cleared it, so it
                    // takes the dialog path with the container.
                    this.adListener.controller.show();
                }
            }

            // onSuccess is sent even when the container is null and the view was never attached.
            if (this.adListener.controller.listener != null) {
                this.adListener.controller.listener.onSuccess();
            }

        } else {
            (new Handler()).post(new RetryRenderTask(this));
        }
    }
}
