/*
 * Receives native load results for a BannerController and writes them back into that controller's
 * package-private fields. A non-video ad is rendered on the controller's handler into a
 * NativeAdContainer, after which the listener is notified and refreshTask re-armed. While
 * awaitingNative is set, failures fall back to the BannerView path through loadBannerFallback.
 * After a success they only retry: at once for a batch with no usable ad, after 30 s for an empty
 * batch or no ad.
 */
package com.calvoria.ij.interstitial;

import android.graphics.Color;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.ResourceHelper;
import com.calvoria.ij.h.ADError;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;
import com.calvoria.ij.v.view.AdNativeBanner;

import java.util.ArrayList;
import java.util.List;

final class NativeLoadListener implements NativeADUnifiedListener {
    /**
     * Controller whose fields this listener reads and replaces, shared with its handler and other
     * callbacks.
     */
    final BannerController controller;

    NativeLoadListener(final BannerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onADLoaded(final List<NativeUnifiedADData> data) {
        // Video ads are skipped; the first other ad is stored in nativeAdData, and any earlier
        // value stays when none qualifies.
        if (data != null && data.size() != 0) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getAdPatternType() != AdPatternType.NATIVE_VIDEO) {
                    controller.nativeAdData = data.get(i);
                    break;
                }
            }
            // No usable ad: the first round falls back to BannerView, later rounds request another
            // batch right away with no delay.
            if (controller.nativeAdData == null) {
                try {
                    controller.handler.removeCallbacks(controller.refreshTask);
                    if (controller.awaitingNative) {
                        AdLogger.warn("ad", "获取到原生自渲染video，取原生banner");
                        controller.loadBannerFallback();
                    } else {
                        controller.unifiedAd.loadData(controller.adCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A success ends the first round, so later failures retry instead of falling back.
                controller.awaitingNative = false;
                if (controller.isReport) {
                    AdReporter.reportLoaded(controller.activity, 1, 10, controller.getNativePosId(controller.activity));
                }
                // View building is posted to the controller's handler so it runs on that handler's
                // looper thread, not on whatever thread the SDK used for this callback.
                controller.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        String url;
                        List<String> images;
                        NativeAdContainer view;
                        AdNativeBanner banner;
                        List<View> clickableViews;
                        if (controller.bannerContainer != null)
                            controller.bannerContainer.removeAllViews();
                        images = new ArrayList<>();
                        // Same image choice as the controller's showNativeAd: the icon, else the
                        // image list when the single image URL is empty, else that URL.
                        if (!AdCheckUtil.isEmpty(controller.nativeAdData.getIconUrl())) {
                            url = controller.nativeAdData.getIconUrl();
                            images.add(url);
                        } else if (AdCheckUtil.isEmpty(controller.nativeAdData.getImgUrl())) {
                            images.addAll(controller.nativeAdData.getImgList());
                        } else {
                            url = controller.nativeAdData.getImgUrl();
                            images.add(url);
                        }
                        view = new NativeAdContainer(controller.activity);
                        banner = new AdNativeBanner(controller.activity);
                        banner.setHeight(controller.defaultHeight);
                        banner.setImages(images);
                        banner.setTitle(controller.nativeAdData.getTitle());
                        banner.setText(controller.nativeAdData.getDesc());
                        banner.setTitleFontSize(controller.titleFontSize);
                        banner.setSubtitleFontSize(controller.subtitleFontSize);
                        banner.setTitleColor(controller.titleColor);
                        banner.setSubtitleColor(controller.subtitleColor);
                        banner.closeView.setVisibility(controller.showClose ? View.VISIBLE : View.GONE);
                        // CloseClickListener is an inner class of the controller, so it is created
                        // through controller.new and its onClick reaches that controller's
                        // listener and destroyBanner.
                        banner.closeView.setOnClickListener(controller.showClose ? controller.new CloseClickListener(banner, controller.nativeAdData) : null);
                        try {
                            int bigImageId = ResourceHelper.getInstance(controller.activity).getDrawableId(controller.defaultBgImage);
                            banner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            banner.setBigImage(bigImageId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        clickableViews = new ArrayList<>();
                        clickableViews.add(banner);
                        view.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        controller.nativeAdData.bindAdToView(controller.activity, view, null, clickableViews);
                        controller.nativeAdData.setNativeAdEventListener(controller.nativeEventListener);
                        controller.bannerView = view;
                        controller.nativeBanner = banner;
                        try {
                            controller.bannerView.setBackgroundColor(Color.parseColor(controller.defaultBgColor));
                        } catch (Exception ignore) {
                        }
                        controller.bannerContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, controller.defaultHeight));
                        // The refresh timer restarts, counted from this render, only when the
                        // interval is positive.
                        controller.handler.removeCallbacks(controller.refreshTask);
                        if (controller.refresh > 0)
                            controller.handler.postDelayed(controller.refreshTask, 1000 * controller.refresh);
                        if (controller.listener != null && controller.activity != null) {
                            controller.listener.onSuccess();
                        }
                        if (controller.autoShow) {
                            controller.setVisible(true);
                        }
                    }
                });
            }
        } else {
            // A null or empty batch retries refreshTask after 30 s instead of falling back, even
            // on the first round.
            try {
                controller.handler.removeCallbacks(controller.refreshTask);
                controller.handler.postDelayed(controller.refreshTask, 30000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops any pending refresh, logs and reports the error, then falls back on the first round or
     * retries after 30 s. The error reaches the listener only when that step throws, for example
     * from checkPrecondition.
     */
    @Override
    public final void onNoAD(AdError adError) {
        controller.handler.removeCallbacks(controller.refreshTask);
        AdLogger.warn("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
        if (controller.isReport)
            AdReporter.reportError(controller.activity, 1, 10, controller.getNativePosId(controller.activity), adError.getErrorMsg());
        try {
            if (controller.awaitingNative) {
                AdLogger.warn("ad", "没有原生自渲染，取原生banner");
                controller.loadBannerFallback();
                return;
            }
            controller.handler.postDelayed(controller.refreshTask, 30000L);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if ((controller.listener != null) && (controller.activity != null)) {
                controller.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        }
    }
}
