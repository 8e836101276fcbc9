/*
 * Receives native-ad results for GdtSplashAd and either renders the first usable ad into the
 * owner's container or calls the owner's fallbackToSplash. The error and no-ad callbacks report
 * the error with the native position ID and post the fallback to the main thread. The loaded
 * callback posts all of its work to the main thread too, since it touches views. All state is read
 * and written directly on the owner, including nativeAdData, which is set when an ad is picked.
 */
package com.calvoria.ij.interstitial;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

final class NativeSplashListener
implements NativeAD.NativeAdListener {
    /**
     * The GdtSplashAd that made the request; all state and reporting go through it.
     */
    final GdtSplashAd owner;

    NativeSplashListener(GdtSplashAd gdtSplashAd) {
        this.owner = gdtSplashAd;
    }

    /**
     * An error for a single ad is handled the same way as onNoAD.
     */
    @Override
    public final void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        AdLogger.log("ad", "\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3\uff0c\u53d6splash");
        if (this.owner.isReport) {
            AdReporter.reportError(this.owner.activity, 1, 9, this.owner.getNativePosId(this.owner.activity), adError.getErrorMsg());
        }
        // Posting to the main looper runs the fallback on the UI thread. Exceptions from it are
        // printed, not thrown on, so the fallback can fail without the exception leaving this
        // callback.
        new Handler(Looper.getMainLooper()).post(new Runnable(){

            public final void run() {
                try {
                    NativeSplashListener.this.owner.fallbackToSplash();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public final void onADLoaded(List<NativeADDataRef> list) {
        // Example: a list of [type 2, type 1] picks the second entry. A null or empty list goes
        // straight to the fallback below.
        new Handler(Looper.getMainLooper()).post(new Runnable(){

            public final void run() {
                int n;
                if (list != null && list.size() != 0) {
                    // The first entry whose pattern type is not 2 wins. If every entry is type 2,
                    // nativeAdData stays null and the splash ad is used instead.
                    for (n = 0; n < list.size(); ++n) {
                        if (list.get(n).getAdPatternType() == 2) continue;
                        NativeSplashListener.this.owner.nativeAdData = list.get(n);
                        break;
                    }
                    if (NativeSplashListener.this.owner.nativeAdData == null) {
                        try {
                            NativeSplashListener.this.owner.fallbackToSplash();
                            return;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // A show is reported before the view is built, and an exposure is reported
                    // after the success callback.
                    if (NativeSplashListener.this.owner.isReport) {
                        AdReporter.reportShow(NativeSplashListener.this.owner.activity, 1, 9, NativeSplashListener.this.owner.getNativePosId(NativeSplashListener.this.owner.activity));
                    }
                    // Clears anything left in the container before the native splash view is
                    // added.
                    if (NativeSplashListener.this.owner.adContainer != null) {
                        NativeSplashListener.this.owner.adContainer.removeAllViews();
                    }
                    AdNativeSplash adNativeSplash = new AdNativeSplash(NativeSplashListener.this.owner.activity);
                    // MATCH_PARENT both ways, so the native splash fills the container.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    NativeSplashListener.this.owner.adContainer.addView(adNativeSplash, layoutParams);
                    // isStretch chooses how the image is scaled.
                    adNativeSplash.setImageScaleType(NativeSplashListener.this.owner.isStretch);
                    adNativeSplash.setSkipView(NativeSplashListener.this.owner.skipContainer);
                    // The host listener is handed to the view as well.
                    adNativeSplash.setListener(NativeSplashListener.this.owner.listener);
                    adNativeSplash.setImage(NativeSplashListener.this.owner.nativeAdData.getImgUrl());
                    adNativeSplash.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    // The click listener holds the chosen ad, so clicks report against that ad
                    // even if owner.nativeAdData changes later.
                    adNativeSplash.setOnClick(NativeSplashListener.this.owner.new NativeClickListener(NativeSplashListener.this.owner.nativeAdData));
                    if (NativeSplashListener.this.owner.skipContainer != null) {
                        NativeSplashListener.this.owner.skipContainer.setVisibility(View.VISIBLE);
                    }
                    // Tells the SDK the ad was exposed in the container; this happens before the
                    // listener hears onSuccess.
                    NativeSplashListener.this.owner.nativeAdData.onExposured(NativeSplashListener.this.owner.adContainer);
                    // Success is signalled only while the owner's activity is non-null.
                    if (NativeSplashListener.this.owner.listener != null && NativeSplashListener.this.owner.activity != null) {
                        NativeSplashListener.this.owner.listener.onSuccess();
                    }
                    if (NativeSplashListener.this.owner.isReport) {
                        AdReporter.reportExposure(NativeSplashListener.this.owner.activity, 1, 9, NativeSplashListener.this.owner.getNativePosId(NativeSplashListener.this.owner.activity));
                    }
                    return;
                }
                try {
                    NativeSplashListener.this.owner.fallbackToSplash();
                    return;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

        });
    }

    /**
     * Status changes of an ad are ignored.
     */
    @Override
    public final void onADStatusChanged(NativeADDataRef nativeADDataRef) {
    }

    /**
     * No native ad: log, report the error, then fall back to the standard splash on the main
     * thread.
     */
    @Override
    public final void onNoAD(AdError adError) {
        AdLogger.log("ad", "\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3\uff0c\u53d6splash");
        if (this.owner.isReport) {
            AdReporter.reportError(this.owner.activity, 1, 9, this.owner.getNativePosId(this.owner.activity), adError.getErrorMsg());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable(){

            public final void run() {
                try {
                    owner.fallbackToSplash();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
