/*
 * Loads one interstitial ad through a fallback chain: a self-rendered native ad drawn into custom
 * views, then a native express ad, then the SDK's InterstitialAD. The constructor and loadAd start
 * with native when a native position ID exists, else with express, and no-ad or error results from
 * the first two sources move on to the next one. Native and express views go into the shared
 * container FrameLayout and are shown in a Dialog, while the plain interstitial is shown by the
 * SDK. destroyAds runs before each load and on each close, and nulling the ad objects makes loads
 * still waiting on their 100 ms delay do nothing.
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
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

import lombok.SneakyThrows;

public final class InterstitialAdController3 extends AInterstitial {

    /**
     * Width in dp that getAdSize keeps when no activity is set or the orientation is neither
     * portrait nor landscape.
     */
    private static final int MAX_EXPRESS_SIZE = 340;
    /**
     * Subtracted in dp from the screen-derived width, so the express ad is narrower than the
     * measured side.
     */
    private static final int EXPRESS_PADDING = 30;
    /**
     * Set by ExpressLoadedRunnable to the first loaded view; destroyAds calls destroy on it.
     */
    NativeExpressADView expressAdView;
    /**
     * Package-visible so ExpressLoadRunnable can check it; destroyAds nulls it, and a delayed load
     * then finds nothing to load.
     */
    NativeExpressAD expressAd;
    private NativeAD nativeAd;
    /**
     * Cache for getNativePosId; while it stays empty, each call asks ADShow again.
     */
    private String nativePosId = "";
    /**
     * Cache for getExpressPosId, kept the same way as the native one.
     */
    private String expressPosId = "";
    private NativeADDataRef currentAdData;
    private InterstitialAD interstitialAd;
    private Dialog dialog;
    /**
     * Per-orientation caches for choosePosId; either one can be filled while resolving the other
     * orientation.
     */
    private String portraitPosId = "";
    private String landscapePosId = "";

    private InterstitialAdController3(Activity activity, boolean autoShow, String target, ADListener listener) {
        try {
            destroyAds();
        } catch (Exception e) {
            AdLogger.error("ad", "initInterstitial.destory", e);
        }
        // These fields must be set before any load, because the load paths read activity, listener
        // and autoShow, and every position ID lookup passes target.
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // isReport decides every AdReporter call in the controller and in its listeners.
        isReport = ADShow.isReport(activity);
        String nativePlaceId = getNativePosId(activity);
        // A null or empty native ID picks the express path, and checkActivity in either load can
        // throw out of the constructor when the activity is not running.
        if (nativePlaceId == null || nativePlaceId.length() <= 0) {
            loadExpressAd();
        } else {
            loadNativeAd();
        }
    }

    /**
     * Builds a 30 dp round close label with an oval background, places it in the ad view's
     * top-right corner with 2 dp margins and returns it so the caller can attach the click
     * handler.
     */
    private TextView createCloseButton(ViewGroup parentView) {
        TextView closeButton = new TextView(activity);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeButton.setText("╳");
        closeButton.setGravity(Gravity.CENTER);

        GradientDrawable back = new GradientDrawable();
        back.setShape(GradientDrawable.OVAL);
        back.setColor(Color.parseColor("#4D000000"));
        back.setCornerRadius(DensityUtils.dp2px(activity, 15));
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(back);
        } else {
            closeButton.setBackgroundDrawable(back);
        }
        int size = DensityUtils.dp2px(activity, 30);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.topMargin = DensityUtils.dp2px(activity, 2);
        params.rightMargin = DensityUtils.dp2px(activity, 2);
        parentView.addView(closeButton, params);
        return closeButton;
    }

    /**
     * Returns the plain interstitial position ID for the current orientation, asking ADShow with 7
     * in portrait and 1 in landscape and trying the other value when the first is empty. For
     * example, in portrait with nothing cached, an empty answer for 7 and "A" for 1 stores "A" in
     * landscapePosId and returns it; portraitPosId stays empty, so the next portrait call repeats
     * both lookups. When both are empty, the empty ID is returned.
     */
    private String choosePosId(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (TextUtils.isEmpty(portraitPosId)) {
                portraitPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                if (TextUtils.isEmpty(portraitPosId)) {
                    AdLogger.error("ad", "插屏ID空", new Exception("1->7-> null"));
                    // The fallback writes landscapePosId, so later landscape calls reuse it
                    // without asking again.
                    landscapePosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
                    if (!TextUtils.isEmpty(landscapePosId)) {
                        return landscapePosId;
                    }
                    AdLogger.error("ad", "插屏ID空", new Exception("1->1-> null"));
                }
            }
            return portraitPosId;
        } else {
            if (TextUtils.isEmpty(landscapePosId)) {
                landscapePosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
                if (TextUtils.isEmpty(landscapePosId)) {
                    AdLogger.error("ad", "插屏ID空", new Exception("1->1-> null"));
                    portraitPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                    if (!TextUtils.isEmpty(portraitPosId)) {
                        return portraitPosId;
                    }
                    AdLogger.error("ad", "插屏ID空", new Exception("1->7-> null"));
                }
            }
            return landscapePosId;
        }
    }

    /**
     * Second step of the chain. Without an express position ID it goes straight to
     * loadInterstitial; otherwise it builds a NativeExpressAD whose callbacks go to
     * ExpressAdListener2 and requests one ad after 100 ms.
     */
    private void loadExpressAd() {
        String expressPosId = getExpressPosId(activity);
        if (expressPosId == null || expressPosId.length() <= 0) {
            loadInterstitial();
        } else {
            // Earlier ads, views and dialog are torn down before anything is built; checkActivity
            // then throws if the activity is not running.
            destroyAds();
            interstitialAd = null;
            checkActivity();
            if (container == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                // destroyAds has just nulled container, so each express load gets a fresh
                // FrameLayout.
                container = new FrameLayout(activity);
            }
            String posId = getExpressPosId(activity);
            // The size comes from getAdSize: a width in dp and an automatic height.
            expressAd = new NativeExpressAD(activity, getAdSize(), ADShow.getInstance().getAppId(activity, 11, target, 1), posId,
                    new ExpressAdListener2(this));
            // Video ads autoplay only on Wi-Fi, with sound on.
            expressAd.setVideoOption(new VideoOption.Builder()
                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                    .setAutoPlayMuted(false)
                    .build());
            expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
            if (isReport) {
                AdReporter.reportRequest(activity, 1, 11, posId);
            }
            // new Handler() binds to the calling thread's Looper, so this must run on a looper
            // thread; the SDK-driven callers post to the main looper before calling it.
            new Handler().postDelayed(new ExpressLoadRunnable(this), 100);
        }
    }

    /**
     * Renders the first returned native ad into the container by pattern type: 3 is three images,
     * 1 or 2 is a big image, 4 is an icon. Other types fall back to the express ad, as when no
     * native ad arrives. An empty list throws inside the try and is only logged.
     */
    private synchronized void addNativeAds(List<NativeADDataRef> list) {
        try {
            checkActivity();
            // Reported with 12 and the native ID, the same arguments as the native request report.
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 12, getNativePosId(activity));
            }
            currentAdData = null;
            currentAdData = list.get(0);
            // A null container means destroyAds ran after the request; it also nulls nativeAd, so
            // onError fires only if the container is missing while nativeAd is still set.
            if (container == null) {
                if (listener != null && nativeAd != null)
                    listener.onError(new ADError(-1, "广告容器为null"));
                try {
                    destroyAds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            View view = null;
            if (currentAdData != null) {
                final NativeADDataRef adData = currentAdData;
                TextView closeView;
                if (adData.getAdPatternType() == 3) {
                    AdNative3Image adView = new AdNative3Image(activity);
                    view = adView;
                    adView.setText(adData.getDesc());
                    adView.setTitle(adData.getTitle());
                    adView.setImages(adData.getImgList());
                    adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    // The layout's built-in close button is hidden; the working one is added later
                    // by createCloseButton.
                    closeView = adView.closeButton;
                    closeView.setVisibility(View.GONE);
                } else if (adData.getAdPatternType() == 1 || adData.getAdPatternType() == 2) {
                    AdNative2Image2Text adView = new AdNative2Image2Text(activity);
                    view = adView;
                    adView.setTitle(adData.getTitle());
                    adView.setText(adData.getDesc());
                    adView.setBigImage(adData.getImgUrl());
                    adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    // This layout shows only the big image, so the icon slot is hidden.
                    adView.iconView.setVisibility(View.GONE);
                    adView.bigImageView.setVisibility(View.VISIBLE);
                    closeView = adView.closeButton;
                    closeView.setVisibility(View.GONE);
                } else if (adData.getAdPatternType() == 4) {
                    AdNative1Image2Text adView = new AdNative1Image2Text(activity);
                    view = adView;
                    // The icon URL fills the big-image slot of the one-image layout.
                    adView.setBigImage(adData.getIconUrl());
                    adView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    adView.setTitle(adData.getTitle());
                    adView.setText(adData.getDesc());
                    closeView = adView.closeButton;
                    closeView.setVisibility(View.GONE);
                }
                if (view != null) {
                    if (container != null && container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    // The close button sits inside the ad view, so it is removed together with the
                    // view.
                    TextView closeButton = createCloseButton((ViewGroup) view);
                    closeButton.setOnClickListener(new CloseClickListener((ViewGroup) view, adData));
                    // getAdSize gives a width in dp; a positive width is converted to pixels, and
                    // the height wraps its content.
                    int adWidth = getAdSize().getWidth();
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // 自适应宽度
                    if (adWidth == -1) {
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (adWidth == -2) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (adWidth > 0) {
                        layoutParams.width = DensityUtils.dp2px(activity, adWidth);
                    }
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    container.addView(view, layoutParams);
                    view.setBackgroundResource(android.R.color.white);
                    // The SDK is told of the exposure as soon as the view is attached, before any
                    // show call.
                    adData.onExposured(view);
                    view.setOnClickListener(new NativeClickListener(adData));
                    // loadNativeAd's destroyAds left interstitialAd null, so show() opens the
                    // dialog.
                    if (autoShow) {
                        show();
                    }
                } else {
                    AdLogger.info("ad", "不支持的原生广告模板类型：" + adData.getAdPatternType());
                    // An unsupported pattern type moves to the express ad, and the return skips
                    // onSuccess.
                    loadExpressAd();
                    return;
                }

            }
            // A still-set nativeAd means no teardown ran since loadNativeAd, so success is
            // reported only for the current load.
            if (listener != null && nativeAd != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "addAd", e);
        }
    }

    /**
     * Picks the app ID for the plain interstitial: portrait asks ADShow for 7 and uses 1 when that
     * is empty; landscape asks only for 1.
     */
    private String resolveAppId(Context context) {
        String appId = null;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            String portraitAppId = ADShow.getInstance().getAppId(context, 7, target, 1);
            if (!TextUtils.isEmpty(portraitAppId)) {
                appId = portraitAppId;
            } else {
                appId = ADShow.getInstance().getAppId(context, 1, target, 1);
            }
        } else {
            appId = ADShow.getInstance().getAppId(context, 1, target, 1);
        }

        return appId;
    }

    /**
     * Last step of the chain, also reached from the express callbacks through ExpressNoAdRetry,
     * ExpressRenderFailRetry and ExpressLoadedRetry. It tears everything down, requires a running
     * activity, then builds an InterstitialAD whose events go to InterstitialEventListener.
     */
    final void loadInterstitial() {
        destroyAds();
        expressAd = null;
        checkActivity();
        String posId = choosePosId(activity);
        // With a listener set, an empty position ID ends the chain here with an error.
        if (AdCheckUtil.isEmpty(posId) && listener != null) {
            listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }
        String appId = resolveAppId(activity);
        interstitialAd = new InterstitialAD(activity, appId, posId);
        interstitialAd.setADListener(new InterstitialEventListener());
        if (isReport) {
            AdReporter.reportRequest(activity, 1, 1, posId);
        }
        // The delayed load checks interstitialAd again, because a destroyAds within the 100 ms
        // nulls it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.loadAD();
                }
            }
        }, 100);

    }

    /**
     * Returns the express position ID asked for with 11, caching only a non-empty answer; an empty
     * answer is logged and asked for again on the next call. Package-visible so the express
     * listener and runnables can report with it.
     */
    final String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(expressPosId)) {
            expressPosId = ADShow.getInstance().getPOSID(context, 11, target, 1);
            if (TextUtils.isEmpty(expressPosId)) {
                AdLogger.info("ad", "插屏ID空 1->11-> null");
            } else {
                return expressPosId;
            }
        }
        return expressPosId;
    }

    private void loadExpressAdNow() {
        destroyAds();
        interstitialAd = null;
        checkActivity();
        if (container == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        String posId = getExpressPosId(activity);
        expressAd = new NativeExpressAD(activity, getAdSize(), ADShow.getInstance().getAppId(activity, 11, target, 1), posId,
                new ExpressAdListener2(this));
        expressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setAutoPlayMuted(false)
                .build());
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (isReport) {
            AdReporter.reportRequest(activity, 1, 11, posId);
        }
        new Handler().postDelayed(new ExpressLoadRunnable(this), 100);

    }

    /**
     * Same caching as getExpressPosId but with 12; a non-empty result is what sends the
     * constructor and loadAd down the native path.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 12, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                AdLogger.info("ad", "插屏ID空 1->12-> null");
            } else {
                return nativePosId;
            }
        }
        return nativePosId;
    }

    /**
     * First step of the chain: builds a NativeAD whose callbacks go to NativeAdListenerImpl, which
     * renders through addNativeAds or falls back to loadExpressAd.
     */
    private void loadNativeAd() {
        // 1.创建广告container
        destroyAds();
        // Throws if the activity is not running, before the container or NativeAD is built.
        checkActivity();
        if (container == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }

        // 2.拉取广告
        String posId = getNativePosId(activity);
        // The app ID is asked for with 12, the same value as the native position ID.
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 12, target, 1), posId, new NativeAdListenerImpl());
        // 3. 加载广告
        if (isReport) {
            AdReporter.reportRequest(activity, 1, 12, getNativePosId(activity));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A destroyAds during the delay leaves nativeAd null, and then nothing is loaded.
                if (nativeAd != null) {
                    nativeAd.loadAD(1);
                }
            }
        }, 100);

    }

    /**
     * Computes the express width in dp from the screen: landscape uses heightPixels and portrait
     * widthPixels, divided by density and rounded by adding 0.5 before truncating. For example, a
     * 1080-pixel-wide portrait screen at density 3.0 gives 360.5, so 360, and 330 after the
     * padding. With no activity or another orientation the width is 340 - 30 = 310, and the height
     * is left to the SDK through AUTO_HEIGHT.
     */
    private ADSize getAdSize() {
        int adWidth = MAX_EXPRESS_SIZE;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            switch (activity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    adWidth = (int) (dm.heightPixels / dm.density + 0.5f);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    adWidth = (int) (dm.widthPixels / dm.density + 0.5f);
                    break;
                default:
            }
        }
        adWidth = adWidth - EXPRESS_PADDING;
        return new ADSize(adWidth, ADSize.AUTO_HEIGHT);
    }

    private ViewGroup.LayoutParams buildLayoutParams() {
        int adWidth = getAdSize().getWidth();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 自适应宽度
        if (adWidth == -1) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (adWidth == -2) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (adWidth > 0) {
            layoutParams.width = DensityUtils.dp2px(activity, adWidth);
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }

    /**
     * Tears down without calling listener.onClose, while the close paths driven by the ad itself
     * do call it.
     */
    @Override
    public final void closeAd() {
        try {
            destroyAds();
        } catch (Exception e) {
            AdLogger.error("ad", "closeAd", e);
        }
    }

    /**
     * Reloads from the top of the chain with the same native-or-express choice as the constructor;
     * any exception, including checkActivity's, is logged rather than thrown.
     */
    @Override
    public final void loadAd() {
        try {
            destroyAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkActivity();
            String nativePlaceId = getNativePosId(activity);
            if (nativePlaceId == null || nativePlaceId.length() <= 0) {
                loadExpressAd();
            } else {
                loadNativeAd();
            }
        } catch (Exception exception) {
            AdLogger.error("ad", "AInterstitial.loadAd", exception);
        }

    }

    /**
     * A plain interstitial is shown by the SDK, given the activity only while it is alive, and
     * reported with choosePosId; otherwise a native or express container goes into the dialog.
     * With neither, nothing happens.
     */
    @Override
    public final void show() {
        if (interstitialAd != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAd.show(activity);
            } else {
                interstitialAd.show();
            }
            if (isReport) {
                AdReporter.reportShow(activity, 2, 1, choosePosId(activity));
            }
        } else if (container != null) {
            showDialog();
        }

    }

    /**
     * Wraps the container in a new untitled Dialog that cannot be cancelled, so closing depends on
     * the native close button or the express ad's close callback.
     */
    private void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView is called after show, and the window settings below follow it. A
        // container still in the earlier dialog is taken out of it first.
        dialog.show();
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // Newer versions use setDimAmount; older ones set dimAmount on the window attributes and
        // add FLAG_DIM_BEHIND to get the same 0.5 dim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background leaves only the container and its ad view drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isReport) {
            // A still-set nativeAd means the container holds a native view, reported with 12;
            // otherwise the express ID and 11 are used.
            if (nativeAd != null) {
                AdReporter.reportShow(activity, 2, 12, getNativePosId(activity));
            } else {
                AdReporter.reportShow(activity, 2, 11, getExpressPosId(activity));
            }
        }
    }

    /**
     * Same as show, but the plain interstitial opens as a popup window; native and express views
     * still go into the dialog.
     */
    @Override
    public final void showAsPopupWindow() {
        if (interstitialAd != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAd.showAsPopupWindow(activity);
            } else {
                interstitialAd.showAsPopupWindow();
            }
            if (isReport) {
                AdReporter.reportShow(activity, 2, 1, choosePosId(activity));
            }
        } else if (container != null) {
            showDialog();
        }

    }

    /**
     * Shared teardown that can be called repeatedly, because each step checks for null first.
     * Nulling interstitialAd, expressAd and nativeAd makes pending 100 ms loads skip, and nulling
     * container makes the next load build a new one.
     */
    final void destroyAds() {
        if (interstitialAd != null) {
            // The popup is closed before destroy so that one opened by showAsPopupWindow goes away
            // as well.
            interstitialAd.closePopupWindow();
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (expressAdView != null) {
            expressAdView.destroy();
        }
        currentAdData = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        expressAd = null;
        nativeAd = null;
    }

    /**
     * Precondition for each load: when the activity is not running, the listener gets an error and
     * a checked Exception is thrown through Lombok's SneakyThrows without a throws clause. Only
     * callers that catch Exception stop it, as loadAd and the retry runnables do.
     */
    @SneakyThrows
    private void checkActivity() {
        if (!AdCheckUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception exception = new Exception("Activity is not running");
            AdLogger.error("ad", "adinterstitial.precondition", exception);
            throw exception;
        }

    }

    /**
     * 关闭按钮点击监听
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup parentView;
        private NativeADDataRef adData;
        private boolean pendingClose;

        private CloseClickListener(ViewGroup parentView, NativeADDataRef ad) {
            this.parentView = parentView;
            this.adData = ad;
        }

        /**
         * The listener hears onClose first, then everything is torn down; a failed destroyAds is
         * run once more, and the second run skips whatever the first already nulled.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClose();
            }
            try {
                destroyAds();
            } catch (Exception e) {
                AdLogger.error("ad", "adnativecustom.closedClick", e);
                try {
                    destroyAds();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards a click on the native view to the SDK's onClicked for the same ad data, then
     * reports it with 12 and the native position ID.
     */
    final class NativeClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        private NativeClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if (adData != null) {
                adData.onClicked(v);
            }
            if (isReport) {
                AdReporter.reportClick(activity, 1, 12, getNativePosId(activity));
            }
        }
    }

    /**
     * Receives the plain interstitial's SDK events; loading, showing and closing all go through
     * the controller's fields.
     */
    final class InterstitialEventListener extends AbstractInterstitialADListener {

        @Override
        public void onADReceive() {
            // The position ID is resolved again through choosePosId, which returns the cached
            // value when one exists.
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 1, choosePosId(activity));
            }
            // With autoShow, the ad always opens as a popup window rather than through show(); the
            // null check skips it if destroyAds ran after the request.
            if (autoShow && interstitialAd != null) {
                if (activity != null && !activity.isFinishing()) {
                    interstitialAd.showAsPopupWindow(activity);
                } else {
                    interstitialAd.showAsPopupWindow();
                }
            }
            // Success is reported only while interstitialAd is still current.
            if (listener != null && interstitialAd != null) {
                listener.onSuccess();
            }
        }

        /**
         * End of the chain: no further source is tried, and the SDK's error code and message are
         * passed to the listener unchanged.
         */
        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            AdLogger.error("ad", "adinterstitial.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) {
                AdReporter.reportError(activity, 1, 1, choosePosId(activity), adError.getErrorMsg());
            }
        }

        @Override
        public void onADOpened() {
            super.onADOpened();
        }

        @Override
        public void onADExposure() {
            super.onADExposure();
        }

        @Override
        public void onADClicked() {
            // Besides the SDK's own handling, the click is reported with 1 and the interstitial
            // position ID.
            super.onADClicked();
            if (isReport) {
                AdReporter.reportClick(activity, 1, 1, choosePosId(activity));
            }
        }

        @Override
        public void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public void onADClosed() {
            // As on the native and express close paths, the listener hears onClose before
            // destroyAds runs.
            super.onADClosed();
            if (listener != null) {
                listener.onClose();
            }
            try {
                destroyAds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Native SDK callbacks: a loaded list renders through addNativeAds, while no ad and an ad
     * error both fall back to the express ad.
     */
    final class NativeAdListenerImpl implements NativeAD.NativeAdListener {
        @Override
        public void onADLoaded(List<NativeADDataRef> list) {
            addNativeAds(list);
        }

        @Override
        public void onNoAD(final AdError error) {
            AdLogger.info("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) {
                AdReporter.reportError(activity, 1, 12, getNativePosId(activity), error.getErrorMsg());
            }
            // Posting to the main looper gives the no-argument Handler in loadExpressAd a looper
            // thread. If the fallback throws, for example from checkActivity, the listener gets
            // this native error's code and message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadExpressAd();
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
        public void onADError(NativeADDataRef nativeADDataRef, final AdError adError) {
            AdLogger.info("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板");
            if (isReport) {
                AdReporter.reportError(activity, 1, 12, getNativePosId(activity), adError.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadExpressAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AdLogger.error("ad", "adinterstitial.onNoAD无原生自渲染，取原生模板发生错误", e);
                        if (listener != null) {
                            listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                        }
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
            // Status changes are only logged at debug level, except for an app ad whose status is
            // 4; nothing else reacts to them.
            if (!nativeADDataRef.isAPP() || nativeADDataRef.getAPPStatus() != 4) {
                AdLogger.debug("ad", AdCheckUtil.getStatusMessage(nativeADDataRef));
            }
        }

    }

}
