/*
 * Receives the native express ad SDK callbacks for InterstitialAdController3 and turns them into
 * controller actions. Load results, render failures, closes and no-ad results are each posted as a
 * Runnable to the main looper, and each Runnable reaches the controller through this listener's
 * field. The failure cases end in controller.loadInterstitial, the plain interstitial fallback.
 * Clicks are reported inline, and the remaining callbacks do nothing.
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

final class ExpressAdListener2 implements NativeExpressAD.NativeExpressADListener {

    /**
     * Shared with the posted runnables, which read and change the controller's fields through it.
     */
    final InterstitialAdController3 controller;

    ExpressAdListener2(InterstitialAdController3 controller) {
        this.controller = controller;
    }

    @Override
    public void onADLoaded(final List<NativeExpressADView> list) {
        // Posting runs the container work in ExpressLoadedRunnable, and the no-argument Handler it
        // creates, on the main thread.
        new Handler(Looper.getMainLooper()).post(new ExpressLoadedRunnable(this, list));
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        AdLogger.info("ad", "原生模板渲染失败，取原生interstitial");
        new Handler(Looper.getMainLooper()).post(new ExpressRenderFailRetry(this));
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        // The click is reported with the same 1 and 11 arguments and position ID as the express
        // request report.
        if (controller.isReport) {
            AdReporter.reportClick(controller.activity, 1, 11, controller.getExpressPosId(controller.activity));
        }
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        new Handler(Looper.getMainLooper()).post(new ExpressCloseRunnable(this));
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onNoAD(AdError adError) {
        AdLogger.info("ad", "没有原生模板，取原生interstitial");
        if (controller.isReport) {
            AdReporter.reportError(controller.activity, 1, 11, controller.getExpressPosId(controller.activity), adError.getErrorMsg());
        }
        // The error is reported before the fallback, so it describes the express request and not
        // the interstitial that follows.
        new Handler(Looper.getMainLooper()).post(new ExpressNoAdRetry(this));

    }
}
