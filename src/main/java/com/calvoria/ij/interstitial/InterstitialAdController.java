/*
 * Loads and shows one interstitial ad for an activity, trying up to three SDK formats in turn. A
 * non-empty native slot id starts a self-rendered native request whose first ad is drawn into a
 * template view. No native ad, a native error or an unsupported pattern type moves to the express
 * template request, and no express ad, a failed render or an empty list moves to the unified
 * interstitial, which is the last step. Each load first calls destroyAds, so only the ad object it
 * creates stays live, and the SDK load itself runs 100 ms later on a Handler. Native and express
 * ads are shown in a non-cancelable dialog built around one FrameLayout container; the unified ad
 * uses its own show methods.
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
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * Each load method begins with destroyAds and then assigns just one of interstitialAd, expressAd
 * and nativeAd, so show and showDialog can tell the active format by which field is non-null.
 */
public final class InterstitialAdController extends AInterstitial {
    /**
     * Slot ids are cached here after the first non-empty lookup; the constructor resets them to
     * empty so each getter queries ADShow again.
     */
    private String interstitialPosId;
    private String expressPosId;
    private String nativePosId;
    private String portraitPosId;
    /**
     * Set only by loadUnifiedInterstitial; show and showAsPopupWindow prefer it over the dialog
     * whenever it is non-null.
     */
    private UnifiedInterstitialAD interstitialAd;
    /**
     * Package-visible so LoadExpressTask can read it when its delay ends; destroyAds nulls it.
     */
    NativeExpressAD expressAd;
    /**
     * Set by ExpressLoadedTask from the first loaded view. destroyAds destroys the view but leaves
     * this reference in place.
     */
    NativeExpressADView expressAdView;
    /**
     * Non-null only while the native path is active, which both renderNativeAd's success check and
     * showDialog's report choice rely on.
     */
    private NativeAD nativeAd;
    private NativeADDataRef nativeAdData;
    /**
     * Recreated by each showDialog call; destroyAds dismisses it and drops the reference.
     */
    private Dialog dialog;

    /**
     * 创建插屏接口
     */
    public InterstitialAdController(Activity activity, boolean autoShow, String target, ADListener listener) {
        // Empty strings, not null, so the TextUtils.isEmpty checks in the id getters trigger a
        // lookup on first use.
        this.interstitialPosId = "";
        this.expressPosId = "";
        this.nativePosId = "";
        this.portraitPosId = "";
        try {
            destroyAds();
        } catch (Exception e) {
            AdLogger.error("ad", "initInterstitial.destory", e);
        }

        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // Read once here; it gates every AdReporter call in this class and in the express listener
        // and tasks.
        this.isReport = ADShow.isReport(this.activity);

        // A non-empty native slot id selects the native path; otherwise loading starts from the
        // express template path. As in loadAd, a failed load is only logged, after the listener
        // has been told.
        try {
            String nativePosId = this.getNativePosId(activity);
            if (nativePosId != null && nativePosId.length() > 0) {
                this.loadNativeAd();
            } else {
                this.loadExpressAd();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "AInterstitial.loadAd", e);
        }
    }

    /**
     * Adds a 30 dp circular ╳ label at the top-right corner of group, 2 dp in from both edges, and
     * returns it so the caller can attach a click handler; renderNativeAd builds the same label
     * inline.
     */
    private TextView createCloseButton(ViewGroup group) {
        TextView textView = new TextView(this.activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText("╳");
        textView.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DensityUtils.dp2px(this.activity, 15.0f));
        // setBackground exists only from API 16; older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackground(drawable);
        } else {
            textView.setBackgroundDrawable(drawable);
        }
        int len = DensityUtils.dp2px(this.activity, 30.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(len, len);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = DensityUtils.dp2px(this.activity, 2.0f);
        params.rightMargin = DensityUtils.dp2px(this.activity, 2.0f);
        group.addView(textView, params);
        return textView;
    }

    /**
     * Starts the native path: clears any previous ad, stops early through checkActivityRunning,
     * ensures a container exists for renderNativeAd and builds the NativeAD whose listener drives
     * rendering or the fallback.
     */
    private void loadNativeAd() {
        this.destroyAds();

        // Throws after notifying the listener, so a stopped activity never gets a request; the
        // constructor and loadAd catch the exception.
        this.checkActivityRunning();
        //广告容器
        if (this.container == null) {
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            // destroyAds has just set container to null, so this branch always creates a fresh
            // FrameLayout.
            this.container = new FrameLayout(this.activity);
        }

        String posId = this.getNativePosId(this.activity);
        String appId = ADShow.getInstance().getAppId(this.activity, 12, this.target, 1);
        this.nativeAd = new NativeAD(this.activity, appId, posId, new NativeAdListener());
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 12, this.getNativePosId(this.activity));
        }

        // loadAD runs 100 ms later on the calling thread's Handler, which needs a Looper on that
        // thread. The null check covers a destroyAds call that happens during the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (InterstitialAdController.this.nativeAd != null) {
                    InterstitialAdController.this.nativeAd
                            .loadAD(1);
                }
            }
        }, 100L);
    }

    /**
     * Synchronized because the SDK callback may arrive while another render is still running. It
     * shows only the first ad and picks a view template by pattern type: 3 is three images, 1 or 2
     * is a big image, 4 is an icon layout. Any other type logs a warning and falls back to the
     * express template, as when no native ad arrives.
     */
    private synchronized void renderNativeAd(List<NativeADDataRef> ads) {
        try {
            // Throws when the activity has stopped; the catch below logs it, and the listener has
            // already had onError.
            this.checkActivityRunning();

            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 12, getNativePosId(activity));
            }

            // An empty list makes ads.get(0) throw, which ends in the catch with only a log entry
            // and no listener call.
            this.nativeAdData = null;
            // 原生自渲染，只展示第一个
            this.nativeAdData = ads.get(0);

            // destroyAds may have cleared the container between the request and this callback. The
            // listener hears onError only while nativeAd is still set, and everything is then
            // released.
            if (this.container == null) {
                if (this.listener != null && this.nativeAd != null) {
                    this.listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroyAds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            ViewGroup adContainer = null;
            View closeButton = null;
            if (this.nativeAdData != null) {
                final NativeADDataRef adInfo = this.nativeAdData;
                // 打开原生物料模版（3张大图）
                if (adInfo.getAdPatternType() == 3) {
                    AdNative3Image view = new AdNative3Image(this.activity);
                    adContainer = view;
                    view.setText(adInfo.getDesc());
                    view.setTitle(adInfo.getTitle());
                    view.setImages(adInfo.getImgList());
                    view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    closeButton = view.closeButton;
                    closeButton.setVisibility(View.GONE);
                } else if (adInfo.getAdPatternType() == 1 || adInfo.getAdPatternType() == 2) {
                    // 打开原生物料模版（图标+标题+描述+大图）
                    AdNative2Image2Text view = new AdNative2Image2Text(this.activity);
                    adContainer = view;

                    view.setTitle(adInfo.getTitle());
                    view.setText(adInfo.getDesc());

                    view.setBigImage(adInfo.getImgUrl());
                    view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");

                    // Pattern types 1 and 2 show the big image and hide the icon view of this
                    // template.
                    view.iconView.setVisibility(View.GONE);
                    view.bigImageView.setVisibility(View.VISIBLE);
                    closeButton = view.closeButton;
                    closeButton.setVisibility(View.GONE);
                } else if (adInfo.getAdPatternType() == 4) {
                    AdNative1Image2Text view = new AdNative1Image2Text(this.activity);
                    adContainer = view;
                    // Type 4 puts the icon URL into the template's big image slot.
                    view.setBigImage(adInfo.getIconUrl());
                    view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    view.setTitle(adInfo.getTitle());
                    view.setText(adInfo.getDesc());
                    closeButton = view.closeButton;
                    closeButton.setVisibility(View.GONE);

                }
                if (adContainer != null) {
                    // Clears any earlier ad view so the container holds only this one.
                    if (this.container != null && this.container.getChildCount() > 0) {
                        this.container.removeAllViews();
                    }

                    TextView textView = new TextView(this.activity);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    textView.setText("╳");
                    textView.setGravity(Gravity.CENTER);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.OVAL);
                    drawable.setColor(Color.parseColor("#4D000000"));
                    drawable.setCornerRadius(DensityUtils.dp2px(this.activity, 15.0f));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        textView.setBackground(drawable);
                    } else {
                        textView.setBackgroundDrawable(drawable);
                    }
                    int len = DensityUtils.dp2px(this.activity, 30.0f);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(len, len);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    params.topMargin = DensityUtils.dp2px(this.activity,2.0f);
                    params.rightMargin = DensityUtils.dp2px(this.activity,2.0f);
                    adContainer.addView(textView, params);

                    // The ╳ label closes and destroys everything; taps elsewhere on the ad go to
                    // NativeAdClickListener.
                    textView.setOnClickListener(new CloseClickListener(adContainer, adInfo));

                    // Width follows getAdSize, so the native view gets the same dp width the
                    // express template request uses.
                    ViewGroup.LayoutParams layoutParams = this.createAdLayoutParams();
                    this.container.addView(adContainer, layoutParams);
                    adContainer.setBackgroundResource(android.R.color.white);
                    // Exposure is reported to the SDK as soon as the view is attached, before the
                    // dialog is shown.
                    adInfo.onExposured(adContainer);
                    adContainer.setOnClickListener(new NativeAdClickListener(adInfo));
                    // show sees interstitialAd null, since loadNativeAd's destroyAds cleared it,
                    // and opens the dialog around the container.
                    if (this.autoShow) {
                        this.show();
                    }
                } else {
                    AdLogger.warn("ad", "不支持的原生广告模板类型：" + adInfo.getAdPatternType());
                    // loadExpressAd runs destroyAds, which clears nativeAd and the container, so
                    // the express path starts from scratch; returning here skips onSuccess.
                    this.loadExpressAd();
                    return;
                }
            }
            // Also reached when ads.get(0) was null, in which case nothing was attached but
            // onSuccess is still sent.
            if (this.listener != null && this.nativeAd != null) {
                this.listener.onSuccess();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "addAd", e);
        }
    }

    /**
     * Starts the express path, or goes straight to the unified interstitial when no express slot
     * id resolves; loadUnifiedInterstitial then does its own cleanup and checks.
     */
    private void loadExpressAd() {
        String posId = this.getExpressPosId(this.activity);

        if (posId == null || posId.length() <= 0) {
            this.loadUnifiedInterstitial();

            return;
        }

        this.destroyAds();

        this.interstitialAd = null;
        this.checkActivityRunning();

        //广告容器
        if (this.container == null) {
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            this.container = new FrameLayout(this.activity);
        }

        String expressPosId = this.getExpressPosId(this.activity);
        this.expressAd = new NativeExpressAD(this.activity,
                this.getAdSize(),
                ADShow.getInstance().getAppId(this.activity, 11, this.target, 1),
                expressPosId, new ExpressAdListener(this));
        // The ad is configured before the delayed load: video autoplay policy 0 with sound not
        // muted, and the default download confirmation policy.
        this.expressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(false)
                .build());
        this.expressAd.setDownAPPConfirmPolicy(
                DownAPPConfirmPolicy.Default);
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 11, expressPosId);
        }
        // LoadExpressTask reads expressAd when it runs, so a destroyAds call within the 100 ms
        // delay leaves it null and nothing is loaded.
        new Handler().postDelayed(new LoadExpressTask(this), 100);
    }

    /**
     * Same request sequence as loadExpressAd without the empty-slot check, so it builds an express
     * request even when the slot id is empty.
     */
    private void startExpressAd() {
        this.destroyAds();

        this.interstitialAd = null;
        this.checkActivityRunning();

        if (this.container == null) {
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            this.container = new FrameLayout(this.activity);
        }

        String expressPosId = this.getExpressPosId(this.activity);
        this.expressAd = new NativeExpressAD(this.activity,
                this.getAdSize(),
                ADShow.getInstance().getAppId(this.activity, 11, this.target, 1),
                expressPosId, new ExpressAdListener(this));
        this.expressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(false)
                .build());
        this.expressAd.setDownAPPConfirmPolicy(
                DownAPPConfirmPolicy.Default);
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 11, expressPosId);
        }
        new Handler().postDelayed(new LoadExpressTask(this), 100);
    }

    /**
     * Last step of the fallback chain, package-visible for the fallback tasks. It clears
     * everything, checks the activity and requests a unified interstitial with ids chosen by
     * orientation.
     */
    final void loadUnifiedInterstitial() {
        this.destroyAds();

        this.expressAd = null;

        this.checkActivityRunning();

        String posId = this.resolvePosId(this.activity);
        // With no slot id and a listener set, the chain ends here with onError; no further format
        // is tried.
        if (AdCheckUtil.isEmpty(posId) && this.listener != null) {
            this.listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }
        String appId = this.resolveAppId(this.activity);

        // UnifiedInterstitialListener handles the result; when no ad arrives it reports an error
        // and stops.
        this.interstitialAd = new UnifiedInterstitialAD(this.activity, appId, posId, new UnifiedInterstitialListener());
        if (this.isReport) {
            AdReporter.reportRequest(this.activity, 1, 1, posId);
        }

        // Same 100 ms deferral as the other paths; a destroyAds call in between leaves
        // interstitialAd null, and nothing loads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (InterstitialAdController.this.interstitialAd != null) {
                    InterstitialAdController.this.interstitialAd.loadAD();
                }
            }
        }, 100);
    }

    /**
     * Picks the unified slot id by orientation and falls back to the other orientation's id.
     * Portrait tries the id for 7 and then the one for 1; every other orientation tries them in
     * the reverse order, and each id found is cached in its field. Example: in portrait with no id
     * for 7 but one for 1, the id for 1 is returned, but portraitPosId stays empty, so every later
     * call queries both again. When both are empty, the empty or null lookup result is returned.
     */
    private String resolvePosId(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (TextUtils.isEmpty(this.portraitPosId)) {
                this.portraitPosId = ADShow.getInstance().getPOSID(context, 7, this.target, 1);
                if (TextUtils.isEmpty(this.portraitPosId)) {
                    AdLogger.error("ad", "插屏ID空", new Exception("1->7-> null"));

                    this.interstitialPosId = ADShow.getInstance().getPOSID(context, 1, this.target, 1);
                    if (!TextUtils.isEmpty(this.interstitialPosId)) {
                        return this.interstitialPosId;
                    }

                    AdLogger.error("ad", "插屏ID空", new Exception("1->1-> null"));
                }
            }

            return this.portraitPosId;
        }

        if (TextUtils.isEmpty(this.interstitialPosId)) {
            this.interstitialPosId = ADShow.getInstance().getPOSID(context, 1, this.target, 1);
            if (TextUtils.isEmpty(this.interstitialPosId)) {
                AdLogger.error("ad", "插屏ID空", new Exception("1->1-> null"));

                this.portraitPosId = ADShow.getInstance().getPOSID(context, 7, this.target, 1);
                if (!TextUtils.isEmpty(this.portraitPosId)) {
                    return this.portraitPosId;
                }
                AdLogger.error("ad", "插屏ID空", new Exception("1->7-> null"));
            }
        }

        return this.interstitialPosId;
    }

    /**
     * App id follows the same orientation rule but is not cached: portrait prefers the app id for
     * 7, and any other orientation or an empty portrait result uses the one for 1.
     */
    private String resolveAppId(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String portraitAppId = ADShow.getInstance().getAppId(context, 7, this.target, 1);
            if (!TextUtils.isEmpty(portraitAppId)) {
                return portraitAppId;
            }
        }

        return ADShow.getInstance().getAppId(context, 1, this.target, 1);
    }

    /**
     * Package-visible so the express listener and tasks can report with it. ADShow is queried only
     * while the cached id is empty, so a missing id is looked up and warned about again on every
     * call.
     */
    final String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(this.expressPosId)) {
            this.expressPosId = ADShow.getInstance().getPOSID(context, 11, this.target, 1);
            if (TextUtils.isEmpty(this.expressPosId)) {
                AdLogger.warn("ad", "插屏ID空 1->11-> null");
            }
        }

        return this.expressPosId;
    }

    /**
     * Same lazy lookup as getExpressPosId for the native slot; loadAd and the constructor use its
     * emptiness to choose the native path.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(this.nativePosId)) {
            this.nativePosId = ADShow.getInstance().getPOSID(context, 12, this.target, 1);
            if (TextUtils.isEmpty(this.nativePosId)) {
                AdLogger.warn("ad", "插屏ID空 1->12-> null");
            }
        }

        return this.nativePosId;
    }

    /**
     * Converts getAdSize's width into layout params: FULL_WIDTH maps to MATCH_PARENT, -2 to
     * WRAP_CONTENT, and a positive dp width is converted with DensityUtils.dp2px; height always
     * wraps. Any other width, such as zero, keeps the MATCH_PARENT set at construction.
     */
    private ViewGroup.LayoutParams createAdLayoutParams() {
        int width = this.getAdSize().getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ADSize.FULL_WIDTH) {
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
     * Computes the ad width in dp from the screen width in portrait or the screen height in
     * landscape, minus 30. Example: a portrait screen 1080 px wide at density 3.0 gives (int)(360
     * + 0.5) = 360, so the size is 330 dp with auto height. With no activity or an undefined
     * orientation, the base 340 gives 310.
     */
    private ADSize getAdSize() {
        int adWidth = 340;
        if (this.activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch (this.activity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Adding 0.5 before the int cast rounds to the nearest dp instead of
                    // truncating.
                    adWidth = (int) (metrics.heightPixels / metrics.density + 0.5f);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    adWidth = (int) (metrics.widthPixels / metrics.density + 0.5f);
                    break;
                default:
                    break;
            }
        }

        return new ADSize(adWidth - 30, ADSize.AUTO_HEIGHT);
    }

    /**
     * 展示弹窗dialog
     */
    private void showDialog() {
        // Only one dialog is kept: a visible earlier one is dismissed before a new one replaces
        // it.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = new Dialog(this.activity);
        // Not cancelable by back or an outside touch, so the dialog goes away only through
        // destroyAds, reached from the ╳ label or an SDK close callback.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView runs after show(). The container is first taken out of an earlier
        // dialog, since a view with a parent cannot be added again.
        this.dialog.show();
        if (this.container.getParent() != null) {
            ((ViewGroup) this.container.getParent()).removeView(this.container);
        }
        this.dialog.setContentView(this.container);

        // setDimAmount is used from API 14; older releases set dimAmount and FLAG_DIM_BEHIND on
        // the window attributes directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
            attributes.dimAmount = 0.5f;
            this.dialog.getWindow().setAttributes(attributes);
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Transparent window background, so only the container's own views, such as the white
        // native template, are visible.
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (this.isReport) {
            // nativeAd is non-null only on the native path, since loadExpressAd's destroyAds
            // clears it, so the report carries 12 for native and 11 for express.
            if (this.nativeAd != null) {
                AdReporter.reportShow(this.activity, 2, 12, this.getNativePosId(this.activity));
            } else {
                AdReporter.reportShow(this.activity, 2, 11, this.getExpressPosId(this.activity));
            }
        }
    }

    /**
     * Releases every ad object and view and returns the controller to its unloaded state; loads
     * and closes call it first or last. Nulling expressAd, nativeAd and interstitialAd makes the
     * 100 ms delayed loads skip. Nulling the container makes the next load build a new one and
     * makes show do nothing until then.
     */
    final void destroyAds() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }

        if (this.expressAdView != null) {
            this.expressAdView.destroy();
        }

        this.nativeAdData = null;
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = null;
        this.expressAd = null;

        this.nativeAd = null;
    }

    /**
     * Each load method calls this. When AdCheckUtil reports the activity is not running, the
     * listener gets onError, the failure is logged, and the exception is rethrown unchecked
     * through sneakyThrow so the calling load stops.
     */
    private void checkActivityRunning() {

        if (!AdCheckUtil.isActivityRunning(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception ex = new Exception("Activity is not running");
            AdLogger.error("ad", "adinterstitial.precondition", ex);
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(ex);
        }
    }

    @Override
    public final void closeAd() {
        try {
            this.destroyAds();
        } catch (Exception e) {
            AdLogger.error("ad", "closeAd", e);
        }
    }

    @Override
    public final void loadAd() {
        try {
            this.destroyAds();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.checkActivityRunning();
            String nativePosId = this.getNativePosId(this.activity);
            if (nativePosId != null && nativePosId.length() > 0) {
                this.loadNativeAd();
            } else {
                this.loadExpressAd();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public final void show() {
        if (this.interstitialAd != null) {
            if (this.activity != null && !this.activity.isFinishing()) {
                this.interstitialAd.show(this.activity);
            } else {
                this.interstitialAd.show();
            }
            if (this.isReport){
                AdReporter.reportShow(this.activity, 2, 1, this.resolvePosId(this.activity));
            }
        } else if (this.container != null) {
            this.showDialog();
        }
    }

    @Override
    public final void showAsPopupWindow() {
        if (this.interstitialAd != null) {
            if (this.activity != null && !this.activity.isFinishing()) {
                this.interstitialAd.showAsPopupWindow(this.activity);
            } else {
                this.interstitialAd.showAsPopupWindow();
            }
            if (this.isReport){
                AdReporter.reportShow(this.activity, 2, 1, this.resolvePosId(this.activity));
            }
        } else if (this.container != null) {
            this.showDialog();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged;
        // callers write throw sneakyThrow(ex) so the compiler sees the method end.
        throw (T) thrown;
    }

    /**
     * Callbacks for the unified interstitial, the final format; nothing here falls back further.
     */
    final class UnifiedInterstitialListener implements UnifiedInterstitialADListener {

        @Override
        public void onADReceive() {
            if (InterstitialAdController.this.isReport) {
                AdReporter.reportLoaded(InterstitialAdController.this.activity, 1, 1, InterstitialAdController.this.resolvePosId(InterstitialAdController.this.activity));
            }
            // With autoShow, the ad opens here as a popup window rather than through show().
            if (InterstitialAdController.this.autoShow && InterstitialAdController.this.interstitialAd != null) {
                if (InterstitialAdController.this.activity != null && !InterstitialAdController.this.activity.isFinishing()) {
                    InterstitialAdController.this.interstitialAd.showAsPopupWindow(InterstitialAdController.this.activity);
                } else {
                    InterstitialAdController.this.interstitialAd.showAsPopupWindow();
                }
            }
            // onSuccess is skipped if destroyAds ran before the ad arrived.
            if (InterstitialAdController.this.listener != null && InterstitialAdController.this.interstitialAd != null) {
                InterstitialAdController.this.listener.onSuccess();
            }
        }

        @Override
        public void onNoAD(AdError error) {
            // The SDK's error code and message are passed to the listener unchanged.
            if (InterstitialAdController.this.listener != null) {
                InterstitialAdController.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            if (InterstitialAdController.this.isReport) {
                AdReporter.reportError(InterstitialAdController.this.activity, 1, 1, InterstitialAdController.this.resolvePosId(InterstitialAdController.this.activity), error.getErrorMsg());
            }
            AdLogger.error("ad", "adinterstitial.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADOpened() {

        }

        @Override
        public void onADExposure() {

        }

        @Override
        public void onADClicked() {
            if (InterstitialAdController.this.isReport) {
                AdReporter.reportClick(InterstitialAdController.this.activity, 1, 1, InterstitialAdController.this.resolvePosId(InterstitialAdController.this.activity));
            }
        }

        @Override
        public void onADLeftApplication() {
          
        }

        @Override
        public void onADClosed() {
            // The listener hears onClose before the ad is destroyed.
            if (InterstitialAdController.this.listener != null) {
                InterstitialAdController.this.listener.onClose();

            }
            try {
                InterstitialAdController.this.destroyAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Native SDK callbacks: a loaded list goes straight to renderNativeAd on the calling thread,
     * while both failure callbacks post the express fallback to the main thread.
     */
    final class NativeAdListener implements NativeAD.NativeAdListener {
        @Override
        public void onADLoaded(final List<NativeADDataRef> ads) {
            renderNativeAd(ads);
        }

        @Override
        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
            // Logs every status change except for app ads whose status is 4.
            if (!nativeADDataRef.isAPP() || nativeADDataRef.getAPPStatus() != 4) {
                AdLogger.info("ad", AdCheckUtil.getStatusMessage(nativeADDataRef));
            }

        }

        @Override
        public void onNoAD(final AdError error) {
            AdLogger.warn("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (InterstitialAdController.this.isReport) {
                AdReporter.reportError(InterstitialAdController.this.activity, 1, 12, InterstitialAdController.this.getNativePosId(InterstitialAdController.this.activity), error.getErrorMsg());
            }
            // If the express fallback throws, for example from checkActivityRunning, the listener
            // gets the native error as well, so it may hear onError twice.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InterstitialAdController.this.loadExpressAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AdLogger.error("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener != null) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });

        }

        @Override
        public void onADError(final NativeADDataRef nativeADDataRef, final AdError error) {
            AdLogger.warn("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (InterstitialAdController.this.isReport) {
                AdReporter.reportError(InterstitialAdController.this.activity, 1, 12, InterstitialAdController.this.getNativePosId(InterstitialAdController.this.activity), error.getErrorMsg());
            }
            // Same fallback as onNoAD, triggered by an error on one native ad.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InterstitialAdController.this.loadExpressAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AdLogger.error("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener != null) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                }
            });

        }
    }

    /**
     * Forwards taps on the native template to the SDK's click handling, then reports the click
     * when isReport is set.
     */
    final class NativeAdClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        private NativeAdClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        public final void onClick(View v) {
            if (adData != null) {
                adData.onClicked(v);
            }
            if (InterstitialAdController.this.isReport) {
                AdReporter.reportClick(InterstitialAdController.this.activity, 1, 12, InterstitialAdController.this.getNativePosId(InterstitialAdController.this.activity));
            }
        }
    }

    /**
     * Handles the ╳ label: the listener hears onClose, then everything is destroyed; if destroyAds
     * throws, the error is logged and destroyAds is tried once more.
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup adContainer;
        private NativeADDataRef adData;
        private boolean pendingClose;

        private CloseClickListener(ViewGroup adContainer, NativeADDataRef adData) {
            this.adContainer = adContainer;
            this.adData = adData;
        }

        public final void onClick(View v) {
            // 广告关闭后的回调
            if (InterstitialAdController.this.listener != null) {
                InterstitialAdController.this.listener.onClose();
            }
            try {
                InterstitialAdController.this.destroyAds();
            } catch (Exception e) {
                AdLogger.error("ad", "adnativecustom.closedClick", e);
                try {
                    InterstitialAdController.this.destroyAds();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
