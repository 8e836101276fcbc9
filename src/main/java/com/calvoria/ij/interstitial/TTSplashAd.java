/*
 * Shows a splash ad from the FADSplash SDK in a host container, with no native step and no
 * fallback. The constructor checks the activity and the container, then loadAd clears the
 * container on the UI thread, resolves the cached position ID and starts an FADSplash whose events
 * reach the inner AdListener. When the SDK reports the ad loaded, AdListener puts the SDK's view
 * into the container. The other callbacks map shown, clicked, skipped and time over to the host
 * listener's success, click and dismiss calls, and nothing here sends reports.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.ij.sdk.core.ad.FADError;
import com.ij.sdk.core.ad.FADSplash;
import com.ij.sdk.core.ad.FADSplashLisener;

public final class TTSplashAd
extends ASplash {
    private FADSplash splashAd;
    private int timeoutSeconds = 3;
    private boolean adLoading;
    /**
     * A value of 0 is replaced by 3000 in the constructor.
     */
    private int timeout = 0;
    private String posId = "";

    private TTSplashAd() {
    }

    /**
     * As in GdtSplashAd, checkPrecondition throws before any load when the activity is not running
     * or the container is null.
     */
    public TTSplashAd(Activity activity, ViewGroup adContainer, View skipContainer, int timeout, boolean isStretch, String target, ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.timeout = timeout;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        if (this.timeout == 0) {
            this.timeout = 3000;
        }
        this.checkPrecondition();
        this.loadAd();
    }

    /**
     * Cached like the splash ID in GdtSplashAd, but with codes 2 and 4. An empty result is logged,
     * and the next call looks it up again.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(this.posId)) {
            this.posId = ADShow.getInstance().getPOSID(context, 2, this.target, 4);
            if (TextUtils.isEmpty(this.posId)) {
                AdLogger.error("ad", "\u5f00\u5c4fID\u7a7a", new Exception("4->2-> null"));
            }
        }
        return this.posId;
    }

    /**
     * Clears the container on the UI thread and resets adLoading. When a listener is present, an
     * empty ID ends with an error of code -1.
     */
    private void loadAd() {
        if (this.adContainer != null && this.activity != null) {
            this.activity.runOnUiThread(new Runnable(){

                public final void run() {
                    TTSplashAd.this.adContainer.removeAllViews();
                }
            });
        }
        this.adLoading = false;
        String posId = this.getPosId(this.activity);
        if (AdCheckUtil.isEmpty(posId) && this.listener != null) {
            this.listener.onError(new ADError(-1, "\u5e7f\u544a\u6761ID\u7a7a"));
            return;
        }
        // FADSplash receives the skip view but not the container. The SDK's view is added to the
        // container later, in AdListener.onADLoaded.
        this.splashAd = new FADSplash(this.activity, this.skipContainer, ADShow.getInstance().getAppId(this.activity, 2, this.target, 4), posId, new AdListener());
        this.splashAd.loadAd();
    }

    /**
     * Runs the same steps as loadAd.
     */
    private void loadSplashAd() {
        if (this.adContainer != null && this.activity != null) {
            this.activity.runOnUiThread(new Runnable(){

                public final void run() {
                    TTSplashAd.this.adContainer.removeAllViews();
                }
            });
        }
        this.adLoading = false;
        String posId = this.getPosId(this.activity);
        if (AdCheckUtil.isEmpty(posId) && this.listener != null) {
            this.listener.onError(new ADError(-1, "\u5e7f\u544a\u6761ID\u7a7a"));
            return;
        }
        this.splashAd = new FADSplash(this.activity, this.skipContainer, ADShow.getInstance().getAppId(this.activity, 2, this.target, 4), posId, new AdListener());
        this.splashAd.loadAd();
    }

    /**
     * Same checks and the same unchecked rethrow as in GdtSplashAd, under its own log tag.
     */
    private void checkPrecondition() {
        try {
            if (!AdCheckUtil.isActivityRunning(this.activity)) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception ex = new Exception("Activity is not running");
                AdLogger.error("ad", "adsplashTT.precondition", ex);
                throw ex;
            }
            if (this.adContainer == null) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "\u5e7f\u544a\u5bb9\u5668\u4e0d\u80fd\u4e3anull"));
                }
                Exception ex = new Exception("\u5e7f\u544a\u5bb9\u5668\u4e0d\u80fd\u4e3anull");
                AdLogger.error("ad", "adsplashTT.precondition", ex);
                throw ex;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class AdListener
    implements FADSplashLisener {
        AdListener() {
        }

        /**
         * The SDK's code and message go to the listener and to the log; no retry follows.
         */
        @Override
        public final void onADError(FADError ttError) {
            if (TTSplashAd.this.listener != null) {
                TTSplashAd.this.listener.onError(new ADError(ttError.getErrorCode(), ttError.getErrorMsg()));
            }
            AdLogger.error("ad", "adsplashTT.onNoAD", new Exception(ttError.getErrorCode() + "," + ttError.getErrorMsg()));
        }

        /**
         * The SDK's view replaces everything in the container. This relies on splashAd being
         * assigned, which loadAd does before it calls loadAd on it.
         */
        @Override
        public final void onADLoaded() {
            View view = TTSplashAd.this.splashAd.getView();
            TTSplashAd.this.adContainer.removeAllViews();
            TTSplashAd.this.adContainer.addView(view);
        }

        @Override
        public final void onAdClicked() {
            if (TTSplashAd.this.listener != null) {
                TTSplashAd.this.listener.onClicked();
            }
        }

        @Override
        public final void onAdShow() {
            if (TTSplashAd.this.listener != null) {
                TTSplashAd.this.listener.onSuccess();
            }
        }

        /**
         * A skip and a finished countdown both arrive as onDismissed, so the host cannot tell them
         * apart.
         */
        @Override
        public final void onAdSkip() {
            if (TTSplashAd.this.listener != null) {
                TTSplashAd.this.listener.onDismissed();
            }
        }

        @Override
        public final void onAdTimeOver() {
            if (TTSplashAd.this.listener != null) {
                TTSplashAd.this.listener.onDismissed();
            }
        }
    }

}
