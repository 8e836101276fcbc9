/*
 * Loads native media ads through the Tencent ad SDK loader, builds one card view per returned ad
 * inside a host container, and keeps each card's playback, volume, exposure, click and close
 * handling in step with its ad. Either constructor stores the settings, may create its own
 * centered container over the activity's content, and then calls setupAd, which builds the loader
 * and posts the first load. The SDK calls back into the inner listener: onADLoaded feeds showAds,
 * which replaces the previous ads and cards, and onADVideoLoaded rebinds the matching card. The
 * ads list and the adViews map share positions, so a present adViews key i is the card for
 * ads.get(i), and the close handler shifts keys to keep that true.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMedia;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.calvoria.ij.v.view.AdNativeView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public final class NativeMediaAdManager extends ANativeMedia {

    private String posIdKey = "NativeVideoPosID";
    /**
     * SDK loader built in setupAd; loadAd does nothing until it exists, and several callbacks
     * notify the listener only while it is non-null.
     */
    private NativeMediaAD nativeMediaAd;
    /**
     * Card views keyed by the position of their ad in ads; an ad whose pattern type gets no card
     * has no entry, so lookups must allow for gaps.
     */
    private Map<Integer, AdNativeView> adViews = new HashMap<>();
    /**
     * Ads currently shown, in the order their cards were added; clearAds destroys and empties them
     * before each new result.
     */
    private List<NativeMediaADData> ads = new ArrayList<>();

    /**
     * Cached position id; while it is empty, getPosID repeats the lookup on every call.
     */
    private String posId = "";

    private NativeMediaAdManager() {
    }

    @Deprecated
    public NativeMediaAdManager(Activity activity, int marginLeftAndRightInDP, int topPaddingInDP, boolean autoShow, boolean canClosed, boolean useDefaultController, int loadCount, ADNativeMediaListener listener) {
        try {
            // Any exception from this cleanup is only printed, so construction continues.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.canClosed = canClosed;
        this.activity = activity;
        this.autoShow = autoShow;
        this.useDefaultController = useDefaultController;
        // Non-positive counts are raised to 1, e.g. 0 or -3 becomes 1, and this stored value is
        // what the delayed first load requests.
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;

        // Only with an activity does this constructor create its own container; with a null
        // activity, checkPreconditions in setupAd throws before the container is used.
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are converted from dp to pixels for this activity, and the horizontal value
            // is applied only as the left margin.
            params.topMargin = DensityUtils.dp2px(activity, topPaddingInDP);
            params.leftMargin = DensityUtils.dp2px(activity, marginLeftAndRightInDP);
            params.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
            container = new FrameLayout(activity);
            // The new container is layered over the activity's content, which is why isWindow is
            // set: showAds then wraps several cards in its own ScrollView, and destroy detaches
            // the container from its parent.
            this.activity.addContentView(container, params);
            isWindow = true;
        }
        setupAd(container);
    }

    /**
     * Uses a caller-supplied container and does not set isWindow, so destroy only empties that
     * container instead of detaching it.
     */
    public NativeMediaAdManager(Activity activity, ViewGroup container, boolean autoShow, boolean canClosed, boolean useDefaultController, int loadCount, ADNativeMediaListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.canClosed = canClosed;
        this.activity = activity;
        this.autoShow = autoShow;
        this.useDefaultController = useDefaultController;
        this.container = container;
        this.loadCount = loadCount <= 0 ? 1 : loadCount;
        this.listener = listener;
        setupAd(container);
    }

    /**
     * Resolves the position id through ADShow and caches it; an empty result is logged and
     * returned, and the next call looks it up again.
     */
    private String getPosID(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                AdLogger.error("ad", "原生视频广告（自渲染）ID空", new Exception("1->" + 5 + "-> null"));
            }
        }
        return posId;
    }

    /**
     * Destroys every held ad and empties both ads and adViews; a failure partway is logged and can
     * leave entries behind. Synchronized so it cannot interleave with showAds.
     */
    private synchronized void clearAds() {
        if (ads != null) {
            try {
                for (NativeMediaADData item : ads) {
                    if (item != null) {
                        item.destroy();
                    }
                }
                ads.clear();
                adViews.clear();
            } catch (Exception e) {
                AdLogger.error("ad", "destroy", e);
            }

        }
    }

    /**
     * Builds the SDK loader and defers the first load by 100 ms through the container's message
     * queue.
     */
    private void setupAd(final ViewGroup container) {
        // Throws out of the constructor when activity or container is null; an empty position id
        // is only reported, and the loader is still built with it.
        checkPreconditions();
        String pid = getPosID(activity);
        nativeMediaAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 5, "GroupIndex", 1), pid, new NativeMediaAdListener());
        nativeMediaAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // With autoShow off, the container is hidden now, but showAds makes it visible again once
        // ads arrive.
        if (!autoShow) {
            setVisible(false);
        }
        // Posting to the container defers the first load until after the constructor returns and
        // runs it on the UI thread.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100);
    }

    /**
     * Lombok's SneakyThrows lets the checked Exception below leave this method without a throws
     * clause.
     */
    @SneakyThrows
    private void checkPreconditions() {
        // Each failure is reported to the listener, then logged, then thrown; activity is checked
        // first, so when both are missing the caller hears only about the activity.
        if (activity == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity不能为null"));
            }
            Exception exception = new Exception("Activity不能为null");
            AdLogger.error("ad","adnativeexpress.precondition",exception);
            throw exception;
        }
        if (container == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception exception = new Exception("广告容器不能为null");
            AdLogger.error("ad","adnativeexpress.precondition",exception);
            throw exception;
        }
        // An empty id does not throw, so setup and showAds carry on after the error callback.
        String pid = getPosID(activity);
        if (pid == null || pid.length() == 0) {
            AdLogger.info("ad", "不支持的广告类型");
            if (listener != null) {
                listener.onError(new ADError(-1, "不支持的广告类型"));
            }
        }
    }

    /**
     * Receives the SDK callbacks for the loader made in setupAd and routes them into this
     * manager's display code and listener.
     */
    final class NativeMediaAdListener implements NativeMediaAD.NativeMediaADListener {
        @Override
        public void onADLoaded(List<NativeMediaADData> ads) {
            showAds(ads);
        }

        @Override
        public void onADStatusChanged(NativeMediaADData ad) {
            // Logs a status message for every change except when the ad is an app whose status
            // equals 4.
            if (!ad.isAPP() || ad.getAPPStatus() != 4) {
                AdLogger.error("ad", AdCheckUtil.getStatusMessage(ad));
            }
        }

        @Override
        public void onADError(NativeMediaADData ad, AdError error) {
            // The listener hears about the error only while the loader exists; a null error
            // becomes code -1 with a fixed message, and the error is logged in both cases.
            if (listener != null && nativeMediaAd != null) {
                listener.onError(error == null ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            AdLogger.error("ad", "adnativemedia.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADExposure(NativeMediaADData ad) {
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData ad) {
            AdLogger.info("ad", "视频素材加载完成");
            // Video material finishes loading after showAds has built the cards, so the matching
            // card is bound here.
            notifyVideoLoaded(ad);
        }

        @Override
        public void onADClicked(NativeMediaADData ad) {
            AdLogger.info("ad", "广告点击");
        }

        @Override
        public void onNoAD(AdError error) {
            // A failed load reaches the listener with the SDK's own code and message and is then
            // logged.
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            AdLogger.error("ad", "adnativemedia.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }
    }

    /**
     * Finds the card through the ad's position in ads, e.g. a video at position 2 is bound through
     * adViews key 2 with the current volume flag and controller setting; an ad that is not listed
     * or has no card is skipped.
     */
    private void notifyVideoLoaded(NativeMediaADData data) {
        if (ads != null && adViews != null) {
            int index = ads.indexOf(data);
            if (index != -1) {
                if (adViews.get(index) != null) {
                    adViews.get(index).bind(data, isVolumeOn, useDefaultController);
                }
            }
        }
    }

    /**
     * Runs for each load result. It first destroys the previous ads and rebuilds the container's
     * content from scratch, so a second load replaces the cards rather than adding to them.
     */
    private synchronized void showAds(final List<NativeMediaADData> result) {
        clearAds();
        try {
            // A precondition failure here is caught below and only logged, so no cards are built
            // and the listener receives only the error from checkPreconditions.
            checkPreconditions();
            if (container != null){
                // A successful load always shows the container, even if autoShow had hidden it.
                if (container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                }
            }

            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            adViews.clear();
            // When ads is null the SDK's list is adopted as is; otherwise its contents are copied
            // into the existing list.
            if (ads == null) {
                ads = result;
            } else {
                ads.clear();
                ads.addAll(result);
            }

            if (container != null) {
                LinearLayout innerContainer = null;
                // Only results with more than one ad get a vertical inner layout; a single card
                // goes straight into the container.
                if (ads.size() > 1) {
                    // 多个广告时纵向排列
                    innerContainer = new LinearLayout(activity);
                    innerContainer.setOrientation(LinearLayout.VERTICAL);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // With its own overlay container, the cards get a new ScrollView, and the
                    // scroll hook is searched from the inner layout so that it finds this
                    // ScrollView. With a caller's container, the search starts at that container
                    // and may find nothing.
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(innerContainer, params);
                        registerScrollListener(innerContainer);
                    } else {
                        registerScrollListener(container);
                        container.addView(innerContainer, params);
                    }
                }

                for (int index = 0, size = ads.size(); index < size; index++) {
                    NativeMediaADData item = ads.get(index);
                    ViewGroup card = null;
                    // Pattern type 3 gets the three-image card with title, text and image list;
                    // the close button is shown and wired only when canClosed is set.
                    if (item.getAdPatternType() == 3) {
                        card = new AdNative3Image(activity);
                        ((AdNative3Image) card).setText(item.getDesc());
                        ((AdNative3Image) card).setTitle(item.getTitle());
                        ((AdNative3Image) card).setImages(item.getImgList());
                        ((AdNative3Image) card).closeButton.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        ((AdNative3Image) card).closeButton.setOnClickListener(canClosed ? new CloseClickListener(card, item) : null);
                    } else if (item.getAdPatternType() == 1 || item.getAdPatternType() == 2) {
                        // Types 1 and 2 share one card that hides the icon view, shows the big
                        // image from getImgUrl and uses the icon URL as its logo.
                        card = new AdNative2Image2Text(activity);
                        ((AdNative2Image2Text) card).setTitle(item.getTitle());
                        ((AdNative2Image2Text) card).setText(item.getDesc());
                        ((AdNative2Image2Text) card).setMediaImage(item.getImgUrl());
                        ((AdNative2Image2Text) card).setLogoImage(item.getIconUrl());
                        ((AdNative2Image2Text) card).iconView.setVisibility(View.GONE);
                        ((AdNative2Image2Text) card).bigImageView.setVisibility(View.VISIBLE);
                        ((AdNative2Image2Text) card).closeButton.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        ((AdNative2Image2Text) card).closeButton.setOnClickListener(canClosed ? new CloseClickListener(card, item) : null);
                    } else if (item.getAdPatternType() == 4) {
                        // Type 4 gets the card with logo, title and text. Any other type gets no
                        // card and no adViews entry, though a video ad is still preloaded below.
                        card = new AdNative1Image2Text(activity);
                        ((AdNative1Image2Text) card).setLogoImage(item.getIconUrl());
                        ((AdNative1Image2Text) card).setTitle(item.getTitle());
                        ((AdNative1Image2Text) card).setText(item.getDesc());
                        ((AdNative1Image2Text) card).closeButton.setVisibility(canClosed ? View.VISIBLE : View.GONE);
                        ((AdNative1Image2Text) card).closeButton.setOnClickListener(canClosed ? new CloseClickListener(card, item) : null);
                    }
                    if (card != null) {
                        // The key is the ad's position in ads, which notifyVideoLoaded and the
                        // close handler rely on.
                        adViews.put(index, (AdNativeView) card);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (innerContainer == null) {
                            container.addView(card, params);
                        } else {
                            innerContainer.addView(card, params);
                        }
                        // Exposure is reported with the card once it is attached, and a click
                        // anywhere on the card is forwarded to its ad.
                        item.onExposured(card);
                        card.setOnClickListener(new ItemClickListener(item));
                    }

                    // Video ads start preloading here; onADVideoLoaded later binds the loaded
                    // video into its card.
                    if (item.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                        item.preLoadVideo();
                    }
                }

                // Success is reported once, after every card is built, and only while the loader
                // exists.
                if (listener != null && nativeMediaAd != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null && nativeMediaAd != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any exception while building, including a precondition failure, ends up here; cards
            // already added stay in the container.
            AdLogger.error("ad", "addAd", e);
        }
    }

    @Override
    public final void loadAd(int loadCount) {
        if (nativeMediaAd != null) {
            nativeMediaAd.loadAD(loadCount > 0 ? loadCount : 1);
        }
    }

    @Override
    public final void onStop() {
        // Pauses every card in adViews; onResume resumes the same set.
        if (!adViews.isEmpty()) {
            for (AdNativeView view : adViews.values()) {
                view.pause();
            }
        }
    }

    @Override
    public final void onResume() {
        if (!adViews.isEmpty()) {
            for (AdNativeView view : adViews.values()) {
                view.resume();
            }
        }
    }

    @Override
    public final void destroy() {
        // Ads are destroyed before the views are removed. The container is detached from its
        // parent only when this manager created it; a caller's container is just emptied.
        clearAds();

        try {
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    ViewGroup viewGroup = (ViewGroup) container
                            .getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            AdLogger.error("ad", "destory", e);
        }

    }


    @Override
    public final void setVisible(boolean visible) {
        if (container != null) {
            // GONE rather than INVISIBLE, so the hidden container gives up its layout space.
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void setVolumeOn(boolean volumeOn) {
        // The flag is stored first so that cards bound later pick it up; only video ads that are
        // playing right now are changed directly.
        isVolumeOn = volumeOn;
        if (ads != null) {
            for (NativeMediaADData ad : ads) {
                if (ad != null && ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO && ad.isPlaying()) {
                    ad.setVolumeOn(isVolumeOn);
                }
            }
        }
    }

    /**
     * Handles a card's close button: reports the ad's position and card to the listener, destroys
     * the ad and removes its card while keeping ads and adViews aligned.
     */
    final class CloseClickListener implements View.OnClickListener {
        private NativeMediaADData ad;
        private ViewGroup card;

        private CloseClickListener(ViewGroup card, NativeMediaADData ad) {
            this.card = card;
            this.ad = ad;
        }

        @Override
        public final void onClick(View v) {
            try {
                if (card != null && ads != null && ad != null) {
                    // The index is taken before removal, so onClose receives the position the ad
                    // had while still listed.
                    int index = ads.indexOf(ad);
                    if (listener != null){
                        listener.onClose(index,card);
                    }
                    // Removing ad from ads shifts later indexes, and the adViews keys move with them.
                    if (ads.remove(ad)) {
                        ad.destroy();
                        adViews.remove(index);
                        // Example: ads A, B, C with cards at keys 0, 1, 2. Closing B removes key 1
                        // and leaves ads as A, C, so i runs from 2 to 2 and moves key 2 to key 1,
                        // giving keys 0 and 1 for A and C.
                        for (int i = index + 1; i <= ads.size(); i++) {
                            if (adViews.containsKey(i)) {
                                adViews.put(i - 1, adViews.remove(i));
                            }
                        }
                        // Closing the last ad tears everything down through destroy; otherwise
                        // only this card leaves its parent.
                        if (ads.size() == 0) {
                            destroy();
                        } else {
                            ViewGroup adContainer = (ViewGroup) card.getParent();
                            if (adContainer.getChildCount() > 0) {
                                adContainer.removeView(card);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AdLogger.error("ad", "adnativecustom.closedClick", e);
                // If anything fails during close, it falls back to destroy, which clears all ads
                // and views.
                try {
                    destroy();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards a click on the card to the SDK ad, passing the clicked view.
     */
    final class ItemClickListener implements View.OnClickListener {
        private NativeMediaADData ad;

        private ItemClickListener(NativeMediaADData ad) {
            this.ad = ad;
        }

        @Override
        public final void onClick(View v) {
            if (ad != null) {
                ad.onClicked(v);
            }
        }
    }

    /**
     * Walks up from the given view to the nearest ScrollView ancestor and hooks scroll changes
     * there; if none exists, nothing is registered.
     */
    private void registerScrollListener(final ViewGroup parent) {
        ViewGroup view = parent;
        while (view != null && view.getParent() instanceof ViewGroup) {
            if ((view.getParent()) instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) view.getParent();
                // The hook is attached to the ScrollView's ViewTreeObserver, so it fires for
                // scrolls anywhere in that view tree.
                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollExposureListener(scrollView));
                return;
            }
            view = (ViewGroup) view.getParent();
        }
    }


    /**
     * On each scroll, passes every video ad's current position in ads together with the ScrollView
     * to the SDK, e.g. a video at position 1 gets onScroll(1, scrollView). Exceptions are only
     * printed.
     */
    final class ScrollExposureListener implements ViewTreeObserver.OnScrollChangedListener {
        private ScrollView scrollView;

        private ScrollExposureListener(ScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public final void onScrollChanged() {
            if (ads != null) {
                try {
                    for (int index = 0; index < ads.size(); index++) {
                        NativeMediaADData item = ads.get(index);
                        if (item != null && item.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                            item.onScroll(index, scrollView);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

}
