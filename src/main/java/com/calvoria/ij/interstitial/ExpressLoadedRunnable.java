/*
 * Handles a finished express load on the main thread. With no views it falls back through
 * ExpressLoadedRetry; otherwise it takes the first view, renders it into the controller's
 * container, optionally shows it and reports success.
 */
package com.calvoria.ij.interstitial;

import android.os.Handler;

import com.calvoria.ij.util.AdReporter;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.List;

final class ExpressLoadedRunnable implements Runnable {

    final ExpressAdListener2 adListener;

    final List<NativeExpressADView> list;

    ExpressLoadedRunnable(ExpressAdListener2 adListener, List<NativeExpressADView> list) {
        this.adListener = adListener;
        this.list = list;
    }

    @Override
    public void run() {
        // A null or empty list counts as no ad, and the fallback is posted rather than run inline.
        if (list == null || list.size() == 0) {
            new Handler().post(new ExpressLoadedRetry(this));
        } else {
            if (adListener.controller.isReport) {
                AdReporter.reportLoaded(adListener.controller.activity, 1, 11, adListener.controller.getExpressPosId(adListener.controller.activity));
            }
            adListener.controller.expressAdView = list.get(0);
            // Rendering starts here; a render failure arrives later through onRenderFail and
            // switches to the plain interstitial.
            adListener.controller.expressAdView.render();
            if (adListener.controller.container != null) {
                if (adListener.controller.container.getChildCount() > 0) {
                    adListener.controller.container.removeAllViews();
                }
                adListener.controller.container.addView(
                        adListener.controller.expressAdView);
                if (adListener.controller.autoShow) {
                    // loadExpressAd left interstitialAd null, so show() takes its dialog branch.
                    adListener.controller.show();
                }
            }
            // Success is reported whether or not a container was there to hold the view.
            if (adListener.controller.listener != null) {
                adListener.controller.listener.onSuccess();
            }
        }
    }

}
