/*
 * Handles NativeAD callbacks for one BannerAd3 by rendering an AdNativeBanner into its container,
 * scheduling a retry through its refreshTask, or switching it to the BannerView path. Before any
 * ad has loaded (bannerFallback true) most failures switch to BannerView; afterwards they schedule
 * retries instead. It works directly on the owner's package-visible fields, so it must serve the
 * NativeAD that the same owner created.
 */
package com.calvoria.ij.interstitial;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.ResourceHelper;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

final class NativeBannerListener3 implements NativeAD.NativeAdListener
{
    /**
     * The BannerAd3 whose fields and refresh loop these callbacks drive.
     */
    final BannerAd3 owner;
    
    NativeBannerListener3(final BannerAd3 owner) {
        this.owner = owner;
    }
    
    public void onADError(final NativeADDataRef nativeADDataRef, final AdError adError) {
        // Cancels any pending refresh first, so each branch below leaves at most one scheduled.
        owner.refreshHandler.removeCallbacks(this.owner.refreshTask);
        if (owner.isReport) {
            AdReporter.reportError(owner.activity, 1, 10, owner.getNativePosId(owner.activity), adError.getErrorMsg());
        }
        final int errorCode = adError.getErrorCode();
        // Any error code outside the five listed, or any error before the first success, switches
        // to BannerView. Only a listed code after a success leads to a timed retry.
        if ((errorCode != 5005 && errorCode != 5004 && errorCode != 5009 && errorCode != 3001 && errorCode != 3003)
                || owner.bannerFallback) {
            AdLogger.debug("ad", "\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3\uff0c\u53d6\u539f\u751fbanner");
            try {
                // fallbackToBanner may throw unchecked. The error is then passed to the listener
                // as this native error.
                owner.fallbackToBanner();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if (owner.listener != null && owner.activity != null) {
                    owner.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            }
            return;
        }
        int delay;
        // Retry delay in seconds: 5005 waits 1800, which is 30 minutes; 5009 waits 60; 5004, 3001
        // and 3003 wait 30.
        if (errorCode == 5005) {
            delay = 1800;
        }
        else if (errorCode == 5009) {
            delay = 60;
        }
        else {
            delay = 30;
        }
        owner.refreshHandler.postDelayed(owner.refreshTask, delay * 1000);
    }
    
    /**
     * Takes the first non-video ad from the batch and renders it. An empty or null batch is
     * retried in 30 seconds.
     */
    public void onADLoaded(final List<NativeADDataRef> adList) {
        if (adList != null && adList.size() != 0) {
            // pick the first ad that is not a video
            owner.nativeAdData = null;
            for (int i = 0; i < adList.size(); ++i) {
                if (adList.get(i).getAdPatternType() != AdPatternType.NATIVE_VIDEO) {
                    owner.nativeAdData = adList.get(i);
                    break;
                }
            }
            // Every ad was a video. Before any success the banner switches to BannerView;
            // afterwards it simply requests again.
            if (owner.nativeAdData == null) {
                try {
                    owner.refreshHandler.removeCallbacks(owner.refreshTask);
                    if (owner.bannerFallback) {
                        AdLogger.debug("ad", "\u83b7\u53d6\u5230\u539f\u751f\u81ea\u6e32\u67d3video\uff0c\u53d6\u539f\u751fbanner");
                        owner.fallbackToBanner();
                        return;
                    }
                    owner.nativeAd.loadAD(owner.adCount);
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            // After the first success, later native failures retry instead of falling back.
            owner.bannerFallback = false;
            if (owner.isReport) {
                AdReporter.reportLoaded(owner.activity, 1, 10, owner.getNativePosId(owner.activity));
            }
            if (owner.bannerContainer != null) {
                owner.bannerContainer.removeAllViews();
            }
            // Image choice: the icon if present; otherwise the image list when the single image
            // URL is empty; otherwise that URL.
            final ArrayList<String> images = new ArrayList<String>();
            if (!AdCheckUtil.isEmpty(owner.nativeAdData.getIconUrl())) {
                images.add(owner.nativeAdData.getIconUrl());
            }
            else if (AdCheckUtil.isEmpty(owner.nativeAdData.getImgUrl())) {
                images.addAll(owner.nativeAdData.getImgList());
            }
            else {
                images.add(owner.nativeAdData.getImgUrl());
            }
            // Style values set earlier through the owner's setters are applied to the new view
            // here.
            final AdNativeBanner adNativeBanner = new AdNativeBanner(owner.activity);
            adNativeBanner.setHeight(owner.defaultHeight);
            adNativeBanner.setImages(images);
            adNativeBanner.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
            adNativeBanner.setTitle(owner.nativeAdData.getTitle());
            adNativeBanner.setText(owner.nativeAdData.getDesc());
            adNativeBanner.setTitleFontSize(owner.titleFontSize);
            adNativeBanner.setSubtitleFontSize(owner.subtitleFontSize);
            adNativeBanner.setTitleColor(owner.titleColor);
            adNativeBanner.setSubtitleColor(owner.subtitleColor);
            adNativeBanner.closeView.setVisibility(owner.showClose ? View.VISIBLE : View.GONE);
            BannerAd3.CloseClickListener onClickListener;
            // A close handler is attached only when showClose is on. Otherwise the listener is
            // null.
            if (owner.showClose) {
                onClickListener = owner.new CloseClickListener(adNativeBanner, owner.nativeAdData);
            }
            else {
                onClickListener = null;
            }
            adNativeBanner.closeView.setOnClickListener(onClickListener);
            try {
                // Loads the background image resource named by defaultBgImage. A failed lookup is
                // printed and the view is kept.
                final int bigImageId = ResourceHelper.getInstance(owner.activity).getDrawableId(owner.defaultBgImage);
                adNativeBanner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                adNativeBanner.setBigImage(bigImageId);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Tells the ad data this view is being shown.
            owner.nativeAdData.onExposured(adNativeBanner);
            adNativeBanner.setOnClickListener(owner.new NativeClickListener(owner.nativeAdData));
            // From here on the owner's setters and refresh handler treat the banner as native.
            owner.bannerView = adNativeBanner;
            try {
                owner.bannerView.setBackgroundColor(Color.parseColor(owner.defaultBgColor));
            }
            catch (Exception ex) {}
            owner.bannerContainer.addView(adNativeBanner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, owner.defaultHeight));
            // Schedules the next reload after refresh seconds, for example 60 seconds as 60000 ms.
            // With refresh at 0 no reload is scheduled.
            owner.refreshHandler.removeCallbacks(owner.refreshTask);
            if (owner.refresh > 0) {
                owner.refreshHandler.postDelayed(owner.refreshTask, owner.refresh * 1000);
            }
            if (owner.listener != null && owner.activity != null) {
                owner.listener.onSuccess();
            }
            if (owner.autoShow) {
                owner.setVisible(true);
            }
            return;
        }
        try {
            // Empty or null batch: retry the same request in 30 seconds.
            owner.refreshHandler.removeCallbacks(owner.refreshTask);
            owner.refreshHandler.postDelayed(owner.refreshTask, 30000L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void onADStatusChanged(final NativeADDataRef nativeADDataRef) {
    }
    
    /**
     * Before the first success this switches to BannerView; afterwards it retries in 30 seconds.
     * The error is reported in both cases.
     */
    public void onNoAD(final AdError adError) {
        owner.refreshHandler.removeCallbacks(owner.refreshTask);
        AdLogger.debug("ad", "\u539f\u751f\u81ea\u6e32\u67d3onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
        try {
            if (owner.bannerFallback) {
                AdLogger.debug("ad", "\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3\uff0c\u53d6\u539f\u751fbanner");
                owner.fallbackToBanner();
            }
            else {
                owner.refreshHandler.postDelayed(owner.refreshTask, 30000L);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (owner.isReport) {
            AdReporter.reportError(owner.activity, 1, 10, owner.getNativePosId(owner.activity), adError.getErrorMsg());
        }
    }
}
