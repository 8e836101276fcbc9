/*
 * Shows a splash ad in a host container, trying a native ad first and falling back to a standard
 * splash ad. The constructor checks that the activity is running and the container exists. It then
 * calls loadNativeAd: if a native position ID exists, native ads are requested with
 * NativeSplashListener as the callback, otherwise fallbackToSplash builds a SplashAD whose events
 * go to the inner SplashListener. NativeSplashListener also calls fallbackToSplash when the native
 * request fails or returns nothing usable. Both position IDs are looked up once and cached, and
 * every report call is guarded by isReport, which is set at load time.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public final class GdtSplashAd
extends ASplash {
    private SplashAD splashAD;
    private NativeAD nativeAD;
    /**
     * NativeSplashListener sets this to the chosen native ad. It stays null when no usable native
     * ad arrived, and that null is what triggers the fallback; it is package-private so the
     * listener can write it.
     */
    NativeADDataRef nativeAdData = null;
    /**
     * Passed unchanged to the SplashAD constructor.
     */
    private int fetchTimeout = 0;
    /**
     * Cached position IDs. Empty means not yet fetched or the lookup came back empty, so an empty
     * result is looked up again on the next call.
     */
    private String posId = "";
    private String nativePosId = "";

    private GdtSplashAd() {
    }

    /**
     * The order matters: checkPrecondition runs before loading, so a stopped activity or a null
     * container ends construction with a throw after the listener has received onError.
     */
    public GdtSplashAd(Activity activity, ViewGroup adContainer, View skipContainer, int fetchTimeout, boolean isStretch, String target, ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.fetchTimeout = fetchTimeout;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        this.checkPrecondition();
        this.loadNativeAd();
    }

    /**
     * Looks the splash position ID up once with codes 2 and 1 and caches it. An empty result is
     * logged with an exception and still returned, and the next call tries the lookup again.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(this.posId)) {
            this.posId = ADShow.getInstance().getPOSID(context, 2, this.target, 1);
            if (TextUtils.isEmpty(this.posId)) {
                AdLogger.error("ad", "\u5f00\u5c4fID\u7a7a", new Exception("1->2-> null"));
            }
        }
        return this.posId;
    }

    private void loadNativeAd() {
        // isReport is read once here, and every later report for this instance checks it.
        this.isReport = ADShow.isReport(this.activity);
        String nativePosId = this.getNativePosId(this.activity);
        // A null or empty native ID skips the native request and goes straight to the standard
        // splash.
        if (nativePosId != null && nativePosId.length() > 0) {
            this.loadNativeAdWithId(nativePosId);
        } else {
            this.fallbackToSplash();
        }
    }

    private void loadNativeAdWithId(String nativePosId) {
        this.checkPrecondition();
        // The app ID uses code 9, the same code as the native position ID. The listener gets this
        // instance so it can reach the shared fields and call fallbackToSplash.
        this.nativeAD = new NativeAD(this.activity, ADShow.getInstance().getAppId(this.activity, 9, this.target, 1), nativePosId, new NativeSplashListener(this));
        if (this.nativeAD == null) {
            this.fallbackToSplash();
            return;
        }
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 9, this.getNativePosId(this.activity));
        }
        // Asks for 3 ads; NativeSplashListener picks one from the returned list.
        this.nativeAD.loadAD(3);
    }

    /**
     * Package-private so NativeSplashListener and NativeClickListener can use it for reporting. It
     * caches like getPosId, but an empty result is only logged, not raised as an exception.
     */
    final String getNativePosId(Context context) {
        if (TextUtils.isEmpty(this.nativePosId)) {
            this.nativePosId = ADShow.getInstance().getPOSID(context, 9, this.target, 1);
            if (TextUtils.isEmpty(this.nativePosId)) {
                AdLogger.log("ad", "\u5f00\u5c4f\u539f\u751fID\u7a7a 1->9-> null");
            }
        }
        return this.nativePosId;
    }

    /**
     * Clearing the container is posted to the UI thread because the caller may not be on it; this
     * removes any leftover native view before SplashAD uses the container.
     */
    final void fallbackToSplash() {
        if (this.adContainer != null && this.activity != null) {
            this.activity.runOnUiThread(new Runnable(){

                public final void run() {
                    GdtSplashAd.this.adContainer.removeAllViews();
                }
            });
        }
        String posId = this.getPosId(this.activity);
        // When a listener is present, an empty ID ends here with an error of code -1.
        if (AdCheckUtil.isEmpty(posId) && this.listener != null) {
            this.listener.onError(new ADError(-1, "\u5f00\u5c4fID\u7a7a"));
            return;
        }
        // The SplashAD gets the container, the skip view and the timeout, and its events arrive at
        // SplashListener below.
        this.splashAD = new SplashAD(this.activity, this.adContainer, this.skipContainer, ADShow.getInstance().getAppId(this.activity, 2, this.target, 1), posId, new SplashListener(), this.fetchTimeout);
    }

    /**
     * The checks throw plain exceptions through sneakyThrow, so the constructor can fail without a
     * throws clause. The listener hears onError before the throw, so it sees the failure as well
     * as the caller.
     */
    private void checkPrecondition() {
        try {
            if (!AdCheckUtil.isActivityRunning(this.activity)) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception ex = new Exception("Activity is not running");
                AdLogger.error("ad", "adsplash.precondition", ex);
                throw ex;
            }
            if (this.adContainer == null) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "\u5e7f\u544a\u5bb9\u5668\u4e0d\u80fd\u4e3anull"));
                }
                Exception ex = new Exception("\u5e7f\u544a\u5bb9\u5668\u4e0d\u80fd\u4e3anull");
                AdLogger.error("ad", "adsplash.precondition", ex);
                throw ex;
            }
        } catch (Throwable t) {
            // The same Throwable is thrown again, so the caller receives the original exception
            // type and message.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Click handler for the native view. It forwards the click to the chosen ad data so the SDK
     * records it, then tells the host listener and reports the click with the native position ID.
     */
    final class NativeClickListener
    implements View.OnClickListener {
        private NativeADDataRef nativeAdData;

        NativeClickListener(NativeADDataRef ad) {
            this.nativeAdData = ad;
        }

        @Override
        public final void onClick(View view) {
            if (this.nativeAdData != null) {
                this.nativeAdData.onClicked(view);
            }
            if (GdtSplashAd.this.listener != null) {
                GdtSplashAd.this.listener.onClicked();
            }
            if (GdtSplashAd.this.isReport) {
                AdReporter.reportClick(GdtSplashAd.this.activity, 1, 9, GdtSplashAd.this.getNativePosId(GdtSplashAd.this.activity));
            }
        }

    }

    /**
     * Maps SplashAD callbacks to ADSplashListener. Except in onNoAD, listener calls are skipped
     * while splashAD is still null.
     */
    final class SplashListener
    implements SplashADListener {
        SplashListener() {
        }

        @Override
        public final void onADClicked() {
            if (GdtSplashAd.this.listener != null && GdtSplashAd.this.splashAD != null) {
                GdtSplashAd.this.listener.onClicked();
            }
            if (GdtSplashAd.this.isReport) {
                AdReporter.reportClick(GdtSplashAd.this.activity, 1, 2, GdtSplashAd.this.getPosId(GdtSplashAd.this.activity));
            }
        }

        @Override
        public final void onADDismissed() {
            if (GdtSplashAd.this.listener != null && GdtSplashAd.this.splashAD != null) {
                GdtSplashAd.this.listener.onDismissed();
            }
        }

        @Override
        public final void onADExposure() {
            if (GdtSplashAd.this.isReport) {
                AdReporter.reportExposure(GdtSplashAd.this.activity, 1, 2, GdtSplashAd.this.getPosId(GdtSplashAd.this.activity));
            }
        }

        /**
         * Reports the show, then signals success, and only then makes the skip view visible, so
         * the skip control appears together with the ad.
         */
        @Override
        public final void onADPresent() {
            if (GdtSplashAd.this.isReport) {
                AdReporter.reportShow(GdtSplashAd.this.activity, 1, 2, GdtSplashAd.this.getPosId(GdtSplashAd.this.activity));
            }
            if (GdtSplashAd.this.listener != null && GdtSplashAd.this.splashAD != null) {
                GdtSplashAd.this.listener.onSuccess();
            }
            if (GdtSplashAd.this.skipContainer != null) {
                GdtSplashAd.this.skipContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Passes the countdown through unchanged.
         */
        @Override
        public final void onADTick(long millisUntilFinished) {
            if (GdtSplashAd.this.listener != null && GdtSplashAd.this.splashAD != null) {
                GdtSplashAd.this.listener.onTick(millisUntilFinished);
            }
        }

        /**
         * No splash ad: the SDK's error code and message are passed to the listener, logged and
         * reported. Nothing further is tried after this.
         */
        @Override
        public final void onNoAD(AdError adError) {
            if (GdtSplashAd.this.listener != null) {
                GdtSplashAd.this.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            AdLogger.error("ad", "adsplash.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (GdtSplashAd.this.isReport) {
                AdReporter.reportError(GdtSplashAd.this.activity, 1, 2, GdtSplashAd.this.getPosId(GdtSplashAd.this.activity), adError.getErrorMsg());
            }
        }
    }

}
