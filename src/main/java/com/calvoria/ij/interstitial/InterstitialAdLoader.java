/*
 * Loads an interstitial ad through a fallback chain of ad SDK formats and shows it either as the
 * SDK's own interstitial or as a view placed in a dialog. The constructor and loadAd start with
 * the self-rendered native ad when its position id is set, and otherwise with the express
 * template. A missing id, no ad, an error, a render failure or an unsupported pattern moves the
 * chain on to the express template and then to the plain interstitial, whose failure goes to the
 * listener. Each load that builds an SDK object first calls release, checks the activity, and
 * posts the real load 100 ms later, so a release in between cancels it. Loaded views go into the
 * shared container, which show puts in a dialog unless a plain interstitial is held. Close
 * callbacks notify the listener and release everything.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtils;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public final class InterstitialAdLoader extends AInterstitial {
    /**
     * Position ids are cached once a lookup returns a non-empty value, and an empty result is
     * looked up again on the next call. plainPosId and imagePosId are both filled by resolvePosId,
     * which may set either one depending on orientation.
     */
    private String plainPosId = "";
    private String expressPosId = "";
    private String unifiedPosId = "";
    private String imagePosId = "";
    /**
     * Held only on the plain interstitial path; show and showAsPopupWindow use it when it is
     * non-null and fall back to the dialog otherwise.
     */
    private InterstitialAD interstitialAd;
    /**
     * Package-visible so ExpressLoadTask and ExpressAdListener3 can reach it; release nulls it,
     * which turns a pending delayed load into a no-op.
     */
    NativeExpressAD expressAd;
    /**
     * Set by ExpressAdListener3 from the first loaded view and destroyed by release.
     */
    NativeExpressADView expressAdView;
    private NativeUnifiedAD unifiedAd;
    private NativeUnifiedADData unifiedAdData;
    /**
     * The dialog built by showDialog around the container; release dismisses it and drops the
     * reference.
     */
    private Dialog dialog;
    /**
     * Bound to the self-rendered ad data in addNativeAds. It reports clicks under slot kind 12
     * and, on an ad error, falls back to the express template.
     */
    private NativeADEventListener nativeEventListener = new NativeADEventListener() {
        @Override
        public final void onADExposed() {
        }
        @Override
        public final void onADStatusChanged() {
        }
        @Override
        public final void onADClicked() {
            if (InterstitialAdLoader.this.isReport) {
                AdReporter.reportClick(InterstitialAdLoader.this.activity, 1, 12, InterstitialAdLoader.this.getUnifiedPosId(InterstitialAdLoader.this.activity));
            }
        }
        @Override
        public final void onADError(AdError error) {
            AdLogger.info("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (InterstitialAdLoader.this.isReport) {
                AdReporter.reportError(InterstitialAdLoader.this.activity, 1, 12, InterstitialAdLoader.this.getUnifiedPosId(InterstitialAdLoader.this.activity), error.getErrorMsg());
            }
            // The fallback is posted to the main looper. If loadExpressAd throws, for example when
            // checkActivityRunning finds the activity gone after already notifying the listener,
            // the listener also receives this ad error with the SDK's code and message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        InterstitialAdLoader.this.loadExpressAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AdLogger.error("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (InterstitialAdLoader.this.listener != null) {
                            InterstitialAdLoader.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });
        }
    };

    /**
     * Releases any earlier state, stores the caller's settings, and starts the chain with the
     * self-rendered ad when its position id is set, or with the express template otherwise. An
     * exception thrown by checkActivityRunning inside either load is not caught here and
     * propagates out of the constructor.
     */
    private InterstitialAdLoader(Activity activity, boolean autoShow, String target, ADListener  listener) {
        try {
            this.release();
        } catch (Exception e) {
            AdLogger.error("ad", "initInterstitial.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // Every reporting call in this class is guarded by isReport.
        this.isReport = ADShow.isReport(activity);
        String posId = this.getUnifiedPosId(activity);
        if (posId != null && posId.length() > 0) {
            this.loadUnifiedAd();
        } else {
            this.loadExpressAd();
        }
    }

    /**
     * Last step of the chain, reached from loadExpressAd when no express id exists and from the
     * three express retry tasks. It has no further fallback: an empty position id ends in onError
     * here, and an SDK onNoAD reaches the listener through InterstitialListener.
     */
    final void loadInterstitial() {
        this.release();
        this.expressAd = null;
        // Throws, after notifying the listener, when the activity is not running; the retry tasks
        // catch the exception and print it.
        this.checkActivityRunning();
        // resolvePosId must run before resolveAppId below, which picks the app id from the ids
        // this call cached.
        String posId = this.resolvePosId(this.activity);
        // An empty id stops here; a listener is told.
        if(AdCheckUtil.isEmpty(posId)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "无普通广告位"));
            }
            return;
        }
        this.interstitialAd = new InterstitialAD(this.activity, this.resolveAppId(this.activity), posId);
        this.interstitialAd.setADListener(new InterstitialListener());
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 1, posId);
        }
        // new Handler() binds to the calling thread's looper. The load runs 100 ms later and is
        // skipped if release has nulled interstitialAd in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if(InterstitialAdLoader.this.interstitialAd != null) {
                    InterstitialAdLoader.this.interstitialAd.loadAD();
                }
            }
        }, 100L);
    }

    /**
     * Picks the position id for the plain interstitial. It prefers slot kind 7 in portrait and
     * slot kind 1 otherwise, and tries the other kind when the preferred lookup is empty. Example:
     * in portrait with nothing cached, kind 7 returns empty and kind 1 returns "P", so plainPosId
     * becomes "P" and is returned, while imagePosId stays empty and is queried again next time.
     * When both lookups are empty, an error is logged and the empty preferred field is returned.
     */
    private String resolvePosId(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A cached imagePosId skips every lookup and is returned straight away.
            if(TextUtils.isEmpty(this.imagePosId)) {
                this.imagePosId = ADShow.getInstance().getPOSID(context, 7, this.target, 1);
                if(TextUtils.isEmpty(this.imagePosId)) {
                    AdLogger.info("ad", "插屏ID空1->7-> null");
                    this.plainPosId = ADShow.getInstance().getPOSID(context, 1, this.target, 1);
                    if(!TextUtils.isEmpty(this.plainPosId)) {
                        return this.plainPosId;
                    }

                    AdLogger.error("ad", "插屏ID空", new Exception("1->1-> null"));
                }
            }

            return this.imagePosId;
        }
        // Landscape and undefined orientation use this branch. A plainPosId cached earlier, even
        // from a portrait fallback, is returned without any lookup.
        if(TextUtils.isEmpty(this.plainPosId)) {
            this.plainPosId = ADShow.getInstance().getPOSID(context, 1, this.target, 1);
            if(TextUtils.isEmpty(this.plainPosId)) {
                AdLogger.info("ad", "插屏ID空1->1-> null");
                this.imagePosId = ADShow.getInstance().getPOSID(context, 7, this.target, 1);
                if(!TextUtils.isEmpty(this.imagePosId)) {
                    return this.imagePosId;
                }

                AdLogger.error("ad", "插屏ID空", new Exception("1->7-> null"));
            }
        }

        return this.plainPosId;
    }

    /**
     * Must follow resolvePosId, since the app id is picked by whichever id that call cached; in
     * portrait with neither cached it returns "".
     */
    private String resolveAppId(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(!TextUtils.isEmpty(this.imagePosId)) {
                return ADShow.getInstance().getAppId(context, 7, this.target, 1);
            }
            if(!TextUtils.isEmpty(this.plainPosId)) {
                return ADShow.getInstance().getAppId(context, 1, this.target, 1);
            }
            return "";
        }
        // Outside portrait, the kind 7 app id is used only when resolvePosId fell back to the kind
        // 7 id. In every other case, including both ids being empty, the kind 1 app id is
        // returned.
        if(TextUtils.isEmpty(this.plainPosId) && !TextUtils.isEmpty(this.imagePosId)) {
            return ADShow.getInstance().getAppId(context, 7, this.target, 1);
        }
        return ADShow.getInstance().getAppId(context, 1, this.target, 1);
    }
    /**
     * 展示普通插屏
     */
    final class InterstitialListener extends AbstractInterstitialADListener {
        @Override
        public final void onADExposure() {
            super.onADExposure();
        }
        @Override
        public final void onADClicked() {
            super.onADClicked();
            // Click, load, show and error reports for the plain slot re-run resolvePosId, which
            // normally just returns the id cached by loadInterstitial.
            if (InterstitialAdLoader.this.isReport) {
                AdReporter.reportClick(InterstitialAdLoader.this.activity, 1, 1, InterstitialAdLoader.this.resolvePosId(InterstitialAdLoader.this.activity));
            }
        }
        @Override
        public final void onADClosed() {
            super.onADClosed();
            // The listener hears onClose before release tears down the ad object, container and
            // dialog.
            if (InterstitialAdLoader.this.listener != null) {
                InterstitialAdLoader.this.listener.onClose();
            }
            try {
                InterstitialAdLoader.this.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public final void onADLeftApplication() {
            super.onADLeftApplication();
        }
        @Override
        public final void onADOpened() {
            super.onADOpened();
        }
        @Override
        public final void onADReceive() {//普通广告加载成功
            if (InterstitialAdLoader.this.isReport) {
                AdReporter.reportLoaded(InterstitialAdLoader.this.activity, 1, 1, InterstitialAdLoader.this.resolvePosId(InterstitialAdLoader.this.activity));
            }
            // The ad is shown at once only when autoShow is set, anchored to the activity while it
            // is not finishing. Otherwise the caller shows it later through show or
            // showAsPopupWindow.
            if(InterstitialAdLoader.this.autoShow) {
                if(InterstitialAdLoader.this.interstitialAd != null){
                    if (InterstitialAdLoader.this.activity != null && !InterstitialAdLoader.this.activity.isFinishing()) {
                        InterstitialAdLoader.this.interstitialAd.showAsPopupWindow(InterstitialAdLoader.this.activity);
                    } else {
                        InterstitialAdLoader.this.interstitialAd.showAsPopupWindow();
                    }
                }
            }

            // onSuccess is skipped if a release between the load and this callback has already
            // nulled interstitialAd.
            if(InterstitialAdLoader.this.listener != null && InterstitialAdLoader.this.interstitialAd != null)
            {
                InterstitialAdLoader.this.listener.onSuccess();
            }
        }
        @Override
        public final void onNoAD(AdError error) {
            // No further fallback exists at this step, so the SDK's error code and message go
            // straight to the listener.
            if(InterstitialAdLoader.this.listener != null)
            {
                InterstitialAdLoader.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            AdLogger.error("ad", "adinterstitial.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            // The bare isReport here is the outer loader's field.
            if(isReport){
                AdReporter.reportError(InterstitialAdLoader.this.activity, 1, 1, InterstitialAdLoader.this.resolvePosId(InterstitialAdLoader.this.activity), error.getErrorMsg());
            }
        }
    }
    /**
     * 展示自渲染广告
     */
    final class UnifiedAdListener implements NativeADUnifiedListener {
        @Override
        public final void onADLoaded(final List<NativeUnifiedADData> list) {
            // Views are built and attached in addNativeAds, so the work is moved onto the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    InterstitialAdLoader.this.addNativeAds(list);
                }
            });
        }
        @Override
        public final void onNoAD(final AdError error) {
            // Same fallback as nativeEventListener.onADError: report the error, then try the
            // express template on the main looper. The SDK error is passed to the listener only if
            // that load throws.
            AdLogger.info("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) {
                AdReporter.reportError(InterstitialAdLoader.this.activity, 1, 12, InterstitialAdLoader.this.getUnifiedPosId(InterstitialAdLoader.this.activity), error.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        InterstitialAdLoader.this.loadExpressAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AdLogger.error("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (InterstitialAdLoader.this.listener != null) {
                            InterstitialAdLoader.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });
        }
    }
    /**
     * 展示自渲染view
     * @param nativeAdList
     */
    private synchronized void addNativeAds(List<NativeUnifiedADData> nativeAdList) {
        // Builds a view for the first self-rendered ad, wraps it in a NativeAdContainer with a
        // close button, places it in the container and binds it to the SDK. Any exception is only
        // logged by the outer catch. This includes the one checkActivityRunning throws after
        // notifying the listener, and get(0) on an empty list.
        try {
            this.checkActivityRunning();
            if (this.isReport) {
                AdReporter.reportLoaded(this.activity, 1, 12, this.getUnifiedPosId(this.activity));
            }
            // Clearing the field first means a failing get(0) leaves unifiedAdData null rather
            // than holding the previous ad.
            this.unifiedAdData = null;
            this.unifiedAdData = nativeAdList.get(0);
            // loadUnifiedAd creates the container, and a later release nulls both container and
            // unifiedAd. In that case the listener is not told and release simply runs again.
            if (this.container == null) {
                if (this.listener != null && this.unifiedAd != null) {
                    this.listener.onError(new ADError(-1, "广告容器为null"));
                }

                try {
                    this.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }

            if (this.unifiedAdData != null) {
                final NativeUnifiedADData adItem = this.unifiedAdData;
                ViewGroup adPatternView = null;
                // Pattern 3 uses the three-image view, 1 and 2 the big-image view, 4 the
                // icon-with-text view; any other pattern builds no view and falls back.
                if (adItem.getAdPatternType() == 3) {
                    final AdNative3Image adView = new AdNative3Image(this.activity);
                    adPatternView = adView;
                    adView.setText(adItem.getDesc());
                    adView.setTitle(adItem.getTitle());
                    adView.setImages(adItem.getImgList());
                    adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    adView.closeButton.setVisibility(View.GONE);
                } else if (adItem.getAdPatternType() != 1 && adItem.getAdPatternType() != 2) {
                    if (adItem.getAdPatternType() != 4) {
                        adPatternView = null;
                    } else {
                        final AdNative1Image2Text adView = new AdNative1Image2Text(this.activity);
                        adPatternView = adView;
                        adView.setBigImage(adItem.getIconUrl());
                        adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        adView.setTitle(adItem.getTitle());
                        adView.setText(adItem.getDesc());
                        adView.closeButton.setVisibility(View.GONE);
                    }
                } else {
                    final AdNative2Image2Text adView = new AdNative2Image2Text(this.activity);
                    adPatternView = adView;
                    adView.setTitle(adItem.getTitle());
                    adView.setText(adItem.getDesc());
                    adView.setBigImage(adItem.getImgUrl());
                    adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    adView.iconView.setVisibility(View.GONE);
                    adView.bigImageView.setVisibility(View.VISIBLE);
                    adView.closeButton.setVisibility(View.GONE);
                }
                if (adPatternView != null) {
                    // Views from an earlier ad are removed so the container holds only this one.
                    if (this.container != null && this.container.getChildCount() > 0) {
                        this.container.removeAllViews();
                    }
                    final NativeAdContainer adContainer = new NativeAdContainer(this.activity);
                    // The width in dp comes from buildAdSize. The -1 and -2 cases map to
                    // MATCH_PARENT and WRAP_CONTENT, and a positive width is converted to pixels
                    // by DensityUtils.dp2px.
                    final ADSize adSize = this.buildAdSize();
                    final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    final int width = adSize.getWidth();
                    if (width == -1) {
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (width == -2) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (width > 0) {
                        layoutParams.width = DensityUtils.dp2px(this.activity, width);
                    }
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.container.addView(adContainer, layoutParams);
                    adPatternView.setBackgroundResource(android.R.color.white);
                    // Only the ad view is registered as clickable, so a tap on the close button
                    // added below is not handed to the SDK as an ad click.
                    final List<View> clickableViewList = new ArrayList<>();
                    clickableViewList.add(adPatternView);
                    adContainer.addView(adPatternView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // A 30 dp round close button is pinned to the top-right with 2 dp margins; it
                    // is the same button that addCloseButton builds.
                    final TextView closeButton = new TextView(this.activity);
                    closeButton.setTextColor(Color.WHITE);
                    closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    closeButton.setText("╳");
                    closeButton.setGravity(Gravity.CENTER);
                    final GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.OVAL);
                    gradientDrawable.setColor(Color.parseColor("#4D000000"));
                    gradientDrawable.setCornerRadius(DensityUtils.dp2px(this.activity, 15.0f));
                    // setBackground exists from API 16 onward; older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        closeButton.setBackground(gradientDrawable);
                    } else {
                        closeButton.setBackgroundDrawable(gradientDrawable);
                    }
                    final int size = DensityUtils.dp2px(this.activity, 30.0f);
                    final FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
                    closeParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    closeParams.topMargin = DensityUtils.dp2px(this.activity, 2.0f);
                    closeParams.rightMargin = DensityUtils.dp2px(this.activity, 2.0f);
                    adContainer.addView(closeButton, closeParams);
                    // A tap closes the ad: the listener gets onClose and the loader is released.
                    closeButton.setOnClickListener(new UnifiedClickListener(adItem, (byte)0));
                    // The SDK binds the ad to adContainer with the clickable list. The event
                    // listener is set afterwards to receive its clicks and errors.
                    this.unifiedAdData.bindAdToView(this.activity, adContainer, null, clickableViewList);
                    this.unifiedAdData.setNativeAdEventListener(this.nativeEventListener);

                    //和插屏广告相关
                    if (this.autoShow){
                        // With no plain interstitial held, show opens the dialog around the
                        // container.
                        this.show();
                    }
                } else {
                    AdLogger.info("ad", "不支持的原生广告模板类型：" + adItem.getAdPatternType());
                    // No usable ad, so the chain moves on to the express template.
                    this.loadExpressAd();
                    return;
                }
            }

            // onSuccess is skipped if a release has nulled unifiedAd; the unsupported-pattern
            // branch returns before reaching it.
            if (this.listener != null && this.unifiedAd != null) {
                this.listener.onSuccess();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "addAd", e);
        }
    }

    /**
     * Forwards clicks to the native ad data reference.
     */
    final class DataRefClickListener implements View.OnClickListener {
        /**
         * Clicks are forwarded to this reference's onClicked; a null reference makes the click do
         * nothing.
         */
        private NativeADDataRef dataRef;

        private DataRefClickListener(NativeADDataRef dataRef) {
            this.dataRef = dataRef;
        }

        @Override
        public final void onClick(View view) {
            if (this.dataRef != null) {
                this.dataRef.onClicked(view);
            }
        }
    }

    /**
     * Click handler for the close button made in addNativeAds. It tells the listener onClose and
     * releases the loader, and calls release a second time if the first attempt throws.
     */
    final class UnifiedClickListener implements View.OnClickListener {
        private boolean closedFlag;
        private NativeUnifiedADData data;

        private UnifiedClickListener(NativeUnifiedADData item) {
            this.data = item;
        }

        UnifiedClickListener(NativeUnifiedADData item, byte accessTag) {
            this(item);
        }

        @Override
        public final void onClick(View view) {
            if(InterstitialAdLoader.this.listener != null) {
                InterstitialAdLoader.this.listener.onClose();
            }

            try {
                InterstitialAdLoader.this.release();
            } catch (Exception e) {
                AdLogger.error("ad", "adnativecustom.closedClick", e);

                try {
                    InterstitialAdLoader.this.release();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        }
    }

    /**
     * Middle step of the chain. With an express position id, it builds a NativeExpressAD whose
     * ExpressAdListener3 moves on to loadInterstitial on no ad, an empty result or a render
     * failure. Without an id, it goes straight to loadInterstitial.
     */
    private void loadExpressAd() {
        String expressPosId = this.getExpressPosId(this.activity);
        if(expressPosId != null && expressPosId.length() > 0) {
            this.release();
            this.interstitialAd = null;
            this.checkActivityRunning();
            // release has just cleared the container, so a fresh FrameLayout is made here;
            // ExpressAdListener3 later adds the loaded view to it.
            if (this.container == null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                this.container = new FrameLayout(this.activity);
            }

            String posId = this.getExpressPosId(this.activity);
            // The ad size comes from buildAdSize and the app id from slot kind 11. Video autoplays
            // only on Wi-Fi and with sound on.
            this.expressAd = new NativeExpressAD(this.activity, this.buildAdSize(), ADShow.getInstance().getAppId(this.activity, 11, this.target, 1), posId, new ExpressAdListener3(this));
            this.expressAd.setVideoOption((new VideoOption.Builder()).setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI).setAutoPlayMuted(false).build());
            this.expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
            if (this.isReport) {
                AdReporter.reportRequest(this.activity, 1, 11, posId);
            }

            (new Handler()).postDelayed(new ExpressLoadTask(this), 100L);
        } else {
            this.loadInterstitial();
        }
    }

    /**
     * AInterstitial 的几个方法
     */
    @Override
    public final void show() {
        // Prefers the plain interstitial, anchored to the activity while it is not finishing.
        // Otherwise, a loaded express or self-rendered view in the container is shown in a dialog.
        // With neither, nothing happens.
        if(this.interstitialAd != null){
            if (this.activity != null && !this.activity.isFinishing()) {
                this.interstitialAd.show(this.activity);
            } else {
                this.interstitialAd.show();
            }
            if (this.isReport) {
                AdReporter.reportShow(this.activity, 2, 1, this.resolvePosId(this.activity));
            }
        }else if (this.container != null){
            this.showDialog();
        }
    }
    @Override
    public final void loadAd() {
        // Public entry point that restarts the chain like the constructor does. Any exception from
        // the activity check or the loads is logged here instead of thrown; for the activity
        // check, the listener has already been told.
        try {
            this.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            this.checkActivityRunning();
            String posId = this.getUnifiedPosId(this.activity);
            if (posId != null && posId.length() > 0) {
                this.loadUnifiedAd();
            } else {
                this.loadExpressAd();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "AInterstitial.loadAd", e);
        }
    }
    @Override
    public final void showAsPopupWindow() {
        // Makes the same choice as show, but uses the SDK's popup-window display for the plain
        // interstitial.
        if(this.interstitialAd != null){
            if (this.activity != null && !this.activity.isFinishing()) {
                this.interstitialAd.showAsPopupWindow(this.activity);
            } else {
                this.interstitialAd.showAsPopupWindow();
            }
            if (this.isReport) {
                AdReporter.reportShow(this.activity, 2, 1, this.resolvePosId(this.activity));
            }
        }else if (this.container != null){
            this.showDialog();
        }
    }
    @Override
    public final void closeAd() {
        // Closing drops every ad object, view and dialog; errors are logged and not passed on.
        try {
            release();
        } catch (Exception e) {
            AdLogger.error("ad", "closeAd", e);
        }

    }

    /**
     * Cached like the other ids, with an empty result looked up again on each call. Example: the
     * first call gets "E" from slot kind 11, and later calls return "E" without a lookup.
     */
    final String getExpressPosId(Context context) {
        if(TextUtils.isEmpty(this.expressPosId)) {
            this.expressPosId = ADShow.getInstance().getPOSID(context, 11, this.target, 1);
            if(TextUtils.isEmpty(this.expressPosId)) {
                AdLogger.info("ad", "插屏ID空 1->11-> null");
            }
        }

        return this.expressPosId;
    }

    /**
     * Builds an express ad the same way loadExpressAd does, but without its empty-id fallback, so
     * an empty express id is still passed to NativeExpressAD.
     */
    private void loadExpressInterstitial() {
        this.release();
        this.interstitialAd = null;
        this.checkActivityRunning();
        if (this.container == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            this.container = new FrameLayout(this.activity);
        }

        String expressPosId = this.getExpressPosId(this.activity);
        this.expressAd = new NativeExpressAD(this.activity, this.buildAdSize(), ADShow.getInstance().getAppId(this.activity, 11, this.target, 1), expressPosId, new ExpressAdListener3(this));
        this.expressAd.setVideoOption((new VideoOption.Builder()).setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI).setAutoPlayMuted(false).build());
        this.expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 11, expressPosId);
        }

        (new Handler()).postDelayed(new ExpressLoadTask(this), 100L);
    }

    /**
     * Builds the same 30 dp round close button that addNativeAds creates inline, adds it to
     * viewGroup's top-right corner, and returns it so a click handler can be attached.
     */
    private TextView addCloseButton(ViewGroup viewGroup) {
        TextView btnClose = new TextView(this.activity);
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        btnClose.setText("╳");
        btnClose.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DensityUtils.dp2px(this.activity, 15.0F));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnClose.setBackground(drawable);
        } else {
            btnClose.setBackgroundDrawable(drawable);
        }

        int width = DensityUtils.dp2px(this.activity, 30.0F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.topMargin = DensityUtils.dp2px(this.activity, 2.0F);
        params.rightMargin = DensityUtils.dp2px(this.activity, 2.0F);
        viewGroup.addView(btnClose, params);
        return btnClose;
    }

    /**
     * Slot kind 12 id; whether it is present decides if loadAd and the constructor start with the
     * self-rendered ad.
     */
    private String getUnifiedPosId(Context context) {
        if(TextUtils.isEmpty(this.unifiedPosId)) {
            this.unifiedPosId = ADShow.getInstance().getPOSID(context, 12, this.target, 1);
            if(TextUtils.isEmpty(this.unifiedPosId)) {
                AdLogger.info("ad", "插屏ID空 1->12-> null");
            }
        }

        return this.unifiedPosId;
    }

    /**
     * First step of the chain. Results arrive in UnifiedAdListener, which adds views on success or
     * falls back to the express template.
     */
    private void loadUnifiedAd() {
        this.release();
        this.checkActivityRunning();
        if (this.container == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            this.container = new FrameLayout(this.activity);
        }

        String unifiedPosId = this.getUnifiedPosId(this.activity);
        this.unifiedAd = new NativeUnifiedAD(this.activity, ADShow.getInstance().getAppId(this.activity, 12, this.target, 1), unifiedPosId, new UnifiedAdListener());
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 12, this.getUnifiedPosId(this.activity));
        }

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Posted 100 ms later; a release in that time nulls unifiedAd and nothing is
                // loaded.
                if (InterstitialAdLoader.this.unifiedAd != null) {
                    InterstitialAdLoader.this.unifiedAd.loadData(1);
                }
            }
        }, 100L);
    }

    /**
     * The width in dp is taken from heightPixels in landscape and widthPixels in portrait, divided
     * by density, rounded, and reduced by 30. Example: portrait at 1080 px and density 3.0 gives
     * (int)(360 + 0.5) = 360, so 330 dp. Without an activity, or with an undefined orientation,
     * the result is 340 - 30 = 310 dp. Height is left to the SDK with AUTO_HEIGHT.
     */
    private ADSize buildAdSize() {
        int adWidth = 340;
        DisplayMetrics dm;
        if (this.activity != null) {
            dm = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adWidth = dm.heightPixels;
                adWidth = (int)(adWidth / dm.density + 0.5F);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                adWidth = dm.widthPixels;
                adWidth = (int)(adWidth / dm.density + 0.5F);
            }
        }

        return new ADSize(adWidth - 30, ADSize.AUTO_HEIGHT);
    }

    /**
     * Uses the same width mapping as addNativeAds: -1 and -2 become MATCH_PARENT and WRAP_CONTENT,
     * a positive dp width becomes pixels, and height is always WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams buildContainerParams() {
        ADSize adSize = this.buildAdSize();
        int width = adSize.getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == -1) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == -2) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DensityUtils.dp2px(this.activity, width);
        }

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Shows the container in a fresh dialog that back presses and outside touches cannot dismiss.
     * Closing is left to the ad's close callbacks and close button, which call release.
     */
    private void showDialog() {
        if(this.dialog != null && this.dialog.isShowing()){
            this.dialog.dismiss();
        }
        this.dialog = new Dialog(this.activity);
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView comes after show(); the container may have only one parent, so it is
        // taken out of an earlier dialog first.
        this.dialog.show();
        if (this.container.getParent() != null) {
            ((ViewGroup) this.container.getParent()).removeView(this.container);
        }
        this.dialog.setContentView(this.container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
            layoutParams.dimAmount = 0.5f;
            this.dialog.getWindow().setAttributes(layoutParams);
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The window dims what lies behind it by half and has a transparent background, so only
        // the ad view itself appears.
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The show is reported under the self-rendered slot while unifiedAd is set, and under the
        // express slot otherwise.
        if (this.isReport) {
            if (this.unifiedAd != null) {
                AdReporter.reportShow(this.activity, 2, 12, this.getUnifiedPosId(this.activity));
            } else {
                AdReporter.reportShow(this.activity, 2, 11, this.getExpressPosId(this.activity));
            }
        }
    }

    /**
     * Tears down all loader state; it is called before each new load and on the close paths.
     * Nulling expressAd and unifiedAd also cancels any load still waiting in its 100 ms delay, and
     * clearing the container makes the next load create a fresh one.
     */
    final void release() {
        if(this.interstitialAd != null) {
            this.interstitialAd.closePopupWindow();
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }

        if(this.expressAdView != null) {
            this.expressAdView.destroy();
        }

        this.unifiedAdData = null;
        if(this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }

        if(this.dialog != null && this.dialog.isShowing()){
            this.dialog.dismiss();
        }
        this.dialog = null;
        this.expressAd = null;
        this.unifiedAd = null;
    }

    /**
     * Precondition for each load. When the activity is not running, the listener gets onError, the
     * failure is logged, and a checked Exception is rethrown unchecked through sneakyThrow, so the
     * calling load stops.
     */
    private void checkActivityRunning() {
        try {
            if (!AdCheckUtil.isActivityRunning(this.activity)) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }

                Exception e = new Exception("Activity is not running");
                AdLogger.error("ad", "adinterstitial.precondition", e);
                throw e;
            }
        } catch (Throwable thrown) {
            // The RuntimeException return type only lets the compiler treat this statement as a
            // throw; sneakyThrow itself throws the original Throwable.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so the original throwable leaves unchanged.
        throw (T) thrown;
    }
}
