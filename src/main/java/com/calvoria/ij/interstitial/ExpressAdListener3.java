/*
 * Receives the express template ad's SDK callbacks for InterstitialAdLoader and works directly on
 * the loader's package-visible fields. A loaded view is rendered, put into the loader's container
 * and shown if autoShow is set. An empty result, no ad or a render failure posts a task to the
 * main looper that moves the loader on to the plain interstitial. Clicks, loads and errors are
 * reported under slot kind 11 when the loader's isReport is set, and a close notifies the listener
 * and then releases the loader.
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

final class ExpressAdListener3 implements NativeExpressAD.NativeExpressADListener {
    final InterstitialAdLoader loader;
    ExpressAdListener3(InterstitialAdLoader loader){
        this.loader = loader;
    }
    @Override
    public final void onADClicked(NativeExpressADView expressADView) {
        if (this.loader.isReport) {
            AdReporter.reportClick(this.loader.activity, 1, 11, this.loader.getExpressPosId(this.loader.activity));
        }
    }
    @Override
    public final void onADCloseOverlay(NativeExpressADView expressADView) {
    }
    @Override
    public final void onADClosed(NativeExpressADView expressADView) {
        // onClose is skipped when the loader has no activity, but release still runs.
        if(this.loader.listener != null && this.loader.activity != null) {
            this.loader.listener.onClose();
        }

        try {
            this.loader.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public final void onADExposure(NativeExpressADView expressADView) {
    }
    @Override
    public final void onADLeftApplication(NativeExpressADView expressADView) {
    }
    @Override
    public final void onADLoaded(List<NativeExpressADView> adList) {//模板广告加载成功
        // A null or empty list is treated like no ad and goes to the plain interstitial through
        // EmptyLoadRetryTask.
        if (adList == null || adList.size() == 0) {
            new Handler(Looper.getMainLooper()).post(new EmptyLoadRetryTask(this));
        } else {
            if (this.loader.isReport) {
                AdReporter.reportLoaded(this.loader.activity, 1, 11, this.loader.getExpressPosId(this.loader.activity));
            }
            // Only the first view is used, and render is called before the view is attached to the
            // container.
            this.loader.expressAdView = adList.get(0);
            this.loader.expressAdView.render();
            if (this.loader.container != null) {
                // Earlier ad views are removed so the container holds only this one.
                if (this.loader.container.getChildCount() > 0) {
                    this.loader.container.removeAllViews();
                }
                this.loader.container.addView(this.loader.expressAdView);
                // With no plain interstitial held, because loadExpressAd nulled it, show opens the
                // loader's dialog around the container.
                if (this.loader.autoShow) {//是否自动展示
                    this.loader.show();
                }
            }
            // onSuccess is sent even when there was no container to hold the view.
            if (this.loader.listener != null) {
                this.loader.listener.onSuccess();
            }
        }
    }
    @Override
    public final void onADOpenOverlay(NativeExpressADView expressADView) {
    }
    @Override
    public final void onNoAD(AdError adError) {
        AdLogger.info("ad", "没有原生模板，取原生interstitial");
        if (this.loader.isReport) {
            AdReporter.reportError(this.loader.activity, 1, 11, this.loader.getExpressPosId(this.loader.activity), adError.getErrorMsg());
        }
        // The SDK error is reported first; the fallback then runs on the main looper through
        // NoAdRetryTask.
        new Handler(Looper.getMainLooper()).post(new NoAdRetryTask(this));
    }
    @Override
    public final void onRenderFail(NativeExpressADView expressADView) {
        AdLogger.info("ad", "原生模板渲染失败，取原生interstitial");
        // A render failure is not reported, only logged, before the same plain interstitial
        // fallback.
        new Handler(Looper.getMainLooper()).post(new RenderFailRetryTask(this));
    }
    @Override
    public final void onRenderSuccess(final NativeExpressADView expressADView) {
    }
}
