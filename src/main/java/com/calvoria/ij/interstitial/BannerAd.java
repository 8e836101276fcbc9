/*
 * Shows a banner ad in an activity, trying a self-rendered native ad first and falling back to the
 * SDK's unified banner view. Each constructor picks or creates the container, sets a 50 dp default
 * height, and calls initNativeAd. That method loads one native ad if a native position id is
 * configured, and otherwise goes straight to scheduleBannerLoad. A loaded native ad is drawn by
 * displayNativeAd, while a native miss with fallbackPending set switches to the unified banner
 * through scheduleBannerLoad and loadAd. The shared fields nativeLoading and fallbackPending
 * decide which path loadAd, setVisible and the error handlers take, and native ads refresh through
 * refreshTask and TimerHandler only while the app process is foreground or visible.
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
import android.view.Gravity;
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
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner广告展示 使用ABanner封装
 */
public final class BannerAd extends ABanner
{

	/**
	 * Cached banner position id; empty means not yet resolved, so resolvePosId queries ADShow
	 * again on each call until it gets a non-empty value.
	 */
	private String bannerPosId ="";
	/**
	 * Same caching rule for the native position id read by resolveNativePosId.
	 */
	private String nativePosId = "";
	
	/**
	 * Private, so an instance always goes through a constructor that sets the activity, container
	 * and listener.
	 */
	private BannerAd() {}

	/**
	 * Places the banner in a new FrameLayout: full width, 50 dp high, pinned to the top or bottom,
	 * with offset as the matching margin. Any position other than TOP is treated as bottom. With a
	 * null activity no container is created here.
	 */
	public BannerAd(Activity context, BannerPosition pos, int offset, boolean autoShow, String target, ADListener listener) throws Exception
	{
		try {
			this.destroyBanner();
		} catch (Exception e) {
			AdLogger.error("ad", "initBanner.destory", e);
		}
		this.activity = context;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		this.defaultHeight = DensityUtils.dp2px(context, 50.0F);
		
		if (this.activity != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.defaultHeight);
			
			if (pos == BannerPosition.TOP) {
				params.topMargin = offset;
				params.gravity = Gravity.CENTER_HORIZONTAL| Gravity.TOP;
			} else {
				params.bottomMargin = offset;
				params.gravity = Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM;
			}
			
			this.bannerContainer = new FrameLayout(context);
			// addContentView adds the container to the activity's content root beside the existing
			// layout, so the banner overlays the page; isWindow marks that this instance created
			// its own container.
			this.activity.addContentView(this.bannerContainer, params);
			this.isWindow = true;
		}
		this.initNativeAd();
	}

	/**
	 * Uses an existing view, looked up by resId, as the container. Its layout height replaces the
	 * 50 dp default only when positive: MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep 50 dp, while
	 * a fixed 180 px height gives 180. A missing view leaves bannerContainer null, which
	 * checkPreconditions later rejects.
	 */
	public BannerAd(Activity context, int resId, boolean autoShow, String target, ADListener listener) throws Exception
	{
		try {
			this.destroyBanner();
		} catch (Exception e) {
			AdLogger.error("ad", "initBanner.destory", e);
		}
		
		this.activity = context;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		
		this.defaultHeight = DensityUtils.dp2px(context, 50.0F);
		
		if (this.activity != null) {
			try {
				this.bannerContainer = this.activity.findViewById(resId);
				if (this.bannerContainer != null) {
					int height = this.bannerContainer.getLayoutParams().height;
					if (height > 0) {
						this.defaultHeight = height;
					}
				}
			} catch (Exception e) {
				// The catch clears the container and rethrows a generic failure, so a partly
				// resolved container is never used.
				AdLogger.error("ad", "initBanner", e);
				this.bannerContainer = null;
				throw new Exception("初始化失败,广告容器未找到");
			}
		}
		initNativeAd();
	}

	/**
	 * Same as the resId constructor but takes the container directly; a null container is accepted
	 * here and rejected later by checkPreconditions.
	 */
	public BannerAd(Activity context, ViewGroup container, boolean autoShow, String target, ADListener listener) throws Exception
	{
		try {
			this.destroyBanner();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		this.activity = context;
		this.autoShow = autoShow;
		this.bannerContainer = container;
		this.target = target;
		this.listener = listener;
		
		this.defaultHeight = DensityUtils.dp2px(context, 50.0F);
		if (this.bannerContainer != null) {
			int height = this.bannerContainer.getLayoutParams().height;
			if (height > 0) {
				this.defaultHeight = height;
			}
		}
		this.initNativeAd();
	}

	/**
	 * Receives callbacks for the unified banners created in loadAd.
	 */
	final class BannerAdListener implements UnifiedBannerADListener
	{

		@Override
		public void onADReceive()
		{
			// A received ad ends the fallback window, so later onNoAD calls from the SDK's own
			// refresh no longer reach the listener.
			BannerAd.this.fallbackPending = false;
			if (BannerAd.this.isReport) {
				AdReporter.reportLoaded(BannerAd.this.activity, 1, 0, BannerAd.this.resolvePosId(BannerAd.this.activity));
			}
			// onSuccess and the automatic show both depend on a listener being set.
			if ((BannerAd.this.listener != null) && (BannerAd.this.bannerView != null)) {
				BannerAd.this.listener.onSuccess();
				if (BannerAd.this.autoShow) {
					BannerAd.this.setVisible(true);
				}
			}
		}

		@Override
		public void onNoAD(AdError error)
		{
			// Only the first failure after loadAd is forwarded; later failures are just reported
			// and logged.
			if ((BannerAd.this.listener != null) && (BannerAd.this.fallbackPending)) {
				BannerAd.this.fallbackPending = false;
				BannerAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
			}
			if (BannerAd.this.isReport) {
				AdReporter.reportError(BannerAd.this.activity, 1, 0, BannerAd.this.resolvePosId(BannerAd.this.activity), error.getErrorMsg());
			}
			AdLogger.error("ad", "adbanner.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
		}

		@Override
		public void onADOpenOverlay()
		{
		}

		@Override
		public void onADExposure()
		{
		}

		@Override
		public void onADClosed()
		{
			if (BannerAd.this.listener != null) {
				BannerAd.this.listener.onClose();
			}
		}

		@Override
		public void onADClicked()
		{
			if (BannerAd.this.isReport) {
				AdReporter.reportClick(BannerAd.this.activity, 1, 0, BannerAd.this.resolvePosId(BannerAd.this.activity));
			}
		}

		@Override
		public void onADLeftApplication()
		{
		}

		@Override
		public void onADCloseOverlay()
		{
		}
	}


	/**
	 * Resolves the type 0 position id once and caches it. When an id is found, the close flag is
	 * read from the type 10 slot: showClose becomes true only when closeFlag is 1, and a missing
	 * slot leaves it unchanged.
	 */
	private String resolvePosId(Context context)
	{
		if (TextUtils.isEmpty(this.bannerPosId)) {
			this.bannerPosId = ADShow.getInstance().getPOSID(context, 0, this.target, 1);
			if (TextUtils.isEmpty(this.bannerPosId)) {
				AdLogger.error("ad", "\u5E7F\u544A\u6761ID\u7A7A", new Exception("1->0-> null"));
			}else {
				AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, this.target, 1);
				if(slot != null) {
                    this.showClose = slot.closeFlag == 1;
				}
			}
		}
		return this.bannerPosId;
	}

	/**
	 * Native ad loader; it stays null when no native position id is configured, which also keeps
	 * refreshTask from reloading.
	 */
	NativeUnifiedAD nativeAd;
	/**
	 * The ad currently drawn, chosen from the last loaded list by onADLoaded.
	 */
	NativeUnifiedADData nativeData = null;
	/**
	 * The native banner inside bannerView's NativeAdContainer, for the close and style setters.
	 */
	AdNativeBanner nativeBanner;

	/**
	 * Number of native ads requested per loadData call.
	 */
	int adCount = 1;
	
	/**
	 * True while the native path is active; loadAd then reloads the native ad instead of building
	 * a unified banner, and setVisible reports the show against type 10.
	 */
	private boolean nativeLoading  = false;
	/**
	 * True from loadAd and construction until some ad loads; while true, a native miss falls back
	 * to the unified banner, and the unified banner's first failure reaches the listener.
	 */
	boolean fallbackPending = true;

	/**
	 * Starts the native path. With no native position id it goes straight to the unified banner;
	 * otherwise it checks preconditions, builds the loader with the type 10 app id and requests
	 * adCount ads. Exceptions from checkPreconditions or scheduleBannerLoad propagate to the
	 * constructor.
	 */
	private void initNativeAd() throws Exception
	{
		this.isReport = ADShow.isReport(this.activity);
		String posId = this.resolveNativePosId(this.activity);
		if (posId == null || posId.length() <= 0)
		{
			this.scheduleBannerLoad();
			return;
		}
		this.nativeLoading = true;
		this.checkPreconditions();
		this.nativeAd = new NativeUnifiedAD(this.activity, ADShow.getInstance().getAppId(this.activity, 10, this.target, 1), posId, new NativeADUnifiedListener()
		{
			@Override
			public void onADLoaded(List<NativeUnifiedADData> adList)
			{
				// An empty result does not fall back; it retries through refreshTask after 30 s.
				if ((adList == null) || (adList.size() == 0)) {
					try {
						BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
						BannerAd.this.refreshHandler.postDelayed(BannerAd.this.refreshTask, 30000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				// Takes the first ad whose pattern type is not 2. If every ad has type 2,
				// nativeData is left null.
				BannerAd.this.nativeData = null;
				for (int i = 0; i < adList.size(); i++) {
					if (adList.get(i).getAdPatternType() != 2) {
						BannerAd.this.nativeData = adList.get(i);
						break;
					}
				}

				// Only ads of pattern type 2 came back. Before any ad has loaded, this switches to
				// the unified banner; after one has loaded, it asks the native loader again at
				// once.
				if (BannerAd.this.nativeData == null) {
					try {
						BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
						if (BannerAd.this.fallbackPending) {
							AdLogger.info("ad", "获取到原生自渲染video，取原生banner");
							BannerAd.this.scheduleBannerLoad();
						} else {
							BannerAd.this.nativeAd.loadData(BannerAd.this.adCount);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					BannerAd.this.fallbackPending = false;
					if (BannerAd.this.isReport) {
						AdReporter.reportLoaded(BannerAd.this.activity, 1, 10, BannerAd.this.resolveNativePosId(BannerAd.this.activity));
					}
					// Drawing is posted to refreshHandler, so displayNativeAd runs on that
					// handler's looper thread instead of the SDK callback thread.
					BannerAd.this.refreshHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							BannerAd.this.displayNativeAd();
						}
					});
				}
			}

			@Override
			public void onNoAD(AdError error)
			{
				AdLogger.info("ad", "原生自渲染onNoAD:" + error.getErrorCode() + ";" + error.getErrorMsg());
				BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
				if (BannerAd.this.isReport) {
					AdReporter.reportError(BannerAd.this.activity, 1, 10, BannerAd.this.resolveNativePosId(BannerAd.this.activity), error.getErrorMsg());
				}
				try {
					// Same fallback rule as for an all-type-2 list; once an ad has been shown, a
					// miss just retries in 30 s.
					if (BannerAd.this.fallbackPending) {
						AdLogger.info("ad", "没有原生自渲染，取原生banner");
						BannerAd.this.scheduleBannerLoad();
					} else {
						BannerAd.this.refreshHandler.postDelayed(BannerAd.this.refreshTask, 30000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If falling back throws, for example because the activity stopped, the
					// original SDK error is passed to the listener.
					if ((BannerAd.this.listener != null) && (BannerAd.this.activity != null)) {
						BannerAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
					}
				}
			}
		});
		if (this.nativeAd == null) {
			this.scheduleBannerLoad();
			return;
		}
		if (this.isReport) {
			AdReporter.reportRequest(this.activity, 1, 10, this.resolveNativePosId(this.activity));
		}
		this.nativeAd.loadData(this.adCount);
	}

	/**
	 * Same flow as initNativeAd() but with a caller-given position id, so there is no empty-id
	 * check before the request.
	 */
	private void initNativeAd(String posId) throws Exception
	{
		this.nativeLoading = true;
		this.checkPreconditions();
		this.nativeAd = new NativeUnifiedAD(this.activity, ADShow.getInstance().getAppId(this.activity, 10, this.target, 1), posId, new NativeADUnifiedListener()
		{
			@Override
			public void onADLoaded(List<NativeUnifiedADData> adList)
			{
				if ((adList == null) || (adList.size() == 0)) {
					try {
						BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
						BannerAd.this.refreshHandler.postDelayed(BannerAd.this.refreshTask, 30000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				BannerAd.this.nativeData = null;
				for (int i = 0; i < adList.size(); i++) {
					if (adList.get(i).getAdPatternType() != 2) {
						BannerAd.this.nativeData = adList.get(i);
						break;
					}
				}

				if (BannerAd.this.nativeData == null) {
					try {
						BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
						if (BannerAd.this.fallbackPending) {
							AdLogger.info("ad", "获取到原生自渲染video，取原生banner");
							BannerAd.this.scheduleBannerLoad();
						} else {
							BannerAd.this.nativeAd.loadData(BannerAd.this.adCount);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					BannerAd.this.fallbackPending = false;
					if (BannerAd.this.isReport) {
						AdReporter.reportLoaded(BannerAd.this.activity, 1, 10, BannerAd.this.resolveNativePosId(BannerAd.this.activity));
					}
					BannerAd.this.refreshHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							BannerAd.this.displayNativeAd();
						}
					});
				}
			}

			@Override
			public void onNoAD(AdError error)
			{
				AdLogger.info("ad", "原生自渲染onNoAD:" + error.getErrorCode() + ";" + error.getErrorMsg());
				BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
				if (BannerAd.this.isReport) {
					AdReporter.reportError(BannerAd.this.activity, 1, 10, BannerAd.this.resolveNativePosId(BannerAd.this.activity), error.getErrorMsg());
				}
				try {
					if (BannerAd.this.fallbackPending) {
						AdLogger.info("ad", "没有原生自渲染，取原生banner");
						BannerAd.this.scheduleBannerLoad();
					} else {
						BannerAd.this.refreshHandler.postDelayed(BannerAd.this.refreshTask, 30000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if ((BannerAd.this.listener != null) && (BannerAd.this.activity != null)) {
						BannerAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
					}
				}
			}
		});
		if (this.nativeAd == null) {
			this.scheduleBannerLoad();
			return;
		}
		if (this.isReport) {
			AdReporter.reportRequest(this.activity, 1, 10, this.resolveNativePosId(this.activity));
		}
		this.nativeAd.loadData(this.adCount);
	}

	/**
	 * Resolves and caches the type 10 position id; when one is found, it reads showClose from the
	 * type 10 slot the same way resolvePosId does.
	 */
	final String resolveNativePosId(Context context) {
		if (TextUtils.isEmpty(this.nativePosId)) {
			this.nativePosId = ADShow.getInstance().getPOSID(context, 10, this.target, 1);
			if (TextUtils.isEmpty(this.nativePosId)) {
				AdLogger.info("ad", "广告条ID空 1->10-> null");
			}else {
				AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, this.target, 1);
				if(slot != null) {
                    this.showClose = slot.closeFlag == 1;
				}
			}
		}
		return this.nativePosId;
	}

	/**
	 * Switches to the unified banner path. It clears nativeLoading so loadAd builds a
	 * UnifiedBannerView, cancels native refresh, hides the container unless autoShow is set, and
	 * runs loadAd 100 ms later on the container's message queue. Failures destroy any current
	 * banner and are rethrown as one generic exception.
	 */
	final void scheduleBannerLoad() throws Exception {
		this.nativeLoading = false;
		this.checkPreconditions();
		try {
			if (this.refreshHandler != null) {
				this.refreshHandler.removeCallbacks(this.refreshTask);
			}
			if (!this.autoShow) {
				setVisible(false);
			}
			this.bannerContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					BannerAd.this.loadAd();
				}
			}, 100L);
		} catch (Exception e) {
			AdLogger.error("ad", "init", e);
			if (this.bannerView != null) {
				destroyBanner();
			}
			throw new Exception("初始化失败");
		}
	}

	/**
	 * Builds the native banner view from nativeData and swaps it into the container. Images come
	 * from the icon URL if present; otherwise from the single image URL, or from the whole image
	 * list when that URL is empty. Styles stored by the setters are applied here, and a refresh is
	 * scheduled when refresh is above 0; for example, refresh 45 gives a 45000 ms delay.
	 */
	private void displayNativeAd() {
		if (this.bannerContainer != null) {
			this.bannerContainer.removeAllViews();
		}

		List<String> imgList = new ArrayList<>();
		if (!AdCheckUtil.isEmpty(this.nativeData.getIconUrl())) {
			imgList.add(this.nativeData.getIconUrl());
		} else if (AdCheckUtil.isEmpty(this.nativeData.getImgUrl())) {
			imgList.addAll(this.nativeData.getImgList());
		} else {
			imgList.add(this.nativeData.getImgUrl());
		}

		NativeAdContainer container = new NativeAdContainer(this.activity);
		AdNativeBanner banner = new AdNativeBanner(this.activity);
		banner.setHeight(this.defaultHeight);

		banner.setImages(imgList);
		banner.setTitle(this.nativeData.getTitle());
		banner.setText(this.nativeData.getDesc());

		banner.setTitleFontSize(this.titleFontSize);
		banner.setSubtitleFontSize(this.subtitleFontSize);
		banner.setTitleColor(this.titleColor);
		banner.setSubtitleColor(this.subtitleColor);
		banner.closeView.setVisibility(this.showClose ? View.VISIBLE : View.GONE);
		// The close listener is attached only when showClose is true at draw time.
		banner.closeView.setOnClickListener(this.showClose ? new CloseClickListener(banner, this.nativeData) : null);

		// The background image is looked up by resource name; a missing resource only prints the
		// error.
		try {
			int defaultBgImageResId = ResourceHelper.getInstance(this.activity).getDrawableId(this.defaultBgImage);
			banner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			banner.setBigImage(defaultBgImageResId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(banner);

		container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// bindAdToView wires the SDK's exposure and click tracking to the container, with the
		// whole banner as the clickable area; the event listener is set on the same data object.
		this.nativeData.bindAdToView(this.activity, container, null, clickableViews);
		this.nativeData.setNativeAdEventListener(this.nativeListener);
		// bannerView now holds the native container, which TimerHandler, setRefresh and
		// setShowClose use to tell the native path from the unified banner.
		this.bannerView = container;
		this.nativeBanner = banner;
		try {
			// An unparseable color string throws and is ignored, leaving no background color set.
			this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
		} catch (Exception e) {}
		this.bannerContainer.addView(this.bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.defaultHeight));

		this.refreshHandler.removeCallbacks(this.refreshTask);
		if (this.refresh > 0) {
			this.refreshHandler.postDelayed(this.refreshTask, this.refresh * 1000);
		}
		if ((this.listener != null) && (this.activity != null)) {
			this.listener.onSuccess();
		}
		if (this.autoShow) this.setVisible(true);
	}
	
	/**
	 * Native events; clicks are reported as type 10.
	 */
	NativeADEventListener nativeListener = new NativeADEventListener()
	{

		@Override
		public void onADExposed()
		{
		}

		@Override
		public void onADClicked()
		{
			if (BannerAd.this.isReport) {
				AdReporter.reportClick(BannerAd.this.activity, 1, 10, BannerAd.this.resolveNativePosId(BannerAd.this.activity));
			}
		}

		@Override
		public void onADError(AdError errorInfo)
		{
			BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
			if (BannerAd.this.isReport) {
				AdReporter.reportError(BannerAd.this.activity, 1, 10, BannerAd.this.resolveNativePosId(BannerAd.this.activity), errorInfo.getErrorMsg());
			}
			int errCode = errorInfo.getErrorCode();
			// Codes in this group retry by rescheduling refreshTask. Any other code is passed to
			// the listener with no retry, since the pending refresh was cancelled above.
			switch (errCode) {
			case 5005:
			case 5004:
			case 5009:
			case 3001:
			case 3003:
				// The delay is in seconds. 5005 waits 1800 s, 5009 waits 60 s, and the others wait
				// 30 s.
				int delaySeconds = 30;
				if (errCode == 5005) {
					delaySeconds = 30 * 60;
				} else if (errCode == 5009) {
					delaySeconds = 60;
				}
				try {
					BannerAd.this.refreshHandler.postDelayed(BannerAd.this.refreshTask, delaySeconds * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				if ((BannerAd.this.listener != null) && (BannerAd.this.activity != null)) {
					BannerAd.this.listener.onError(new ADError(errorInfo.getErrorCode(), errorInfo.getErrorMsg()));
				}
				break;
			}
		}

		@Override
		public void onADStatusChanged()
		{
		}
	};
	
	/**
	 * Created with the instance, so it runs on the looper of the thread that constructs BannerAd;
	 * it carries both refreshTask and the posted displayNativeAd.
	 */
	Handler refreshHandler = new TimerHandler();
	
	/**
	 * Acts on the result of refreshTask's foreground check. A message of 1 reloads the native ad,
	 * while 0 (background) and -1 (check failed) share one branch that reschedules refreshTask
	 * after refresh seconds.
	 */
	class TimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case -1:
            	case 0: {
					// A unified banner refreshes on its own, so the loop stops here.
					if (BannerAd.this.bannerView != null && BannerAd.this.bannerView instanceof UnifiedBannerView) {
						return; //优量汇为自动刷新
					}
					try {
						BannerAd.this.refreshHandler.removeCallbacks(BannerAd.this.refreshTask);
						if(BannerAd.this.refresh > 0) {
							BannerAd.this.refreshHandler.postDelayed(BannerAd.this.refreshTask, BannerAd.this.refresh * 1000);
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					break;
				}
			case 1:
				// The reload goes through the native listener, which calls displayNativeAd again
				// and so schedules the next refresh.
				if (BannerAd.this.nativeAd != null && AdCheckUtil.isActivityRunning(BannerAd.this.activity)) {
					BannerAd.this.nativeAd.loadData(BannerAd.this.adCount);
				}
				break;
			}
		}
	};
	
	// Checks on a worker thread whether the app is in the foreground, then reloads or reschedules via the handler
	Runnable refreshTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing when the activity is finishing or destroyed (checked from API 17), or
			// when there is no native loader, so the refresh chain ends there.
			boolean destroyed = false;
			if (BannerAd.this.activity == null || BannerAd.this.activity.isFinishing()) {
				destroyed = true;
			}
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && !destroyed && BannerAd.this.activity.isDestroyed()) {
				destroyed = true;
			}
			
			if( BannerAd.this.nativeAd != null && !destroyed) {
				// The running-process list is read on a new thread, and the result comes back to
				// the handler as a message.
				new Thread(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						try {
							String packageName = BannerAd.this.activity.getPackageName();
							ActivityManager activityManager = (ActivityManager) BannerAd.this.activity.getSystemService(Context.ACTIVITY_SERVICE);
							// If the app's process is not in the list, no message is sent, and the
							// refresh chain stops until something reschedules it.
							for (ActivityManager.RunningAppProcessInfo appInfo : activityManager.getRunningAppProcesses()) {
								if (appInfo.processName.equals(packageName)) {
									if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
											|| appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
										BannerAd.this.refreshHandler.sendEmptyMessage(1);
										AdLogger.debug("ad", "loop banner FOREGROUND");
										return;
									}
									BannerAd.this.refreshHandler.sendEmptyMessage(0);
									AdLogger.debug("ad", "loop banner BACKGROUND");
									return;
								}
							}
						} catch (Exception e) {
							BannerAd.this.refreshHandler.sendEmptyMessage(-1);
							AdLogger.debug("ad", "loop banner err:" + e);
						}
					}
				}).start();
			}
		}
	};
	
	/**
	 * Cancels any pending refresh, stops and destroys a unified banner, and empties the container.
	 * bannerView keeps its reference, so the checks that test it still see the old view.
	 */
	private void destroyBanner()
	{
		if (this.refreshHandler != null) {
			this.refreshHandler.removeCallbacks(this.refreshTask);
		}
		if (this.bannerView != null && this.bannerView instanceof UnifiedBannerView) {
			((UnifiedBannerView)this.bannerView).setRefresh(0);
			((UnifiedBannerView)this.bannerView).destroy();
		}
		if (this.bannerContainer != null) {
			this.bannerContainer.removeAllViews();
		}
	}

	/**
	 * Handles the native banner's close button: tells the listener, then tears the banner down; if
	 * anything throws, teardown is tried once more.
	 */
	final class CloseClickListener implements View.OnClickListener {
		private ViewGroup container;
		private NativeUnifiedADData data;

		private CloseClickListener(ViewGroup container, NativeUnifiedADData data) {
			this.container = container;
			this.data = data;
		}

		@Override
		public void onClick(View v) {
			try {
				if (BannerAd.this.listener != null) {
					BannerAd.this.listener.onClose();
				}
				BannerAd.this.destroyBanner();
			} catch (Exception e) {
				AdLogger.error("ad", "adnativecustombanner.closedClick", e);
				try {
					BannerAd.this.destroyBanner();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Requires a running activity and a non-null container. On failure, the listener gets an
	 * ADError with code -1, and the same message is also thrown to the caller.
	 */
	private void checkPreconditions() throws Exception {
		if (!AdCheckUtil.isActivityRunning(this.activity)) {
			if (this.listener != null) {
				this.listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception e = new Exception("Activity is not running");
			AdLogger.error("ad", "adbanner.precondition", e);
			throw e;
		}
		if (this.bannerContainer == null) {
			if (this.listener != null) {
				this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			Exception e = new Exception("广告位置容器不能为null");
			AdLogger.error("ad", "adbanner.precondition", e);
			throw e;
		}
	}
	
	// ========= ABanner ==========
	
	@Override
	public void loadAd() {
		// Starts a new load cycle: cancels native refresh and sets fallbackPending, so the next
		// miss counts as a first failure. When nativeLoading is clear, any old unified banner is
		// destroyed and replaced by a new one with a 30 s SDK refresh; otherwise the existing
		// native loader is asked again.
		if (this.refreshHandler != null) {
			this.refreshHandler.removeCallbacks(this.refreshTask);
		}
		this.fallbackPending = true;
		if (!this.nativeLoading) {
			if (this.bannerView != null && this.bannerView instanceof UnifiedBannerView) {
				((UnifiedBannerView)this.bannerView).setRefresh(0);
				((UnifiedBannerView)this.bannerView).destroy();
			}
			if (this.bannerContainer.getChildCount() > 0) {
				this.bannerContainer.removeAllViews();
			}
			String posId = this.resolvePosId(this.activity);
			if (AdCheckUtil.isEmpty(posId)) {
				// An empty banner id is replaced by a fixed id, so the view can still be built.
				posId = "11111111";
			}
			UnifiedBannerView banner = new UnifiedBannerView(this.activity, ADShow.getInstance().getAppId(this.activity, 0, this.target, 1), posId, 
					new BannerAdListener());
			banner.setRefresh(30);

			this.bannerView = banner;
			this.bannerContainer.addView(this.bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.defaultHeight));
			try {
				this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
			} catch (Exception e) {

			}
			if (this.isReport) {
				AdReporter.reportRequest(this.activity, 1, 0, posId);
			}
			banner.loadAD();
		} else {
			if (this.nativeAd != null) {
				if (this.isReport) {
					AdReporter.reportRequest(this.activity, 1, 10, this.resolveNativePosId(this.activity));
				}
				this.nativeAd.loadData(this.adCount);
			}
		}
	}
	
	/**
	 * Public teardown; errors from destroyBanner are logged rather than thrown.
	 */
	@Override
	public void removeBanner() {
		try {
			this.destroyBanner();
		} catch (Exception e) {
			AdLogger.error("ad", "remove banner", e);
		}
	}

	/**
	 * An empty color becomes fully transparent; the value is kept for views built later and is
	 * applied to the current view at once.
	 */
	@Override
	public void setBackgroupColor(String bgColor) {
		this.defaultBgColor = AdCheckUtil.isEmpty(bgColor) ? "#00000000" : bgColor;
		if (this.bannerView != null) {
			try {
				this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Clamps the refresh interval in seconds. A value of 0 stays 0 and turns refresh off, any
	 * other value below 30 (negatives included) becomes 30, and values above 120 become 120; so 10
	 * gives 30 and 200 gives 120. A unified banner gets the value directly, while a native banner
	 * reschedules refreshTask.
	 */
	@Override
	public void setRefresh(int refresh) {
		this.refresh = refresh;
		if (this.refresh < 30 && this.refresh != 0) {
			this.refresh = 30;
		}
		if (this.refresh > 120) {
			this.refresh = 120;
		}
		if (this.bannerView != null) {
			if (this.bannerView instanceof UnifiedBannerView) {
				((UnifiedBannerView)this.bannerView).setRefresh(this.refresh);
			} else {
				this.refreshHandler.removeCallbacks(this.refreshTask);
				if (this.refresh > 0) {
					this.refreshHandler.postDelayed(this.refreshTask, this.refresh * 1000);
				}
			}
		}
	}

	/**
	 * Stores the flag for the next native draw and toggles the current native close view; a
	 * unified banner is left unchanged. Only visibility changes here, not the click listener.
	 */
	@Override
	public void setShowClose(boolean visible) {
		this.showClose = visible;
		if (this.bannerView != null) {
			try {
				if (!(this.bannerView instanceof UnifiedBannerView)) {
					this.nativeBanner.closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				AdLogger.error("ad", "banner setShowClose:", e);
			}
		}
	}

	/**
	 * Style setters store the value for the next displayNativeAd and apply it to the current
	 * native banner if one exists.
	 */
	@Override
	public void setSubtitleColor(String fontColor) {
		this.subtitleColor = fontColor;
		if (this.nativeBanner != null) {
			this.nativeBanner.setSubtitleColor(fontColor);
		}
	}

	@Override
	public void setSubtitleFontSize(float fontSize) {
		this.subtitleFontSize = fontSize;
		if (this.nativeBanner != null) {
			this.nativeBanner.setSubtitleFontSize(fontSize);
		}
	}

	@Override
	public void setTitleColor(String fontColor) {
		this.titleColor = fontColor;
		if (this.nativeBanner != null) {
			this.nativeBanner.setTitleColor(fontColor);
		}
	}

	@Override
	public void setTitleFontSize(float fontSize) {
		this.titleFontSize = fontSize;
		if (this.nativeBanner != null) {
			this.nativeBanner.setTitleFontSize(fontSize);
		}
	}
	
	/**
	 * Also overwrites autoShow, so later loads follow the last visibility set. A show is reported
	 * under the native or banner position id depending on nativeLoading; hiding uses GONE, so the
	 * container takes no space.
	 */
	@Override
	public void setVisible(boolean visible) {
		this.autoShow = visible;
		if(this.isReport && visible) {
			if (nativeLoading) {
				AdReporter.reportShow(activity, 1, 10, resolveNativePosId(activity));
			} else {
				AdReporter.reportShow(activity, 1, 0, resolvePosId(activity));
			}
		}
		if (this.bannerContainer != null) {
		    this.bannerContainer.setVisibility(this.autoShow ? View.VISIBLE : View.GONE);	 
		     		
		}
	}
}
