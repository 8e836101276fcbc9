/*
 * Shows a banner ad in a container view. It prefers a self-rendered native ad and falls back to
 * the SDK's UnifiedBannerView. Each constructor gets its container by id, as a given view, or as a
 * FrameLayout overlay added to the activity, sets a default height, then calls loadNative.
 * loadNative either starts a NativeAD load or schedules loadAd for the banner path, and
 * usingNative records which path is active. NativeBannerListener and BannerAdListener handle the
 * load results and update this object's shared fields. For native ads, refreshTask and
 * refreshHandler reload on a timer, but only while the app process is in the foreground or
 * visible.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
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

import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

public final class BannerAd2 extends ABanner {
	private String bannerPosId = "";
	private String nativePosId = "";
	/**
	 * Ad chosen from the last native load; set by NativeBannerListener.onADLoaded and handed to
	 * the click listeners built there.
	 */
	NativeADDataRef nativeAdData = null;
	NativeAD nativeAd;
	/**
	 * Number of ads requested per native load; passed to every NativeAD.loadAD call.
	 */
	int     nativeLoadCount  = 1;
	private boolean        usingNative      = false;
	/**
	 * True until an ad is received on either path, and loadAd sets it back to true. While it is
	 * true, a native failure switches to the UnifiedBannerView path and a banner failure reaches
	 * the listener once. Once it is false, native failures reschedule refreshTask instead.
	 */
	boolean fallbackToBanner = true;


	/**
	 * Built with no Looper argument, so it runs on the thread that created this object; the
	 * background check in refreshTask reports back here. Messages 0 (background) and -1 (process
	 * query failed) reschedule refreshTask; message 1 (foreground) reloads the native ad if the
	 * activity is still running.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case -1:
				case 0:
					// Only the native view is re-timed here; a UnifiedBannerView gets the refresh
					// value through its own setRefresh instead.
					if (bannerView == null || !(bannerView instanceof UnifiedBannerView)) {
						//后台或者查询进程失败
						try {
							refreshHandler.removeCallbacks(refreshTask);
							// refresh is in seconds: 30 posts the task 30000 ms later, and 0 lets
							// the loop stop.
							if (refresh > 0) refreshHandler.postDelayed(refreshTask, refresh * 1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 1:
					//前台
					if (nativeAd != null && AdCheckUtil.isActivityRunning(activity)) {
						nativeAd.loadAD(nativeLoadCount);
					}
					break;
			}
		}
	};

	Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely
			// on isFinishing alone.
			boolean destroyed = activity == null || activity.isFinishing();
			if (!destroyed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (activity.isDestroyed()) destroyed = true;
			}

			//如果是原生banner
			if (nativeAd != null && !destroyed) {
				// The process query runs on a separate thread, and the result comes back as a
				// message to refreshHandler, which does the reload or reschedule.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
							// If no process name matches the package name, no message is sent and
							// no further refresh is queued.
							for (RunningAppProcessInfo appInfo : activityManager.getRunningAppProcesses()) {
								if (appInfo.processName.equals(activity.getPackageName())) {
									// Any importance other than foreground or visible counts as
									// background, so the ad is not reloaded while the app is
									// hidden.
									if (appInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appInfo.importance != RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
										refreshHandler.sendEmptyMessage(0);
										AdLogger.debug("ad", "loop banner BACKGROUND");
									} else {
										refreshHandler.sendEmptyMessage(1);
										AdLogger.debug("ad", "loop banner FOREGROUND");
									}
									break;
								}
							}
						} catch (Exception e) {
							refreshHandler.sendEmptyMessage(-1);
							AdLogger.debug("ad", "loop banner err:" + e);
						}
					}
				}).start();
			}
		}
	};

	private BannerAd2() {
	}


	/*内嵌banner*/
	public BannerAd2(Activity activity, int containerId, boolean autoShow, String target, ADListener listener) throws Exception {
		try {
			removeBannerViews();
		} catch (Exception e) {
			AdLogger.error("ad", "initBanner.destory", e);
		}

		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		// Height defaults to 50dp. A container with a positive fixed layout height overrides it,
		// while MATCH_PARENT or WRAP_CONTENT, both negative, keep 50dp.
		defaultHeight = DensityUtils.dp2px(activity, 50.0F);
		if (this.activity != null) {
			try {
				bannerContainer = this.activity.findViewById(containerId);
				if (bannerContainer != null) {
					int height = bannerContainer.getLayoutParams().height;
					if (height > 0) defaultHeight = height;
				}
			} catch (Exception e) {
				bannerContainer = null;
				AdLogger.error("ad", "initBanner", e);
				// Only an exception during the lookup lands here; an id that gives null does not
				// throw now but fails later in checkPreconditions.
				throw new Exception("初始化失败,广告容器未找到");
			}
		}
		loadNative();
	}

	/*指定容器*/
	public BannerAd2(Activity activity, ViewGroup bannerContainer, boolean autoShow, String target, ADListener listener) {
		try {
			removeBannerViews();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.activity = activity;
		this.autoShow = autoShow;
		this.bannerContainer = bannerContainer;
		this.target = target;
		this.listener = listener;
		defaultHeight = DensityUtils.dp2px(activity, 50.0F);
		// Same height rule as the id-based constructor; a null container is rejected later by
		// checkPreconditions.
		if (this.bannerContainer != null) {
			int height = this.bannerContainer.getLayoutParams().height;
			if (height > 0) defaultHeight = height;
		}
		loadNative();
	}

	/*悬浮在窗口顶部或底部的banner*/
	public BannerAd2(Activity activity, BannerPosition position, int offset, boolean autoShow, String target, ADListener listener) {
		try {
			removeBannerViews();
		} catch (Exception e) {
			AdLogger.error("ad", "initBanner.destory", e);
		}

		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;
		defaultHeight = DensityUtils.dp2px(activity, 50.0F);
		if (this.activity != null) {
			// Overlay added over the activity content. offset becomes the top or bottom margin,
			// depending on position.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
			if (position == BannerPosition.TOP) {
				params.topMargin = offset;
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			} else {
				params.bottomMargin = offset;
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			}
			bannerContainer = new FrameLayout(activity);
			this.activity.addContentView(bannerContainer, params);
			// isWindow is set only by this overlay constructor.
			isWindow = true;
		}
		loadNative();
	}

	/**
	 * Cached once non-empty. An empty result is looked up again on every call. This id drives the
	 * UnifiedBannerView path.
	 */
	private String fetchBannerPosId(Context activity) {
		if (TextUtils.isEmpty(bannerPosId)) {
			bannerPosId = ADShow.getInstance().getPOSID(activity, 0, target, 1);
			if (TextUtils.isEmpty(bannerPosId)) {
				AdLogger.error("ad", "广告条ID空", new Exception("1->0-> null"));
			} else {
				AdSlot2 slot = ADShow.getInstance().getSlot(activity, 10, target,1);
				if (slot != null) showClose = slot.closeFlag == 1;
			}
		}

		return bannerPosId;
	}

	private void loadNative() {
		// Read first because every later report call is gated by isReport.
		this.isReport = ADShow.isReport(activity);
		// The native path is keyed by the type-10 id from fetchNativePosId. Without it, loading
		// goes straight to the UnifiedBannerView path.
		String nativePosId = fetchNativePosId(activity);
		if (nativePosId == null || nativePosId.length() <= 0) {
			scheduleLoadAd();
			return;
		}
		// Set before the checks so that later calls to loadAd reload through the native path.
		usingNative = true;
		// Notifies the listener and throws unchecked if the activity is not running or the
		// container is null.
		checkPreconditions();

		// NativeBannerListener gets this object and makes every later state change on the native
		// path.
		nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 10, target,1), nativePosId, new NativeBannerListener(this));
		if (nativeAd == null) {
			scheduleLoadAd();
			return;
		}

		if (isReport) AdReporter.reportRequest(activity, 1, 10, fetchNativePosId(activity));
		nativeAd.loadAD(nativeLoadCount);
	}

	/**
	 * Same steps as the native branch of loadNative but with a caller-given id; the request report
	 * still uses the cached id from fetchNativePosId.
	 */
	private void loadNativeAd(String nativePosId) {
		usingNative = true;
		checkPreconditions();

		nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 10, target,1), nativePosId, new NativeBannerListener(this));
		if (nativeAd == null) {
			scheduleLoadAd();
			return;
		}

		if (isReport) AdReporter.reportRequest(activity, 1, 10, fetchNativePosId(activity));
		nativeAd.loadAD(nativeLoadCount);
	}

	/**
	 * Same caching rule as fetchBannerPosId but for type 10: kept once non-empty, looked up again
	 * while empty. An empty result only warns, since loadNative then takes the banner path.
	 */
	final String fetchNativePosId(Context activity) {
		if (TextUtils.isEmpty(nativePosId)) {
			nativePosId = ADShow.getInstance().getPOSID(activity, 10, target, 1);
			if (TextUtils.isEmpty(nativePosId)) {
				AdLogger.warn("ad", "广告条ID空 1->10-> null");
			} else {
				AdSlot2 slot = ADShow.getInstance().getSlot(activity, 10, target, 1);
				if (slot != null) showClose = slot.closeFlag == 1;
			}
		}
		return nativePosId;
	}

	/**
	 * Switches to the UnifiedBannerView path and runs loadAd 100 ms later on the container's
	 * message queue. NativeBannerListener also calls it when native loading fails while
	 * fallbackToBanner is set.
	 */
	final void scheduleLoadAd() {
		usingNative = false;
		checkPreconditions();

		try {
			if (refreshHandler != null) refreshHandler.removeCallbacks(refreshTask);
			// Without autoShow the container stays hidden until setVisible(true);
			// setVisible(false) also stores false in autoShow.
			if (!autoShow) setVisible(false);
			bannerContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAd();
				}
			}, 100);
		} catch (Exception e) {
			AdLogger.error("ad", "init", e);
			if (bannerView != null) removeBannerViews();
			// Any failure is rethrown unchecked; NativeBannerListener catches it and passes the
			// original ad error to the listener.
			throw sneakyThrow(new Exception("初始化失败"));
		}
	}

	/**
	 * Stops the native refresh timer, stops and destroys a UnifiedBannerView, and empties the
	 * container; bannerView itself is not cleared.
	 */
	private void removeBannerViews() {
		if (refreshHandler != null) refreshHandler.removeCallbacks(refreshTask);
		if (bannerView != null && bannerView instanceof UnifiedBannerView) {
			((UnifiedBannerView) bannerView).setRefresh(0);
			((UnifiedBannerView) bannerView).destroy();
		}
		if (bannerContainer != null) bannerContainer.removeAllViews();
	}

	/**
	 * Notifies the listener, logs, then throws without a throws clause via sneakyThrow. The
	 * activity check runs first, so a stopped activity reports that error even when the container
	 * is also null.
	 */
	private void checkPreconditions() {
		if (!AdCheckUtil.isActivityRunning(activity)) {
			if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
			Exception e = new Exception("Activity is not running");
			AdLogger.error("ad", "adbanner.precondition", e);
			throw sneakyThrow(e);
		} else if (bannerContainer == null) {
			if (listener != null) listener.onError(new ADError(-1, "广告位置容器不能为null"));
			Exception e = new Exception("广告位置容器不能为null");
			AdLogger.error("ad", "adbanner.precondition", e);
			throw sneakyThrow(e);
		}
	}

	/**
	 * On the banner path this destroys the previous UnifiedBannerView, builds a new one with the
	 * current refresh and default height, and starts its load. On the native path it only asks the
	 * existing NativeAD for more ads.
	 */
	@Override
	public void loadAd() {
		if (refreshHandler != null) refreshHandler.removeCallbacks(refreshTask);
		fallbackToBanner = true;
		if (!usingNative) {
			if (bannerView != null) {
				if (bannerView instanceof UnifiedBannerView) {
					((UnifiedBannerView) bannerView).setRefresh(0);
					((UnifiedBannerView) bannerView).destroy();
				}
			}

			if (bannerContainer.getChildCount() > 0) bannerContainer.removeAllViews();

			String posId = fetchBannerPosId(activity);

			// An empty id is replaced with a fixed id so the view can still be built.
			if (AdCheckUtil.isEmpty(posId)) posId = "11111111";

			UnifiedBannerView banner = new UnifiedBannerView(activity, ADShow.getInstance().getAppId(activity, 0, target,1), posId, new BannerAdListener());

			banner.setRefresh(refresh);
			bannerView = banner;

			bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));

			try {
				// A color string that Color.parseColor rejects is ignored, leaving the view's
				// default background.
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}
			if (isReport) AdReporter.reportRequest(activity, 1, 0, posId);
			banner.loadAD();
		} else {
			if (nativeAd != null) {
				if (isReport) AdReporter.reportRequest(activity, 1, 10, fetchNativePosId(activity));
				nativeAd.loadAD(nativeLoadCount);
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// The flag is also stored in autoShow, so a later successful load shows the container only
		// if the last call passed true. Each call with true sends a show report with the id of the
		// active path.
		this.autoShow = visible;
		if (isReport && visible) {
			if (usingNative) AdReporter.reportShow(activity, 1, 10, fetchNativePosId(activity));
			else AdReporter.reportShow(activity, 1, 0, fetchBannerPosId(activity));
		}
		if (bannerContainer != null) {
			bannerContainer.setVisibility((visible) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void removeBanner() {
		try {
			removeBannerViews();
		} catch (Exception e) {
			AdLogger.error("ad", "remove banner", e);
		}
	}

	@Override
	public void setBackgroupColor(String bgColor) {
		// Null or empty resets to fully transparent; the value is kept in defaultBgColor so views
		// built later use it too.
		defaultBgColor = (AdCheckUtil.isEmpty(bgColor)) ? "#00000000" : bgColor;
		if (bannerView != null) {
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void setRefresh(int refresh) {
		this.refresh = refresh;
		// Clamped to 0 or 30..120 seconds: 10 becomes 30, 200 becomes 120, and 0 stays 0 and
		// disables refresh. A negative value also becomes 30, since it is below 30 and not 0.
		if (this.refresh < 30 && this.refresh != 0) this.refresh = 30;
		if (this.refresh > 120) this.refresh = 120;

		// A UnifiedBannerView takes the value directly, and a native banner restarts refreshTask.
		// With no view yet, the value is only stored for the next load.
		if (bannerView != null) {
			if (bannerView instanceof UnifiedBannerView) ((UnifiedBannerView) bannerView).setRefresh(this.refresh);
			else {
				refreshHandler.removeCallbacks(refreshTask);
				if (this.refresh > 0) refreshHandler.postDelayed(refreshTask, this.refresh * 1000);
			}
		}
	}

	@Override
	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
		if (bannerView != null) {
			try {
				// A non-UnifiedBannerView is cast to AdNativeBanner for its closeView, and
				// failures are logged. The stored flag also decides, at the next native build,
				// whether the close handler is attached.
				if (!(bannerView instanceof UnifiedBannerView)) ((AdNativeBanner) bannerView).closeView.setVisibility(showClose ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				AdLogger.error("ad", "banner setShowClose:", e);
			}
		}
	}

	/**
	 * This setter and the three below store the value for the next native banner and apply it at
	 * once to a current AdNativeBanner; a UnifiedBannerView is left unchanged.
	 */
	@Override
	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
		if (bannerView != null) {
			if (bannerView instanceof AdNativeBanner) ((AdNativeBanner) bannerView).setTitleColor(titleColor);
		}
	}

	@Override
	public void setSubtitleColor(String subtitleColor) {
		this.subtitleColor = subtitleColor;
		if (bannerView != null) {
			if (bannerView instanceof AdNativeBanner) ((AdNativeBanner) bannerView).setSubtitleColor(subtitleColor);
		}
	}

	@Override
	public void setTitleFontSize(float titleFontSize) {
		this.titleFontSize = titleFontSize;
		if (bannerView != null) {
			if (bannerView instanceof AdNativeBanner) ((AdNativeBanner) bannerView).setTitleFontSize(titleFontSize);
		}
	}

	@Override
	public void setSubtitleFontSize(float subtitleFontSize) {
		this.subtitleFontSize = subtitleFontSize;
		if (bannerView != null) {
			if (bannerView instanceof AdNativeBanner) ((AdNativeBanner) bannerView).setSubtitleFontSize(subtitleFontSize);
		}
	}

	/* 不声明受检异常而直接抛出 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so a checked Exception passes
		// without a throws clause; the return type only lets callers write throw sneakyThrow(e),
		// as nothing is ever returned.
		throw (T) thrown;
	}

	final class BannerAdListener implements UnifiedBannerADListener {

		@Override
		public void onADReceive() {
			// A received ad ends fallback mode, so a later onNoAD does not reach the listener
			// until loadAd runs again.
			fallbackToBanner = false;
			if (isReport) AdReporter.reportLoaded(activity, 1, 0, fetchBannerPosId(activity));
			// Without a listener, neither onSuccess nor the auto-show happens here.
			if (listener != null && bannerView != null) {
				listener.onSuccess();
				if (autoShow) setVisible(true);
			}
		}

		@Override
		public void onADExposure() {
		}

		@Override
		public void onADClosed() {
			if (listener != null) listener.onClose();
		}

		@Override
		public void onADClicked() {
			if (isReport) AdReporter.reportClick(activity, 1, 0, fetchBannerPosId(activity));
		}

		@Override
		public void onADLeftApplication() {
		}

		@Override
		public void onNoAD(AdError error) {
			// The listener hears only the first failure after each loadAd; later ones are only
			// reported and logged.
			if (listener != null && fallbackToBanner) {
				fallbackToBanner = false;
				listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
			}
			if (isReport) AdReporter.reportError(activity, 1, 0, fetchBannerPosId(activity), error.getErrorMsg());
			AdLogger.error("ad", "adbanner.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
		}

		@Override
		public void onADOpenOverlay() {
		}

		@Override
		public void onADCloseOverlay() {
		}
	}

	final class NativeClickListener implements View.OnClickListener {
		private NativeADDataRef adRef;

		NativeClickListener(NativeADDataRef adRef) {
			this.adRef = adRef;
		}

		@Override
		public void onClick(View view) {
			// Reports a click for the native id, then passes the clicked view to adRef.onClicked.
			if (isReport) AdReporter.reportClick(activity, 1, 10, fetchNativePosId(activity));
			if (adRef != null) adRef.onClicked(view);
		}
	}

	final class CloseClickListener implements View.OnClickListener {
		private ViewGroup      container;
		private NativeADDataRef adRef;

		CloseClickListener(ViewGroup container, NativeADDataRef adRef) {
			this.container = container;
			this.adRef = adRef;
		}

		@Override
		public void onClick(View view) {
			try {
				// The listener is told before the views are removed; if it throws, the catch still
				// removes them.
				if (listener != null) listener.onClose();
				removeBannerViews();
			} catch (Exception e) {
				AdLogger.error("ad", "adnativecustombanner.closedClick", e);
				try {
					removeBannerViews();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
