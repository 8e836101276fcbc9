/*
 * Shows a banner ad inside a container view. It first tries a self-rendered native ad and falls
 * back to the SDK's BannerView when there is no native position ID, or when a native load fails
 * before any success. Each private constructor settles the container and height, then calls
 * loadNativeAd. NativeLoadListener and BannerListener write their results back into the shared
 * fields bannerView, nativeBanner, nativeAdData and awaitingNative. Native ads are refreshed by
 * refreshTask, which checks on a worker thread whether the app is in the foreground and messages
 * handler to reload or reschedule; a BannerView refreshes itself through its own setRefresh.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.util.ResourceHelper;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BannerController extends ABanner {
    /**
     * Cached position IDs. An empty value means not yet found, so getBannerPosId and
     * getNativePosId query ADShow again on every call until a non-empty ID is stored.
     */
    private String bannerPosId = "";
    private String nativePosId = "";

    /**
     * Native loader built in loadNativeAd or loadNativeAdWithId. While it is null, handler message
     * 1 and refreshTask do nothing and loadAd's native branch is skipped.
     */
    NativeUnifiedAD unifiedAd;
    /**
     * Non-video native ad picked by NativeLoadListener.onADLoaded and bound into bannerView.
     */
    NativeUnifiedADData nativeAdData = null;
    /**
     * The native banner inside bannerView's NativeAdContainer, for the close and style setters.
     */
    AdNativeBanner nativeBanner;
    /**
     * Number of ads asked for on each loadData call.
     */
    int adCount = 1;
    /**
     * Chooses loadAd's branch: true re-requests native data, false builds a new BannerView.
     */
    private boolean useNativeAd = false;
    /**
     * Set true by each loadAd and cleared by the first success. While it is set, a native failure
     * falls back to BannerView and BannerListener.onNoAD forwards its error; once cleared, native
     * failures only reschedule refreshTask.
     */
    boolean awaitingNative = true;

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that built the
     * controller. It acts on refreshTask's verdict: 1 means foreground, 0 means background and -1
     * means the check threw.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                default:
                    return;
                case -1:
                case 0:
                    // A BannerView refreshes itself, so only a native view gets the timer re-armed
                    // for another refresh-second wait; with refresh at 0 nothing is rescheduled
                    // and the loop stops.
                    if (bannerView == null || !(bannerView instanceof BannerView)) {
                        try {
                            handler.removeCallbacks(refreshTask);
                            if (refresh > 0)
                                handler.postDelayed(refreshTask, 1000 * refresh);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    break;
                case 1:
                    // When the activity is not running no reload happens, and nothing here re-arms
                    // refreshTask, so refreshing pauses until loadAd or setRefresh starts it
                    // again.
                    if ((unifiedAd != null) && (AdCheckUtil.isActivityRunning(activity))) {
                        unifiedAd.loadData(adCount);
                        return;
                    }
                    break;
            }
        }
    };
    /**
     * Events of the bound native ad; clicks and errors are reported with slot type 10 when
     * reporting is on.
     */
    NativeADEventListener nativeEventListener = new NativeADEventListener() {
        @Override
        public final void onADClicked() {
            if (isReport)
                AdReporter.reportClick(activity, 1, 10, getNativePosId(activity));
        }

        @Override
        public final void onADError(AdError adError) {
            handler.removeCallbacks(refreshTask);
            int errorCode = adError.getErrorCode();
            // These codes get a timed retry of refreshTask instead of an error callback: 5005
            // waits 1800 s, 5009 waits 60 s, and 5004, 3001 or 3003 keep the 30 s default. Any
            // other code goes to listener.onError once an activity is set.
            if ((errorCode == 5005) || (errorCode == 5004) || (errorCode == 5009) || (errorCode == 3001) || (errorCode == 3003)) {
                int delay = 30; // retry delay in seconds
                if (errorCode == 5005)
                    delay = 1800;
                if (errorCode == 5009)
                    delay = 60;
                try {
                    handler.postDelayed(refreshTask, delay * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ((listener != null) && (activity != null))
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            // The error is reported whether or not a retry was scheduled.
            if (isReport)
                AdReporter.reportError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
        }

        @Override
        public final void onADExposed() {
        }

        @Override
        public final void onADStatusChanged() {
        }
    };
    /**
     * One refresh step for native ads. It returns early when the activity is missing, finishing or
     * destroyed, or when unifiedAd is null. Otherwise it checks process importance on a new thread
     * and sends the result to handler, so the reload itself runs on handler's thread.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            boolean inactive = (activity == null) || (activity.isFinishing());
            // Activity.isDestroyed exists only from API 17, so older devices rely on isFinishing
            // alone.
            if (!inactive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                inactive = activity.isDestroyed();
            if ((inactive) || (unifiedAd == null))
                return;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        ActivityManager activityManager = (ActivityManager) activity.getSystemService("activity");
                        Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();
                        ActivityManager.RunningAppProcessInfo processInfo;
                        // Scans for the entry whose process name equals the app package. If none
                        // matches, the thread returns without sending a message, so this round
                        // schedules no further refresh.
                        do {
                            if (!iterator.hasNext())
                                return;
                            processInfo = iterator.next();
                        }
                        while (!processInfo.processName.equals(activity.getPackageName()));
                        // Only foreground or visible importance triggers a reload; any other level
                        // sends 0, which only waits another interval.
                        if ((processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
                            handler.sendEmptyMessage(1);
                            AdLogger.log("ad", "loop banner FOREGROUND");
                        } else {
                            handler.sendEmptyMessage(0);
                            AdLogger.log("ad", "loop banner BACKGROUND");
                        }
                    } catch (Exception e) {
                        // Any exception during the scan sends -1, which handler treats the same as
                        // background.
                        handler.sendEmptyMessage(-1);
                        AdLogger.log("ad", "loop banner err:" + e);
                    }
                }
            }).start();
        }
    };

    private BannerController() {
    }

    /**
     * Uses the caller's container. defaultHeight starts at 50 dp and takes the container's layout
     * height only when that height is positive, so MATCH_PARENT or WRAP_CONTENT, which are
     * negative constants, keep 50 dp.
     */
    private BannerController(Activity activity, ViewGroup container, boolean autoShow, String target, final ADListener listener) throws Exception {
        try {
            // Failures in the preliminary tear-down are printed and ignored so construction
            // continues.
            destroyBanner();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = container;
        this.target = target;
        this.listener = listener;
        this.defaultHeight = DensityUtils.dp2px(activity, 50F);
        if (bannerContainer != null) {
            int height = bannerContainer.getLayoutParams().height;
            if (height > 0)
                defaultHeight = height;
        }
        loadNativeAd();
    }

    /**
     * Builds its own full-width FrameLayout of defaultHeight and adds it over the activity's
     * content. TOP puts margin on the top edge; any other position puts it on the bottom edge,
     * with the gravity chosen to match. isWindow marks the container as created here.
     */
    private BannerController(Activity activity, BannerPosition position, int margin, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            destroyBanner();
        } catch (Exception exception) {
            AdLogger.error("ad", "initBanner.destory", exception);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DensityUtils.dp2px(activity, 50F);
        if (this.activity != null) {
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            int gravity;
            if (position == BannerPosition.TOP) {
                layoutparams.topMargin = margin;
                gravity = 49;
            } else {
                layoutparams.bottomMargin = margin;
                gravity = 81;
            }
            layoutparams.gravity = gravity;
            bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(bannerContainer, layoutparams);
            isWindow = true;
        }
        loadNativeAd();
    }

    /**
     * Finds the container by view ID. If reading it or its layout params throws, construction
     * fails with a checked Exception. An ID that is not found gives null here, which
     * checkPrecondition rejects on either load path.
     */
    private BannerController(Activity activity, int containerId, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            destroyBanner();
        } catch (Exception exception) {
            AdLogger.error("ad", "initBanner.destory", exception);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        this.defaultHeight = DensityUtils.dp2px(activity, 50F);
        if (this.activity != null) {
            try {
                bannerContainer = this.activity.findViewById(containerId);
                if (bannerContainer != null) {
                    int height = bannerContainer.getLayoutParams().height;
                    if (height > 0)
                        defaultHeight = height;
                }
            } catch (Exception exception) {
                AdLogger.error("ad", "initBanner", exception);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        loadNativeAd();
    }

    /**
     * Lazily fetches the BannerView position ID (slot type 0). When one is found, showClose is set
     * from the slot's closeFlag being 1; an empty result is logged and looked up again on the next
     * call.
     */
    private String getBannerPosId(Context context) {
        if (TextUtils.isEmpty(bannerPosId)) {
            this.bannerPosId = ADShow.getInstance().getPOSID(context, 0, this.target, 1);
            if (TextUtils.isEmpty(this.bannerPosId)) {
                AdLogger.error("ad", "广告条ID空", new Exception("1->0-> null"));
            } else {
                AdSlot2 adslot = ADShow.getInstance().getSlot(context, 10, this.target, 1);
                if (adslot != null)
                    this.showClose = (adslot.closeFlag == 1);
            }
        }
        return this.bannerPosId;
    }

    /**
     * First load for every constructor. With no native position ID it goes straight to
     * loadBannerFallback. Otherwise it marks the native path, checks the activity and container,
     * builds unifiedAd with NativeLoadListener and requests adCount ads. isReport is first read
     * here, so every later report depends on this call having run.
     */
    private void loadNativeAd() throws Exception {
        isReport = ADShow.isReport(activity);
        String posId = getNativePosId(activity);
        if ((posId == null) || (posId.length() <= 0)) {
            loadBannerFallback();
            return;
        }
        useNativeAd = true;
        checkPrecondition();
        unifiedAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), posId, new NativeLoadListener(this));
        if (unifiedAd == null)
            loadBannerFallback();
        else {
            if (isReport)
                AdReporter.reportRequest(activity, 1, 10, getNativePosId(activity));
            unifiedAd.loadData(adCount);
        }
    }

    /**
     * Native half of loadNativeAd with a caller-given position ID; the request report still uses
     * getNativePosId's cached ID.
     */
    private void loadNativeAdWithId(String posId) throws Exception {
        useNativeAd = true;
        checkPrecondition();
        unifiedAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), posId, new NativeLoadListener(this));
        if (unifiedAd == null) {
            loadBannerFallback();
        } else {
            if (isReport)
                AdReporter.reportRequest(activity, 1, 10, getNativePosId(activity));
            unifiedAd.loadData(adCount);
        }
    }

    /**
     * Lazily fetches the native position ID (slot type 10) and sets showClose from that slot's
     * closeFlag. It is package-private because NativeLoadListener reports with it.
     */
    final String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            this.nativePosId = ADShow.getInstance().getPOSID(context, 10, this.target, 1);
            if (TextUtils.isEmpty(this.nativePosId)) {
                AdLogger.warn("ad", "广告条ID空 1->10-> null");
            } else {
                AdSlot2 adslot = ADShow.getInstance().getSlot(context, 10, this.target, 1);
                if (adslot != null)
                    this.showClose = (adslot.closeFlag == 1);
            }
        }
        return this.nativePosId;
    }

    /**
     * Switches to the BannerView path: it stops the native timer, hides the container unless
     * autoShow is set, and runs loadAd 100 ms later through the container's message queue.
     * checkPrecondition runs before the try, so its exception reaches the caller unchanged. A
     * failure inside the try tears down any view and throws a new Exception without the cause.
     */
    final void loadBannerFallback() throws Exception {
        useNativeAd = false;
        checkPrecondition();
        try {
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }
            if (!autoShow) {
                setVisible(false);
            }
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    loadAd();
                }
            }, 100L);
        } catch (Exception exception) {
            AdLogger.error("ad", "init", exception);
            if (bannerView != null)
                destroyBanner();
            throw new Exception("初始化失败");
        }
    }

    /**
     * Renders nativeAdData into a new NativeAdContainer holding an AdNativeBanner styled from the
     * stored font sizes and colors. It binds the ad so the banner is clickable, swaps the result
     * into the container, restarts the timer and notifies the listener.
     */
    private void showNativeAd() {
        String url;
        List<String> images;
        NativeAdContainer view;
        AdNativeBanner banner;
        List<View> clickableViews;
        if (bannerContainer != null)
            bannerContainer.removeAllViews();
        images = new ArrayList<>();
        // Image choice: the icon URL when present, else the whole image list when the single image
        // URL is empty, else that single image URL. For example, no icon and a non-empty image URL
        // gives a one-entry list.
        if (!AdCheckUtil.isEmpty(nativeAdData.getIconUrl())) {
            url = nativeAdData.getIconUrl();
            images.add(url);
        } else if (AdCheckUtil.isEmpty(nativeAdData.getImgUrl())) {
            images.addAll(nativeAdData.getImgList());
        } else {
            url = nativeAdData.getImgUrl();
            images.add(url);
        }

        view = new NativeAdContainer(activity);
        banner = new AdNativeBanner(activity);
        banner.setHeight(defaultHeight);
        banner.setImages(images);
        banner.setTitle(this.nativeAdData.getTitle());
        banner.setText(nativeAdData.getDesc());
        banner.setTitleFontSize(titleFontSize);
        banner.setSubtitleFontSize(subtitleFontSize);
        banner.setTitleColor(titleColor);
        banner.setSubtitleColor(subtitleColor);
        // The close view is shown and given a click handler only when showClose is set; otherwise
        // its handler is cleared.
        banner.closeView.setVisibility(showClose ? View.VISIBLE : View.GONE);
        banner.closeView.setOnClickListener(showClose ? new CloseClickListener(banner, nativeAdData) : null);
        try {
            // A failure resolving or applying defaultBgImage is printed and rendering continues.
            int bigImageId = ResourceHelper.getInstance(activity).getDrawableId(defaultBgImage);
            banner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            banner.setBigImage(bigImageId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        clickableViews = new ArrayList<View>();
        clickableViews.add(banner);
        view.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registers the container with the SDK, with the banner as the only clickable view, before
        // the event listener is attached.
        nativeAdData.bindAdToView(activity, view, null, clickableViews);
        nativeAdData.setNativeAdEventListener(nativeEventListener);
        bannerView = view;
        nativeBanner = banner;
        try {
            // An unparseable color string is ignored, and the view keeps its current background.
            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
        } catch (Exception ignore) {
        }
        bannerContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
        // Re-arms refreshTask only for a positive refresh, so with 0 this ad stays until something
        // else reloads.
        handler.removeCallbacks(refreshTask);
        if (refresh > 0)
            handler.postDelayed(refreshTask, refresh * 1000);
        if (listener != null && activity != null)
            listener.onSuccess();
        if (autoShow) {
            setVisible(true);
        }
    }

    /**
     * Tear-down used by the constructors, removeBanner and the close button. It stops the native
     * timer, sets a BannerView's own refresh to 0 and empties the container; bannerView,
     * nativeBanner and unifiedAd keep their references.
     */
    private void destroyBanner() {
        if (handler != null)
            handler.removeCallbacks(refreshTask);
        if ((bannerView != null) && (bannerView instanceof BannerView))
            ((BannerView) bannerView).setRefresh(0);
        if (bannerContainer != null)
            bannerContainer.removeAllViews();
    }

    /**
     * Rejects a non-running activity or a null container. The listener first gets ADError -1, then
     * the checked Exception is rethrown through sneakyThrow, so this method needs no throws
     * clause.
     */
    private void checkPrecondition() {
        try {
            if (!AdCheckUtil.isActivityRunning(this.activity)) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception exception = new Exception("Activity is not running");
                AdLogger.error("ad", "adbanner.precondition", exception);
                throw exception;
            }
            if (bannerContainer == null) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
                }
                Exception exception = new Exception("广告位置容器不能为null");
                AdLogger.error("ad", "adbanner.precondition", exception);
                throw exception;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Starts a new load round and resets awaitingNative, so the next failure may fall back or be
     * reported. The BannerView path stops the old view's refresh and builds a new BannerView with
     * 30 s refresh and showClose. It adds the view at defaultHeight, applies the background and
     * calls loadAD. The native path only requests fresh data from unifiedAd.
     */
    @Override
    public final void loadAd() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        awaitingNative = true;
        if (!useNativeAd) {
            if (bannerView != null && bannerView instanceof BannerView) {
                ((BannerView) bannerView).setRefresh(0);
            }
            if (bannerContainer.getChildCount() > 0) {
                bannerContainer.removeAllViews();
            }

            String adId = getBannerPosId(activity);
            if (AdCheckUtil.isEmpty(adId)) {
                // An empty ID is replaced by this fixed value so a BannerView is still built and
                // requested.
                adId = "11111111";
            }
            BannerView bannerview = new BannerView(activity, ADSize.BANNER, ADShow.getInstance().getAppId(activity, 0, this.target, 1), adId);
            bannerview.setRefresh(30);
            bannerview.setShowClose(showClose);
            bannerview.setADListener(new BannerListener());
            if (bannerContainer != null)
                bannerContainer.removeAllViews();
            bannerView = bannerview;
            bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception ignore) {
            }
            if (isReport) {
                AdReporter.reportRequest(activity, 1, 0, adId);
            }

            ((BannerView) bannerView).loadAD();
        } else if (unifiedAd != null) {
            if (isReport)
                AdReporter.reportRequest(activity, 1, 10, getNativePosId(activity));
            unifiedAd.loadData(adCount);
        }
    }

    /**
     * Public tear-down; errors are logged instead of thrown.
     */
    @Override
    public final void removeBanner() {
        try {
            destroyBanner();
        } catch (Exception e) {
            AdLogger.error("ad", "remove banner", e);
        }
    }

    /**
     * Stores the color for later views as well; null or empty becomes fully transparent
     * "#00000000". If parsing fails, the current view keeps its background but the string stays
     * stored.
     */
    @Override
    public final void setBackgroupColor(String bgColor) {
        defaultBgColor = AdCheckUtil.isEmpty(bgColor) ? "#00000000" : bgColor;
        if (bannerView != null)
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception ignore) {
            }
    }

    /**
     * Clamps the interval: 0 turns refresh off, any other value under 30 (negatives included)
     * becomes 30, and values over 120 become 120; for example 10 gives 30, 90 stays 90 and 300
     * gives 120. A BannerView takes the value directly; a native view has refreshTask re-armed at
     * that interval.
     */
    @Override
    public final void setRefresh(int seconds) {
        refresh = seconds;
        if ((refresh < 30) && (refresh != 0))
            refresh = 30;
        if (refresh > 120)
            refresh = 120;
        if (bannerView != null) {
            if ((bannerView instanceof BannerView)) {
                ((BannerView) bannerView).setRefresh(refresh);
            } else {
                handler.removeCallbacks(refreshTask);
                if (refresh > 0)
                    handler.postDelayed(refreshTask, refresh * 1000);
            }
        }
    }

    /**
     * Updates the stored flag and the live view. For a native view only the close view's
     * visibility changes; exceptions are logged.
     */
    @Override
    public final void setShowClose(boolean show) {
        showClose = show;
        if (bannerView != null)
            try {
                if ((bannerView instanceof BannerView))
                    ((BannerView) bannerView).setShowClose(show);
                else
                    nativeBanner.closeView.setVisibility(show ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                AdLogger.error("ad", "banner setShowClose:", e);
            }
    }

    /**
     * Stored for banners rendered later and applied at once to the current native banner if there
     * is one; the title and font-size setters below follow the same pattern.
     */
    @Override
    public final void setSubtitleColor(String fontColor) {
        subtitleColor = fontColor;
        if (nativeBanner != null)
            nativeBanner.setSubtitleColor(fontColor);
    }

    @Override
    public final void setSubtitleFontSize(float fontSize) {
        subtitleFontSize = fontSize;
        if (nativeBanner != null)
            nativeBanner.setSubtitleFontSize(fontSize);
    }

    @Override
    public final void setTitleColor(String fontColor) {
        titleColor = fontColor;
        if (nativeBanner != null)
            nativeBanner.setTitleColor(fontColor);
    }

    @Override
    public final void setTitleFontSize(float fontSize) {
        titleFontSize = fontSize;
        if (nativeBanner != null)
            nativeBanner.setTitleFontSize(fontSize);
    }

    /**
     * Also stores the flag in autoShow, so later successful loads show the container only if it
     * was last made visible. Each visible call reports a show for whichever path is active.
     */
    @Override
    public final void setVisible(boolean visible) {
        autoShow = visible;
        if (isReport && visible) {
            if (useNativeAd)
                AdReporter.reportShow(activity, 1, 10, getNativePosId(activity));
            else
                AdReporter.reportShow(activity, 1, 0, getBannerPosId(activity));
        }
        if (bannerContainer != null)
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler lets a checked
        // throwable through; the method never returns normally.
        throw (T) thrown;
    }

    /**
     * Callbacks for the BannerView path; reports use slot type 0 and the banner position ID.
     */
    final class BannerListener extends AbstractBannerADListener {

        @Override
        public final void onADClicked() {
            super.onADClicked();
            if (isReport)
                AdReporter.reportClick(activity, 1, 0, getBannerPosId(activity));
        }

        @Override
        public final void onADCloseOverlay() {
            super.onADCloseOverlay();
        }

        @Override
        public final void onADClosed() {
            super.onADClosed();
            if (listener != null)
                listener.onClose();
        }

        @Override
        public final void onADExposure() {
            super.onADExposure();
        }

        @Override
        public final void onADLeftApplication() {
            super.onADLeftApplication();
        }

        @Override
        public final void onADOpenOverlay() {
            super.onADOpenOverlay();
        }

        /**
         * Success clears awaitingNative. The listener hears success, and the container is shown,
         * only when both listener and bannerView are set.
         */
        public final void onADReceiv() {
            awaitingNative = false;
            if (isReport)
                AdReporter.reportLoaded(activity, 1, 0, getBannerPosId(activity));
            if (listener != null && bannerView != null) {
                listener.onSuccess();
                if (autoShow) {
                    setVisible(true);
                }
            }
        }

        /**
         * Only the first failure after a loadAd reaches the listener; later failures are only
         * reported and logged.
         */
        public final void onNoAD(AdError adError) {
            if (listener != null && awaitingNative) {
                awaitingNative = false;
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            if (isReport) {
                AdReporter.reportError(activity, 1, 0, getBannerPosId(activity), adError.getErrorMsg());
            }
            AdLogger.error("ad", "adbanner.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }
    }

    /**
     * Close handler for the native banner: it notifies the listener, then tears the banner down
     * through destroyBanner.
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;

        private NativeUnifiedADData data;

        CloseClickListener(ViewGroup container, NativeUnifiedADData data) {
            this.container = container;
            this.data = data;
        }

        @Override
        public final void onClick(View view) {
            try {
                if (listener != null) {
                    listener.onClose();
                }
                destroyBanner();
            } catch (Exception e) {
                AdLogger.error("ad", "adnativecustombanner.closedClick", e);
                try {
                    // destroyBanner is retried once if the listener or the first teardown threw.
                    destroyBanner();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }
}
