/*
 * Loads one interstitial ad for an activity through a fallback chain: a self-rendered native slot
 * (slot type 12) if one is configured, otherwise an express template slot (11), otherwise the
 * unified interstitial slot (7 or 1, chosen by orientation). Each stage calls release() and
 * checkActivityRunning(), builds the SDK object, reports a request when isReport is set, and posts
 * the real load about 100 ms later. SDK callbacks either move on to the next stage or fill the
 * shared container and report success. Native and express ads are shown from the container inside
 * a dialog, while the unified interstitial shows itself. Every close path and every new load goes
 * through release(), so fields read by posted Runnables may already be null when those Runnables
 * run.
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

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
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

import lombok.SneakyThrows;

public final class InterstitialAdController2 extends AInterstitial {

    /**
     * Position IDs are cached once a lookup returns a non-empty value, and stay cached across
     * later loads; an empty value makes the next call query ADShow again. resolvePosId fills
     * normalPosId and portraitPosId, and the two getters fill expressPosId and nativePosId.
     */
    private String normalPosId = "";
    private String expressPosId = "";
    private String nativePosId = "";
    private String portraitPosId = "";

    /**
     * show() and showAsPopupWindow() check interstitialAd first, so a non-null interstitialAd
     * takes precedence over a filled container.
     */
    private UnifiedInterstitialAD interstitialAd;
    NativeExpressAD expressAd;
    /**
     * Holds the first view from the last express load; release() destroys it.
     */
    NativeExpressADView expressAdView;
    private NativeUnifiedADData nativeAdData;
    private NativeUnifiedAD nativeUnifiedAd;
    /**
     * Created anew by every showDialog call to host the container for native and express ads;
     * release() dismisses it and nulls it.
     */
    private Dialog dialog;

    /**
     * The constructor starts loading immediately. A native ID selects self-rendering; otherwise
     * the express, then interstitial, chain is used. As in loadAd, an exception from
     * checkActivityRunning is only logged, after the listener has been told.
     */
    public InterstitialAdController2(Activity activity, boolean autoShow, String target, ADListener listener) {
        try {
            release();
        } catch (Exception e) {
            AdLogger.error("ad", "initInterstitial.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // Read once per construction; every report call in this class checks this cached flag.
        this.isReport = ADShow.isReport(activity);
        try {
            String posId = getNativePosId(activity);
            if (posId == null || posId.length() <= 0) {
                loadExpressAd();
            } else {
                loadNativeAd();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "AInterstitial.loadAd", e);
        }
    }

    /**
     * Queries slot type 12 for the current target only while the cached value is empty, so one
     * successful lookup is reused by loadNativeAd, the report calls and showDialog. An empty
     * result is logged on every call.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(this.nativePosId)) {
            this.nativePosId = ADShow.getInstance().getPOSID(context, 12, target, 1);
            if (TextUtils.isEmpty(this.nativePosId)) {
                AdLogger.info("ad", "插屏ID空 1->12-> null");
            }
        }
        return this.nativePosId;
    }

    private void loadNativeAd() {
        // release() runs before the activity check, so leftovers of the previous ad are cleared
        // even when the check then throws and ends this load.
        release();
        checkActivityRunning();
        // The release() above always nulls container, so a new FrameLayout is created here on
        // every native load.
        if (container == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }

        String posId = getNativePosId(activity);
        // Uses the app ID of the same slot type 12. Load callbacks go to UnifiedAdListener, which
        // moves them onto the main thread.
        nativeUnifiedAd = new NativeUnifiedAD(activity,
                ADShow.getInstance().getAppId(activity, 12, target, 1), posId, new UnifiedAdListener());

        if (isReport) {
            AdReporter.reportRequest(activity, 1, 12, getNativePosId(activity));
        }

        // The SDK load is posted about 100 ms after construction. The Runnable reads the field
        // when it runs, so a release() during that delay leaves nativeUnifiedAd null and nothing
        // is loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeUnifiedAd != null) {
                    nativeUnifiedAd.loadData(1);
                }
            }
        }, 100);
    }

    /**
     * Runs on the main thread, posted from UnifiedAdListener. Only the first ad is used. An empty
     * list makes ads.get(0) throw, and the catch below only logs it, so the listener hears neither
     * success nor error.
     */
    private synchronized void onNativeAdsLoaded(List<NativeUnifiedADData> ads) {
        try {
            checkActivityRunning();
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 12, getNativePosId(activity));
            }
            nativeAdData = null;
            nativeAdData = ads.get(0);

            // The container is null when release() ran after loadNativeAd, for example through
            // closeAd. The error reaches the listener only if nativeUnifiedAd is still set.
            if (container == null) {
                if (listener != null && nativeUnifiedAd != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }

                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (nativeAdData != null) {
                NativeUnifiedADData ad = nativeAdData;
                ViewGroup root = null;
                // Pick the self-rendered layout matching the ad's pattern type
                if (ad.getAdPatternType() == 3) {
                    // The three-image layout takes the image list. Like the other two layouts, it
                    // hides its own close button because createCloseButton adds one that is wired
                    // to CloseClickListener.
                    AdNative3Image view = new AdNative3Image(activity);
                    view.setText(ad.getDesc());
                    view.setTitle(ad.getTitle());
                    view.setImages(ad.getImgList());
                    view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    view.closeButton.setVisibility(View.GONE);
                    root = view;
                } else if (ad.getAdPatternType() == 1
                        || ad.getAdPatternType() == 2) {
                    // Types 1 and 2 share the big-image layout with its icon hidden.
                    AdNative2Image2Text view = new AdNative2Image2Text(activity);
                    view.setTitle(ad.getTitle());
                    view.setText(ad.getDesc());
                    view.setBigImage(ad.getImgUrl());
                    view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    view.iconView.setVisibility(View.GONE);
                    view.bigImageView.setVisibility(View.VISIBLE);
                    view.closeButton.setVisibility(View.GONE);
                    root = view;
                } else if (ad.getAdPatternType() == 4) {
                    // Type 4 shows the icon URL in the big-image slot.
                    AdNative1Image2Text view = new AdNative1Image2Text(activity);
                    view.setBigImage(ad.getIconUrl());
                    view.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    view.setTitle(ad.getTitle());
                    view.setText(ad.getDesc());
                    view.closeButton.setVisibility(View.GONE);
                    root = view;
                } else {
                    AdLogger.info("ad", "不支持的原生广告模板类型：" + ad.getAdPatternType());
                    // No usable ad, so the chain moves on to express, as when no native ad arrives.
                    loadExpressAd();
                    return;
                }
                if (root != null) {
                    if (container != null && container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    // The ad view is wrapped in a NativeAdContainer so that bindAdToView can
                    // attach to it. The wrapper goes into the container with the pixel width from
                    // createContainerParams.
                    NativeAdContainer nativeAdContainer = new NativeAdContainer(activity);
                    container.addView(nativeAdContainer, createContainerParams());
                    root.setBackgroundResource(android.R.color.white);
                    List<View> clickViews = new ArrayList<>();
                    // Only the root layout is registered as clickable. The close button is a
                    // sibling in the wrapper, so taps on it go to CloseClickListener and are not
                    // sent to the ad.
                    clickViews.add(root);
                    nativeAdContainer.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // Added after the root so it is drawn above it, in the top-right corner.
                    TextView closeView = createCloseButton(nativeAdContainer);
                    closeView.setOnClickListener(new CloseClickListener(ad));
                    nativeAdData.bindAdToView(activity, nativeAdContainer, null, clickViews);
                    // After binding, clicks and errors from the SDK go to nativeEventListener.
                    nativeAdData.setNativeAdEventListener(nativeEventListener);

                    // interstitialAd was cleared by the release() in loadNativeAd, so show() takes
                    // the dialog branch here.
                    if (autoShow) {
                        show();
                    }
                }
            }
            // Success is sent after the view is bound, and only while nativeUnifiedAd is still
            // set. A release() that ran before this callback therefore suppresses it.
            if (listener != null && nativeUnifiedAd != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp white cross on a translucent black oval, 2 dp in from the top-right corner,
     * and adds it to parent.
     */
    private TextView createCloseButton(ViewGroup parent) {
        TextView btn = new TextView(activity);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setText("╳");
        btn.setGravity(Gravity.CENTER);
        GradientDrawable bgdrawable = new GradientDrawable();
        bgdrawable.setShape(GradientDrawable.OVAL);
        bgdrawable.setColor(Color.parseColor("#4D000000"));
        bgdrawable.setCornerRadius(DensityUtils.dp2px(activity, 15));
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(bgdrawable);
        } else {
            btn.setBackgroundDrawable(bgdrawable);
        }
        final int len = DensityUtils.dp2px(activity, 30);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(len, len);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.topMargin = DensityUtils.dp2px(activity, 2);
        params.rightMargin = DensityUtils.dp2px(activity, 2);
        parent.addView(btn, params);
        return btn;
    }

    /**
     * Returns a width in dp with automatic height. Portrait uses widthPixels and landscape uses
     * heightPixels, so on a phone both give the short side. Example: 1080x1920 px at density 3.0
     * gives 1080 / 3 + 0.5 = 360.5, truncated to 360, minus 30 = 330 dp in either orientation. An
     * undefined orientation or a null activity gives 340 - 30 = 310.
     */
    private ADSize getAdSize() {
        int width;
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch (activity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    width = (int) (metrics.heightPixels / metrics.density + 0.5f);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    width = (int) (metrics.widthPixels / metrics.density + 0.5f);
                    break;
                default:
                    width = 340;
                    break;
            }
        } else {
            width = 340;
        }
        width = width - 30;
        return new ADSize(width, ADSize.AUTO_HEIGHT);
    }

    /**
     * Turns the getAdSize width into layout params. A computed width such as 330 falls through to
     * the last branch and is converted to pixels with DensityUtils.dp2px, unless it equals one of
     * the two ADSize constants. Height always wraps content.
     */
    private ViewGroup.LayoutParams createContainerParams() {
        int width = getAdSize().getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ADSize.FULL_WIDTH) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ADSize.AUTO_HEIGHT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DensityUtils.dp2px(activity, width);
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Last stage of the chain. If neither slot 7 nor slot 1 gives a position ID, the listener gets
     * an error and nothing is loaded; there is no further fallback.
     */
    void loadInterstitialAd() {
        release();
        expressAd = null;
        checkActivityRunning();

        // resolvePosId picks the slot by orientation and falls back to the other one.
        String posId = resolvePosId(activity);
        if (AdCheckUtil.isEmpty(posId)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "无普通广告位"));
            }
            return;
        }
        String appId = resolveAppId(activity);
        interstitialAd = new UnifiedInterstitialAD(activity, appId, posId, new UnifiedInterstitialListener());
        if (isReport) {
            AdReporter.reportRequest(activity, 1, 1, posId);
        }
        // As in the other stages, the load is posted about 100 ms later and skipped if release()
        // has nulled interstitialAd by then.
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
     * Same caching rule as getNativePosId, for slot type 11.
     */
    String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(this.expressPosId)) {
            this.expressPosId = ADShow.getInstance().getPOSID(context, 11, target, 1);
            if (TextUtils.isEmpty(this.expressPosId)) {
                AdLogger.info("ad", "插屏ID空 1->11-> null");
            }
        }
        return this.expressPosId;
    }

    // Uses the express template slot if configured, otherwise falls back to the unified interstitial
    private void loadExpressAd() {
        // This method neither releases nor checks the activity itself; createExpressAd and
        // loadInterstitialAd each do both.
        String posId = getExpressPosId(activity);
        if (posId != null && posId.length() > 0) {
            createExpressAd();
            return;
        }
        loadInterstitialAd();
    }

    private void createExpressAd() {
        release();
        interstitialAd = null;
        checkActivityRunning();

        // The release() above has just nulled container, so a new FrameLayout is made for the
        // express view.
        if (container == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }

        String posId = getExpressPosId(activity);
        // The express ad is sized by getAdSize. Its callbacks are handled by the anonymous
        // listener below.
        expressAd = new NativeExpressAD(activity, getAdSize(), ADShow.getInstance().getAppId(activity, 11, target, 1),
                posId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                AdLogger.info("ad", "没有原生模板，取原生interstitial");
                if (isReport) {
                    AdReporter.reportError(activity, 1, 11, getExpressPosId(activity), adError.getErrorMsg());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadInterstitialAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                AdLogger.info("ad", "原生模板渲染失败，取原生interstitial");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadInterstitialAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> adViews) {
                // An empty result is treated as no fill, but without an error report.
                if (adViews == null || adViews.size() == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadInterstitialAd();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
                if (isReport) {
                    AdReporter.reportLoaded(activity, 1, 11, getExpressPosId(activity));
                }
                // Only the first view is used. render() is started, and the view is added and
                // shown without waiting for onRenderSuccess, which does nothing.
                expressAdView = adViews.get(0);
                expressAdView.render();

                // A null container means release() ran after createExpressAd. Nothing is shown
                // then, but onSuccess below is still sent.
                if (container != null) {
                    if (container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    container.addView(expressAdView);
                    if (autoShow) {
                        show();
                    }
                }

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                if (isReport) {
                    AdReporter.reportClick(activity, 1, 11, getExpressPosId(activity));
                }
            }

            @Override
            public void onADClosed(NativeExpressADView adView) {
                if (listener != null && activity != null) {
                    listener.onClose();
                }
                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView adView) {
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView adView) {
            }
        });

        // Applies autoplay policy 0 with sound not muted, and the default download confirmation
        // policy.
        expressAd.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0)
                .setAutoPlayMuted(false).build());
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

        if (isReport) {
            AdReporter.reportRequest(activity, 1, 11, posId);
        }

        // The load is deferred by about 100 ms, and expressAd is read when the Runnable runs. A
        // release() in between sets it to null, and then nothing is loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (expressAd != null) {
                    expressAd.loadAD(1);
                }
            }
        }, 100);
    }

    @Override
    public void loadAd() {
        try {
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkActivityRunning();
            String posId = getNativePosId(activity);
            if (posId == null || posId.length() <= 0) {
                loadExpressAd();
            } else {
                loadNativeAd();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void show() {
        if (interstitialAd != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAd.show(activity);
            } else {
                interstitialAd.show();
            }
            if (isReport) {
                AdReporter.reportShow(activity, 2, 1, resolvePosId(activity));
            }
        } else if (container != null) {
            // 原生广告
            showDialog();
        }
    }

    @Override
    public void showAsPopupWindow() {
        if (interstitialAd != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAd.showAsPopupWindow(activity);
            } else {
                interstitialAd.showAsPopupWindow();
            }
            if (isReport) {
                AdReporter.reportShow(activity, 2, 1, resolvePosId(activity));
            }
        } else if (container != null) {
            // 原生广告
            showDialog();
        }
    }

    /**
     * Callers call this only with a non-null container. The dialog cannot be cancelled by back or
     * by an outside touch, so only the close button, the express ad's own close, closeAd or a new
     * load ends it.
     */
    private void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before setContentView, and the window dim and transparent background
        // are applied after that, so only the ad views appear over a half-dimmed screen.
        dialog.show();
        // A container still in the earlier dialog is taken out of it before it is added again.
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        // setDimAmount is used on API 14 and later. Older versions set dimAmount through the
        // window attributes and need FLAG_DIM_BEHIND for it to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
            attr.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(attr);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isReport) {
            // The show is counted as native when nativeUnifiedAd is set, otherwise as express.
            if (nativeUnifiedAd != null) {
                AdReporter.reportShow(activity, 2, 12, getNativePosId(activity));
            } else {
                AdReporter.reportShow(activity, 2, 11, getExpressPosId(activity));
            }
        }
    }

    /**
     * Tears down whichever ad is active: destroys the SDK objects, empties and drops the
     * container, and dismisses the dialog. It nulls the three load handles so that a load still
     * waiting in a posted Runnable is skipped.
     */
    void release() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (expressAdView != null) {
            expressAdView.destroy();
        }
        if (nativeAdData != null) {
            nativeAdData.destroy();
        }
        nativeAdData = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        expressAd = null;
        nativeUnifiedAd = null;
    }

    @Override
    public void closeAd() {
        try {
            release();
        } catch (Exception e) {
            AdLogger.error("ad", "closeAd", e);
        }
    }

    // Reports the error to the listener and throws when the activity is no longer running
    @SneakyThrows
    private void checkActivityRunning() {
        if (!AdCheckUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            AdLogger.error("ad", "adinterstitial.precondition", e);
            throw e;
        }
    }

    /**
     * In portrait, slot 7 is preferred and slot 1 is the fallback; in other orientations the order
     * is reversed. Example: in portrait with slot 7 empty and slot 1 returning an ID, that ID is
     * stored in normalPosId and returned, while portraitPosId stays empty, so the next portrait
     * call queries slot 7 again. If both slots are empty, the empty value is returned, and
     * loadInterstitialAd then reports that no slot exists.
     */
    private String resolvePosId(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (TextUtils.isEmpty(portraitPosId)) {
                portraitPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                if (TextUtils.isEmpty(portraitPosId)) {
                    AdLogger.error("ad", "插屏ID空", new Exception("1->7-> null"));
                    normalPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
                    if (!TextUtils.isEmpty(normalPosId)) {
                        return normalPosId;
                    }
                    AdLogger.error("ad", "插屏ID空", new Exception("1->1-> null"));
                }
            }
            return portraitPosId;
        }
        if (TextUtils.isEmpty(normalPosId)) {
            normalPosId = ADShow.getInstance().getPOSID(context, 1, target, 1);
            if (TextUtils.isEmpty(normalPosId)) {
                AdLogger.error("ad", "插屏ID空", new Exception("1->1-> null"));
                portraitPosId = ADShow.getInstance().getPOSID(context, 7, target, 1);
                if (!TextUtils.isEmpty(portraitPosId)) {
                    return portraitPosId;
                }
                AdLogger.error("ad", "插屏ID空", new Exception("1->7-> null"));
            }
        }
        return normalPosId;
    }

    /**
     * Not cached. In portrait, the slot 7 app ID is used unless it is empty, in which case slot 1
     * is used. Every other orientation uses slot 1 directly.
     */
    private String resolveAppId(Context context) {
        String appId;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String portraitAppId = ADShow.getInstance().getAppId(context, 7, target, 1);
            if (TextUtils.isEmpty(portraitAppId)) {
                appId = ADShow.getInstance().getAppId(context, 1, target, 1);
            } else {
                appId = portraitAppId;
            }
        } else {
            appId = ADShow.getInstance().getAppId(context, 1, target, 1);
        }
        return appId;
    }

    /**
     * Receives SDK events for the bound native ad. Clicks are reported under slot type 12.
     */
    private NativeADEventListener nativeEventListener = new NativeADEventListener() {
        @Override
        public void onADExposed() {
        }

        @Override
        public void onADClicked() {
            if (isReport) {
                AdReporter.reportClick(activity, 1, 12, getNativePosId(activity));
            }
        }

        @Override
        public void onADError(final AdError adError) {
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
        public void onADStatusChanged() {
        }
    };

    /**
     * Closes the native ad: the listener hears onClose first, then release() runs. If release()
     * throws, it is tried once more and a second failure is only printed.
     */
    private class CloseClickListener implements View.OnClickListener {

        private NativeUnifiedADData adData;
        private boolean clickedFlag;

        private CloseClickListener(NativeUnifiedADData adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClose();
            }
            try {
                release();
            } catch (Exception e) {
                AdLogger.error("ad", "adnativecustom.closedClick", e);
                try {
                    release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards a view click to the SDK data object when one is set.
     */
    private class NativeAdClickListener implements View.OnClickListener {

        private NativeADDataRef dataRef;

        private NativeAdClickListener(NativeADDataRef dataRef) {
            this.dataRef = dataRef;
        }

        @Override
        public void onClick(View v) {
            if (dataRef != null) {
                dataRef.onClicked(v);
            }
        }
    }

    /**
     * Load callbacks for the native stage. onADLoaded posts to the main looper because building
     * and attaching views has to run on the UI thread.
     */
    private class UnifiedAdListener implements NativeADUnifiedListener {

        @Override
        public void onADLoaded(final List<NativeUnifiedADData> ads) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onNativeAdsLoaded(ads);
                }
            });
        }

        @Override
        public void onNoAD(final AdError adError) {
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
    }

    /**
     * Callbacks for the unified interstitial, the last stage of the chain.
     */
    private class UnifiedInterstitialListener implements UnifiedInterstitialADListener {

        @Override
        public void onADReceive() {
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 1, resolvePosId(activity));
            }
            if (autoShow && interstitialAd != null) {
                if (activity != null && !activity.isFinishing()) {
                    interstitialAd.showAsPopupWindow(activity);
                } else {
                    interstitialAd.showAsPopupWindow();
                }
            }
            if (listener != null && interstitialAd != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            AdLogger.error("ad", "adinterstitial.onNoAD",
                    new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) {
                AdReporter.reportError(activity, 1, 1, resolvePosId(activity), adError.getErrorMsg());
            }
        }

        @Override
        public void onADOpened() {
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADClicked() {
            if (isReport) {
                AdReporter.reportClick(activity, 1, 1, resolvePosId(activity));
            }
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADClosed() {
            if (listener != null) {
                listener.onClose();
            }
            try {
                release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
