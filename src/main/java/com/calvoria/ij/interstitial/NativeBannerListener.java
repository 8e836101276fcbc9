/*
 * Handles NativeAD results for one BannerAd2 by writing straight into its fields. When ads load,
 * it takes the first non-video ad, builds an AdNativeBanner in the container and starts the
 * refresh timer. On errors it either retries later through refreshTask, or switches to the
 * UnifiedBannerView path via scheduleLoadAd while fallbackToBanner is still true. Before queuing a
 * retry, the error and load paths cancel any pending refreshTask.
 */
package com.calvoria.ij.interstitial;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.ResourceHelper;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

final class NativeBannerListener implements NativeAD.NativeAdListener {
	final BannerAd2 bannerAd;

	NativeBannerListener(BannerAd2 bannerAd) {
		this.bannerAd = bannerAd;
	}

	@Override
	public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

	}

	@Override
	public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
		// For the listed codes, once an ad has been received, a retry is queued: 5005 waits 1800
		// s, 5009 waits 60 s, and the rest wait 30 s, so 5004 posts refreshTask 30000 ms later.
		// Any other code, or any code before the first ad, switches to the banner path.
		bannerAd.refreshHandler.removeCallbacks(bannerAd.refreshTask);
		if (bannerAd.isReport) AdReporter.reportError(bannerAd.activity, 1, 10, bannerAd.fetchNativePosId(bannerAd.activity), adError.getErrorMsg());
		int errCode = adError.getErrorCode();
		if ((errCode == 5005 || errCode == 5004 || errCode == 5009 || errCode == 3001 || errCode == 3003) && !bannerAd.fallbackToBanner) {
			long delaySeconds = 30;
			if (errCode == 5005) delaySeconds = (60 * 30);
			else if (errCode == 5009) delaySeconds = 60;
			bannerAd.refreshHandler.postDelayed(bannerAd.refreshTask, delaySeconds * 1000);
		} else {
			AdLogger.warn("ad", "没有原生自渲染，取原生banner");
			try {
				bannerAd.scheduleLoadAd();
			} catch (Exception e) {
				e.printStackTrace();
				// scheduleLoadAd throws when preconditions fail, and the listener then gets the
				// native error instead.
				if (bannerAd.listener != null && bannerAd.activity != null) bannerAd.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
			}
		}
	}

	@Override
	public void onADLoaded(List<NativeADDataRef> adList) {
		// An empty result only queues a retry in 30 s, with no listener call and no fallback.
		if (adList == null || adList.size() == 0) {
			try {
				bannerAd.refreshHandler.removeCallbacks(bannerAd.refreshTask);
				bannerAd.refreshHandler.postDelayed(bannerAd.refreshTask, 30 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		/* 取第一个非video(类型2)的广告 */
		bannerAd.nativeAdData = null;
		for (int i = 0; i < adList.size(); i++) {
			if (adList.get(i).getAdPatternType() != 2) {
				bannerAd.nativeAdData = adList.get(i);
				break;
			}
		}

		// A list holding only video ads counts as a failure: before the first ad the banner path
		// is taken, otherwise a new request goes out at once.
		if (bannerAd.nativeAdData == null) {
			try {
				bannerAd.refreshHandler.removeCallbacks(bannerAd.refreshTask);
				if (bannerAd.fallbackToBanner) {
					AdLogger.warn("ad", "获取到原生自渲染video，取原生banner");
					bannerAd.scheduleLoadAd();
				} else bannerAd.nativeAd.loadAD(bannerAd.nativeLoadCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// From here on, native failures retry on the timer instead of switching to the banner
		// path.
		bannerAd.fallbackToBanner = false;

		if (bannerAd.isReport) AdReporter.reportLoaded(bannerAd.activity, 1, 10, bannerAd.fetchNativePosId(bannerAd.activity));
		if (bannerAd.bannerContainer != null) bannerAd.bannerContainer.removeAllViews();

		List<String>      images = new ArrayList<String>();
		// Image choice: the icon URL if present, else the single image URL, else the whole image
		// list; with no icon and no image URL, getImgList() is used.
		if (!AdCheckUtil.isEmpty(bannerAd.nativeAdData.getIconUrl())) images.add(bannerAd.nativeAdData.getIconUrl());
		else if (AdCheckUtil.isEmpty(bannerAd.nativeAdData.getImgUrl())) images.addAll(bannerAd.nativeAdData.getImgList());
		else images.add(bannerAd.nativeAdData.getImgUrl());

		AdNativeBanner    banner = new AdNativeBanner(bannerAd.activity);
		banner.setHeight(bannerAd.defaultHeight);
		banner.setImages(images);
		banner.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
		banner.setTitle(bannerAd.nativeAdData.getTitle());
		banner.setText(bannerAd.nativeAdData.getDesc());

		banner.setTitleFontSize(bannerAd.titleFontSize);
		banner.setSubtitleFontSize(bannerAd.subtitleFontSize);
		banner.setTitleColor(bannerAd.titleColor);
		banner.setSubtitleColor(bannerAd.subtitleColor);
		// Close button visibility and handler follow showClose at build time; setShowClose later
		// changes only the visibility.
		banner.closeView.setVisibility(bannerAd.showClose ? View.VISIBLE : View.GONE);
		banner.closeView.setOnClickListener(bannerAd.showClose ? bannerAd.new CloseClickListener(banner, bannerAd.nativeAdData) : null);

		try {
			// The background drawable is looked up by the name in defaultBgImage; if that fails,
			// the banner is shown without it.
			int bgId = ResourceHelper.getInstance(bannerAd.activity).getDrawableId(bannerAd.defaultBgImage);
			banner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			banner.setBigImage(bgId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		bannerAd.nativeAdData.onExposured(banner);
		banner.setOnClickListener(bannerAd.new NativeClickListener(bannerAd.nativeAdData));
		bannerAd.bannerView = banner;
		try {
			bannerAd.bannerView.setBackgroundColor(Color.parseColor(bannerAd.defaultBgColor));
		} catch (Exception e) {
		}

		bannerAd.bannerContainer.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerAd.defaultHeight));
		// The refresh loop restarts from this load, and a refresh of 0 leaves it stopped.
		bannerAd.refreshHandler.removeCallbacks(bannerAd.refreshTask);
		if (bannerAd.refresh > 0) bannerAd.refreshHandler.postDelayed(bannerAd.refreshTask, bannerAd.refresh * 1000);
		if (bannerAd.listener != null && bannerAd.activity != null) {
			bannerAd.listener.onSuccess();
		}
		if (bannerAd.autoShow) bannerAd.setVisible(true);
	}

	@Override
	public void onNoAD(AdError adError) {
		// Same fallback rule as the video-only case, but the retry comes after 30 s rather than at
		// once; the error is reported last, even after a fallback.
		bannerAd.refreshHandler.removeCallbacks(bannerAd.refreshTask);
		AdLogger.warn("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
		try {
			if (bannerAd.fallbackToBanner) {
				AdLogger.warn("ad", "没有原生自渲染，取原生banner");
				bannerAd.scheduleLoadAd();
			} else bannerAd.refreshHandler.postDelayed(bannerAd.refreshTask, 30 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bannerAd.isReport) AdReporter.reportError(bannerAd.activity, 1, 10, bannerAd.fetchNativePosId(bannerAd.activity), adError.getErrorMsg());
	}
}
