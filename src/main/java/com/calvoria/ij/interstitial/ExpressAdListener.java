/*
 * Receives the SDK's express template callbacks for an InterstitialAdController and moves the work
 * onto the main thread. A loaded list goes to ExpressLoadedTask, which attaches the first view to
 * the controller's container. No ad or a failed render falls back to the controller's unified
 * interstitial through FallbackLoadTask or RenderFailFallbackTask, and a close runs
 * ExpressClosedTask. Reporting reads the controller's isReport flag, activity and cached express
 * slot id.
 */
package com.calvoria.ij.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

final class ExpressAdListener implements NativeExpressAD.NativeExpressADListener {
    final InterstitialAdController controller;

    ExpressAdListener(InterstitialAdController adController) {
        this.controller = adController;
    }

    public final void onNoAD(AdError error) {
        AdLogger.warn("ad", "没有原生模板，取原生interstitial");
        if (this.controller.isReport) {
            AdReporter.reportError(this.controller.activity, 1, 11, this.controller.getExpressPosId(this.controller.activity), error.getErrorMsg());
        }
        // Posting to the main looper keeps the fallback load, which builds views and Handlers, on
        // the main thread whatever thread this callback arrives on.
        new Handler(Looper.getMainLooper()).post(new FallbackLoadTask(this));
    }

    public final void onADLoaded(List<NativeExpressADView> adViews) {
        new Handler(Looper.getMainLooper()).post(new ExpressLoadedTask(this, adViews));
    }

    public final void onRenderFail(NativeExpressADView adView) {
        AdLogger.warn("ad", "原生模板渲染失败，取原生interstitial");
        // Unlike onNoAD, a render failure is not reported as an error before falling back.
        new Handler(Looper.getMainLooper()).post(new RenderFailFallbackTask(this));
    }

    public final void onRenderSuccess(NativeExpressADView adView) {
    }

    public final void onADExposure(NativeExpressADView adView) {
    }

    public final void onADClicked(NativeExpressADView adView) {
        if (this.controller.isReport) {
            AdReporter.reportClick(this.controller.activity, 1, 11, this.controller.getExpressPosId(this.controller.activity));
        }
    }

    public final void onADClosed(NativeExpressADView adView) {
        new Handler(Looper.getMainLooper()).post(new ExpressClosedTask(this));
    }

    public final void onADLeftApplication(NativeExpressADView adView) {
    }

    public final void onADOpenOverlay(NativeExpressADView adView) {
    }

    public final void onADCloseOverlay(NativeExpressADView adView) {
    }
}
