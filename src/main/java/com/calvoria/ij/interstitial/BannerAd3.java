/*
 * Shows a banner ad in a container view. It first tries a native ad that this code renders itself,
 * and switches to the SDK's BannerView when no native position id exists or native loading fails
 * before any success. Every public constructor sets up the refresh machinery, releases any earlier
 * banner, resolves a container and calls startNativeLoad. NativeAD callbacks go to
 * NativeBannerListener3, which reads and writes this object's package-visible fields. The
 * nativeRequested flag picks which path loadAd takes. refreshTask and refreshHandler pass messages
 * between the main thread and a worker thread to reload the native ad on a timer.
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

import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

public final class BannerAd3 extends ABanner {
	/**
	 * Count passed to every nativeAd.loadAD call; each constructor sets it to 1.
	 */
	int adCount;
	/**
	 * True from construction or the latest loadAd until an ad loads. While it is true, native
	 * failures switch to BannerView, and BannerListener.onNoAD forwards only the first error to
	 * the listener.
	 */
	boolean bannerFallback;
	NativeAD nativeAd;
	/**
	 * The non-video ad chosen by NativeBannerListener3.onADLoaded, or null while none has been
	 * chosen.
	 */
	NativeADDataRef nativeAdData;
	/**
	 * Message codes: 1 reloads the native ad; 0 and -1 reschedule refreshTask after refresh
	 * seconds.
	 */
	Handler refreshHandler;
	Runnable refreshTask;
	/**
	 * Cached native position id. It is filled lazily by getNativePosId and stays empty, so the
	 * lookup is retried, until a non-empty id arrives.
	 */
	private String nativePosId;
	/**
	 * True while the native path is active; fallbackToBanner clears it.
	 */
	private boolean nativeRequested;
	private String bannerPosId;

	/**
	 * Sets defaults and builds the refresh handler and task, but resolves no container and starts
	 * no load.
	 */
	private BannerAd3() {
		super();
		this.bannerPosId = "";
		this.nativePosId = "";
		this.nativeAdData = null;
		this.adCount = 1;
		this.nativeRequested = false;
		this.bannerFallback = true;
		this.refreshHandler = new Handler() {
			@Override
			public final void handleMessage(final Message msg) {
				// Messages 0 and -1 come from refreshTask's worker when the app is not in front or
				// the process lookup failed. They reschedule the task; for example, refresh 45
				// posts it again after 45000 ms. This only happens while bannerView is not a
				// BannerView, because a BannerView runs its own refresh timer, and in that case
				// nothing is rescheduled.
				switch (msg.what) {
				case -1:
				case 0: {
					if ((BannerAd3.this.bannerView == null) || (!(BannerAd3.this.bannerView instanceof BannerView))) {
						try {
							// Removing first keeps at most one pending refreshTask in the queue.
							BannerAd3.this.refreshHandler.removeCallbacks(BannerAd3.this.refreshTask);
							if (BannerAd3.this.refresh > 0) {
								BannerAd3.this.refreshHandler
										.postDelayed(BannerAd3.this.refreshTask, BannerAd3.this.refresh * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					break;
				}
				// Reloads only while the activity runs. NativeBannerListener3 then schedules the
				// next round from its load or error callback.
				case 1: {
					if ((BannerAd3.this.nativeAd != null) && (AdCheckUtil.isActivityRunning(BannerAd3.this.activity))) {
						BannerAd3.this.nativeAd.loadAD(BannerAd3.this.adCount);
					}
				}
				}
			}
		};
		this.refreshTask = new Runnable() {
			@Override
			public final void run() {
				// A finishing or destroyed activity stops the loop, since no message is sent at
				// all. isDestroyed is only checked on API 17 and up.
				boolean inactive = false;
				if ((BannerAd3.this.activity == null) || (BannerAd3.this.activity.isFinishing())) {
					inactive = true;
				}
				if (!inactive) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						inactive = BannerAd3.this.activity.isDestroyed();
					}
				}
				if ((BannerAd3.this.nativeAd != null) && (!inactive)) {
					// The running-process query runs off the main thread. Its result comes back as
					// a handler message, so the reload runs on the handler's thread.
					new Thread(new Runnable() {
						@Override
						public final void run() {
							try {
								for (final ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) BannerAd3.this.activity
										.getSystemService("activity")).getRunningAppProcesses()) {
									// Only this app's own process is examined, and the thread
									// returns after the first match. If no process matches, no
									// message is sent and the refresh loop stops.
									if (appProcess.processName.equals(BannerAd3.this.activity.getPackageName())) {
										// 100 and 200 are the foreground and visible importance levels
										if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
											BannerAd3.this.refreshHandler.sendEmptyMessage(1);
											AdLogger.log("ad", "loop banner FOREGROUND");
										}
										else {
											BannerAd3.this.refreshHandler.sendEmptyMessage(0);
											AdLogger.log("ad", "loop banner BACKGROUND");
										}
										return;
									}
								}
							} catch (Exception ex) {
								// Any failure, such as a null process list, is sent as -1, which
								// is handled the same way as being in the background.
								BannerAd3.this.refreshHandler.sendEmptyMessage(-1);
								AdLogger.log("ad", "loop banner err:" + ex);
							}
						}
					}).start();
				}
			}
		};
	}

	/**
	 * Finds the container by view id in the activity. If the lookup throws, it fails with a
	 * checked exception.
	 */
	private BannerAd3(final Activity activity, final int id, final boolean visible, final String target,
			final ADListener listener) throws Exception {
		this.bannerPosId = "";
		this.nativePosId = "";
		this.nativeAdData = null;
		this.adCount = 1;
		this.nativeRequested = false;
		this.bannerFallback = true;
		// Same message scheme as the no-argument constructor: 1 reloads, 0 and -1 reschedule.
		this.refreshHandler = new Handler() {
			@Override
			public final void handleMessage(final Message msg) {
				switch (msg.what) {
				case -1:
				case 0: {
					if ((BannerAd3.this.bannerView == null) || (!(BannerAd3.this.bannerView instanceof BannerView))) {
						try {
							BannerAd3.this.refreshHandler.removeCallbacks(BannerAd3.this.refreshTask);
							if (BannerAd3.this.refresh > 0) {
								BannerAd3.this.refreshHandler
										.postDelayed(BannerAd3.this.refreshTask, BannerAd3.this.refresh * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					break;
				}
				case 1: {
					if ((BannerAd3.this.nativeAd != null) && (AdCheckUtil.isActivityRunning(BannerAd3.this.activity))) {
						BannerAd3.this.nativeAd.loadAD(BannerAd3.this.adCount);
					}
				}
				}
			}
		};
		// Same foreground check and refresh loop as the no-argument constructor.
		this.refreshTask = new Runnable() {
			@Override
			public final void run() {
				boolean inactive = false;
				if ((BannerAd3.this.activity == null) || (BannerAd3.this.activity.isFinishing())) {
					inactive = true;
				}
				if (!inactive) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						inactive = BannerAd3.this.activity.isDestroyed();
					}
				}
				if ((BannerAd3.this.nativeAd != null) && (!inactive)) {
					new Thread(new Runnable() {
						@Override
						public final void run() {
							try {
								for (final ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) BannerAd3.this.activity
										.getSystemService("activity")).getRunningAppProcesses()) {
									if (appProcess.processName.equals(BannerAd3.this.activity.getPackageName())) {
										// 100 and 200 are the foreground and visible importance levels
										if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
											BannerAd3.this.refreshHandler.sendEmptyMessage(1);
											AdLogger.log("ad", "loop banner FOREGROUND");
										}
										else {
											BannerAd3.this.refreshHandler.sendEmptyMessage(0);
											AdLogger.log("ad", "loop banner BACKGROUND");
										}
										return;
									}
								}
							} catch (Exception ex) {
								BannerAd3.this.refreshHandler.sendEmptyMessage(-1);
								AdLogger.log("ad", "loop banner err:" + ex);
							}
						}
					}).start();
				}
			}
		};
		// Clears any pending refresh and old views before the new fields are assigned. Failures
		// are only logged.
		try {
			this.releaseBanner();
		} catch (Exception e) {
			AdLogger.error("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = visible;
		this.listener = listener;
		this.target = target;
		// Default height is 50 dp. A container with a positive layout height overrides it, while
		// MATCH_PARENT or WRAP_CONTENT, both negative, keep the 50 dp.
		this.defaultHeight = DensityUtils.dp2px(activity, 50.0f);
		// When activity is null the container stays unset. startNativeLoad then fails in
		// checkPreconditions, which throws out of this constructor.
		if (this.activity != null) {
			try {
				this.bannerContainer = this.activity.findViewById(id);
				if (this.bannerContainer != null) {
					final int height = this.bannerContainer.getLayoutParams().height;
					if (height > 0) {
						this.defaultHeight = height;
					}
				}
			} catch (Exception e) {
				AdLogger.error("ad", "initBanner", e);
				this.bannerContainer = null;
				throw new Exception("初始化失败,广告容器未找到");
			}
		}
		// Starts the first request. Precondition failures thrown here escape the constructor
		// unchecked.
		this.startNativeLoad();
	}

	/**
	 * Uses the given ViewGroup as the container. A null one is rejected later by
	 * checkPreconditions.
	 */
	private BannerAd3(final Activity activity, final ViewGroup viewGroup, final boolean visible, final String target,
			final ADListener listener) {
		this.bannerPosId = "";
		this.nativePosId = "";
		this.nativeAdData = null;
		this.adCount = 1;
		this.nativeRequested = false;
		this.bannerFallback = true;
		this.refreshHandler = new Handler() {
			@Override
			public final void handleMessage(final Message msg) {
				switch (msg.what) {
				case -1:
				case 0: {
					if ((BannerAd3.this.bannerView == null) || (!(BannerAd3.this.bannerView instanceof BannerView))) {
						try {
							BannerAd3.this.refreshHandler.removeCallbacks(BannerAd3.this.refreshTask);
							if (BannerAd3.this.refresh > 0) {
								BannerAd3.this.refreshHandler
										.postDelayed(BannerAd3.this.refreshTask, BannerAd3.this.refresh * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					break;
				}
				case 1: {
					if ((BannerAd3.this.nativeAd != null) && (AdCheckUtil.isActivityRunning(BannerAd3.this.activity))) {
						BannerAd3.this.nativeAd.loadAD(BannerAd3.this.adCount);
					}
				}
				}
			}
		};
		this.refreshTask = new Runnable() {
			@Override
			public final void run() {
				boolean inactive = false;
				if ((BannerAd3.this.activity == null) || (BannerAd3.this.activity.isFinishing())) {
					inactive = true;
				}
				if (!inactive) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						inactive = BannerAd3.this.activity.isDestroyed();
					}
				}
				if ((BannerAd3.this.nativeAd != null) && (!inactive)) {
					new Thread(new Runnable() {
						@Override
						public final void run() {
							try {
								for (final ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) BannerAd3.this.activity
										.getSystemService("activity")).getRunningAppProcesses()) {
									if (appProcess.processName.equals(BannerAd3.this.activity.getPackageName())) {
										// 100 and 200 are the foreground and visible importance levels
										if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
											BannerAd3.this.refreshHandler.sendEmptyMessage(1);
											AdLogger.log("ad", "loop banner FOREGROUND");
										}
										else {
											BannerAd3.this.refreshHandler.sendEmptyMessage(0);
											AdLogger.log("ad", "loop banner BACKGROUND");
										}
										return;
									}
								}
							} catch (Exception ex) {
								BannerAd3.this.refreshHandler.sendEmptyMessage(-1);
								AdLogger.log("ad", "loop banner err:" + ex);
							}
						}
					}).start();
				}
			}
		};
		// Errors from the early release are only printed, so construction continues.
		try {
			this.releaseBanner();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.activity = activity;
		this.autoShow = visible;
		this.bannerContainer = viewGroup;
		this.target = target;
		this.listener = listener;
		this.defaultHeight = DensityUtils.dp2px(activity, 50.0f);
		if (this.bannerContainer != null) {
			final int height = this.bannerContainer.getLayoutParams().height;
			if (height > 0) {
				this.defaultHeight = height;
			}
		}
		this.startNativeLoad();
	}

	/**
	 * Creates its own FrameLayout container and overlays it on the activity content at the top or
	 * bottom.
	 */
	private BannerAd3(final Activity activity, final BannerPosition bannerPosition, final int bannerMargin,
			final boolean visible, final String target, final ADListener listener) {
		this.bannerPosId = "";
		this.nativePosId = "";
		this.nativeAdData = null;
		this.adCount = 1;
		this.nativeRequested = false;
		this.bannerFallback = true;
		this.refreshHandler = new Handler() {
			@Override
			public final void handleMessage(final Message msg) {
				switch (msg.what) {
				case -1:
				case 0: {
					if ((BannerAd3.this.bannerView == null) || (!(BannerAd3.this.bannerView instanceof BannerView))) {
						try {
							BannerAd3.this.refreshHandler.removeCallbacks(BannerAd3.this.refreshTask);
							if (BannerAd3.this.refresh > 0) {
								BannerAd3.this.refreshHandler
										.postDelayed(BannerAd3.this.refreshTask, BannerAd3.this.refresh * 1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					break;
				}
				case 1: {
					if ((BannerAd3.this.nativeAd != null) && (AdCheckUtil.isActivityRunning(BannerAd3.this.activity))) {
						BannerAd3.this.nativeAd.loadAD(BannerAd3.this.adCount);
					}
				}
				}
			}
		};
		this.refreshTask = new Runnable() {
			@Override
			public final void run() {
				boolean inactive = false;
				if ((BannerAd3.this.activity == null) || (BannerAd3.this.activity.isFinishing())) {
					inactive = true;
				}
				if (!inactive) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						inactive = BannerAd3.this.activity.isDestroyed();
					}
				}
				if ((BannerAd3.this.nativeAd != null) && (!inactive)) {
					new Thread(new Runnable() {
						@Override
						public final void run() {
							try {
								for (final ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) BannerAd3.this.activity
										.getSystemService("activity")).getRunningAppProcesses()) {
									if (appProcess.processName.equals(BannerAd3.this.activity.getPackageName())) {
										// 100 and 200 are the foreground and visible importance levels
										if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
											BannerAd3.this.refreshHandler.sendEmptyMessage(1);
											AdLogger.log("ad", "loop banner FOREGROUND");
										}
										else {
											BannerAd3.this.refreshHandler.sendEmptyMessage(0);
											AdLogger.log("ad", "loop banner BACKGROUND");
										}
										return;
									}
								}
							} catch (Exception ex) {
								BannerAd3.this.refreshHandler.sendEmptyMessage(-1);
								AdLogger.log("ad", "loop banner err:" + ex);
							}
						}
					}).start();
				}
			}
		};
		try {
			this.releaseBanner();
		} catch (Exception e) {
			AdLogger.error("ad", "initBanner.destory", e);
		}
		this.activity = activity;
		this.autoShow = visible;
		this.listener = listener;
		this.target = target;
		this.defaultHeight = DensityUtils.dp2px(activity, 50.0f);
		if (this.activity != null) {
			// Full width and the default 50 dp height. The margin is applied to the edge the
			// banner sits on.
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.defaultHeight);
			int gravity;
			// Any position other than TOP, including null, places the banner at the bottom.
			if (bannerPosition == BannerPosition.TOP) {
				layoutParams.topMargin = bannerMargin;
				gravity = 49;
			}
			else {
				layoutParams.bottomMargin = bannerMargin;
				gravity = 81;
			}
			layoutParams.gravity = gravity;
			this.bannerContainer = new FrameLayout(activity);
			// addContentView adds the container above the existing content instead of inside a
			// layout the caller owns.
			this.activity.addContentView(this.bannerContainer, layoutParams);
			this.isWindow = true;
		}
		this.startNativeLoad();
	}

	/**
	 * Lazily fetches and caches the BannerView position id (type 0). An empty result is logged and
	 * retried on the next call.
	 */
	private String getBannerPosId(final Context context) {
		if (TextUtils.isEmpty(this.bannerPosId)) {
			this.bannerPosId = ADShow.getInstance().getPOSID(context, 0, this.target, 1);
			if (TextUtils.isEmpty(this.bannerPosId)) {
				AdLogger.error("ad", "广告条ID空", new Exception("1->0-> null"));
			}
			else {
				final AdSlot2 slot = ADShow.getInstance().getSlot(context, 0, this.target, 1);
				if (slot != null) {
					// showClose follows the slot's closeFlag. getNativePosId writes the same
					// field, so whichever fetch runs last decides it.
					this.showClose = (slot.closeFlag == 1);
				}
			}
		}
		return this.bannerPosId;
	}

	private void startNativeLoad() {
		// The reporting flag is read once here and reused by every later report call.
		this.isReport = ADShow.isReport(activity);
		final String nativePosId = this.getNativePosId(activity);
		// With no native id, the BannerView path is used from the start.
		if ((nativePosId == null) || (nativePosId.length() <= 0)) {
			this.fallbackToBanner();
			return;
		}
		// Set before the precondition check, so loadAd takes the native path once construction
		// succeeds.
		this.nativeRequested = true;
		this.checkPreconditions();
		// The app id and position id both come from type 10. Callbacks go to a
		// NativeBannerListener3 bound to this instance.
		this.nativeAd = new NativeAD(activity,
				ADShow.getInstance().getAppId(activity, 10, this.target, 1), nativePosId,
				new NativeBannerListener3(this));
		if (this.nativeAd == null) {
			this.fallbackToBanner();
			return;
		}
		if (this.isReport) {
			AdReporter.reportRequest(activity, 1, 10, this.getNativePosId(activity));
		}
		this.nativeAd.loadAD(this.adCount);
	}

	/**
	 * Builds and loads a native ad for a caller-supplied id. Reporting still uses the cached id
	 * from getNativePosId.
	 */
	private void loadNativeAd(final String nativePosId) {
		this.nativeRequested = true;
		this.checkPreconditions();
		this.nativeAd = new NativeAD(activity,
				ADShow.getInstance().getAppId(activity, 10, this.target, 1), nativePosId,
				new NativeBannerListener3(this));
		if (this.nativeAd == null) {
			this.fallbackToBanner();
			return;
		}
		if (this.isReport) {
			AdReporter.reportRequest(activity, 1, 10, this.getNativePosId(activity));
		}
		this.nativeAd.loadAD(this.adCount);
	}

	/**
	 * Package-visible so NativeBannerListener3 can report against it. A missing id is only
	 * debug-logged, because the caller falls back to BannerView.
	 */
	final String getNativePosId(final Context context) {
		if (TextUtils.isEmpty(this.nativePosId)) {
			this.nativePosId = ADShow.getInstance().getPOSID(context, 10, this.target, 1);
			if (TextUtils.isEmpty(this.nativePosId)) {
				AdLogger.debug("ad", "广告条ID空 1->10-> null");
			}
			else {
				final AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, this.target, 1);
				if (slot != null) {
					this.showClose = (slot.closeFlag == 1);
				}
			}
		}
		return this.nativePosId;
	}

	/**
	 * Switches loadAd to the BannerView path. Errors are rethrown unchecked, so callers such as
	 * NativeBannerListener3 must catch them.
	 */
	final void fallbackToBanner() {
		// Clearing the flag makes loadAd build a BannerView instead of reloading the native ad.
		this.nativeRequested = false;
		this.checkPreconditions();
		try {
			if (this.refreshHandler != null) {
				// Stops the native refresh loop so it cannot reload a native ad after the switch.
				this.refreshHandler.removeCallbacks(this.refreshTask);
			}
			// Hides the container until BannerListener.onADReceiv shows it, unless the caller
			// asked for automatic display.
			if (!this.autoShow) {
				this.setVisible(false);
			}
			// Posting to the container runs loadAd on its UI thread 100 ms later, after the
			// current callback returns.
			this.bannerContainer.postDelayed(new Runnable() {
				@Override
				public final void run() {
					BannerAd3.this.loadAd();
				}
			}, 100L);
		} catch (Exception e) {
			AdLogger.error("ad", "init", e);
			if (this.bannerView != null) {
				this.releaseBanner();
			}
			throw sneakyThrow(new Exception("初始化失败"));
		}
	}

	/**
	 * Stops both refresh mechanisms and empties the container. The bannerView reference itself is
	 * kept.
	 */
	private void releaseBanner() {
		if (this.refreshHandler != null) {
			this.refreshHandler.removeCallbacks(this.refreshTask);
		}
		if ((this.bannerView != null) && (this.bannerView instanceof BannerView)) {
			((BannerView) this.bannerView).setRefresh(0);
		}
		if (this.bannerContainer != null) {
			this.bannerContainer.removeAllViews();
		}
	}

	/**
	 * Each failure first notifies the listener, then throws unchecked, so the caller gets both an
	 * onError and an exception.
	 */
	private void checkPreconditions() {
		if (!AdCheckUtil.isActivityRunning(activity)) {
			if (this.listener != null) {
				this.listener.onError(new ADError(-1, "Activity is not running"));
			}
			final Exception exception = new Exception("Activity is not running");
			AdLogger.error("ad", "adbanner.precondition", exception);
			throw sneakyThrow(exception);
		}
		if (this.bannerContainer == null) {
			if (this.listener != null) {
				this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			final Exception exception = new Exception("广告位置容器不能为null");
			AdLogger.error("ad", "adbanner.precondition", exception);
			throw sneakyThrow(exception);
		}
	}

	@Override
	public final void loadAd() {
		// A manual load cancels any scheduled native refresh.
		if (this.refreshHandler != null) {
			this.refreshHandler.removeCallbacks(this.refreshTask);
		}
		// Re-arms the one-time error and fallback handling for this request.
		this.bannerFallback = true;
		if (!this.nativeRequested) {
			if ((this.bannerView != null) && (this.bannerView instanceof BannerView)) {
				((BannerView) this.bannerView).setRefresh(0);
			}
			// Detaches the previous BannerView or native view before building a new one.
			if (this.bannerContainer.getChildCount() > 0) {
				this.bannerContainer.removeAllViews();
			}
			String posId;
			// An empty id is replaced by a fixed placeholder id, so a request is still made.
			if (AdCheckUtil.isEmpty(posId = this.getBannerPosId(this.activity))) {
				posId = "11111111";
			}
			final BannerView bannerView = new BannerView(this.activity,
					ADSize.BANNER,
					ADShow.getInstance().getAppId(this.activity, 0, this.target, 1), posId);
			// Starts the BannerView with a 30-second refresh, the same floor that setRefresh
			// enforces.
			bannerView.setRefresh(30);
			bannerView.setShowClose(this.showClose);
			bannerView.setADListener(new BannerListener());
			if (this.bannerContainer != null) {
				this.bannerContainer.removeAllViews();
			}
			this.bannerView = bannerView;
			// Fills the width at the stored default height.
			this.bannerContainer.addView(this.bannerView,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.defaultHeight));
			try {
				// An unparsable color is ignored, leaving the view's own background.
				this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
			} catch (Exception ex) {
			}
			if (this.isReport) {
				AdReporter.reportRequest(this.activity, 1, 0, posId);
			}
			((BannerView) this.bannerView).loadAD();
		}
		else if (this.nativeAd != null) {
			if (this.isReport) {
				AdReporter.reportRequest(this.activity, 1, 10, this.getNativePosId(this.activity));
			}
			this.nativeAd.loadAD(this.adCount);
		}
	}

	@Override
	public final void removeBanner() {
		try {
			this.releaseBanner();
		} catch (Exception ex) {
			AdLogger.error("ad", "remove banner", ex);
		}
	}

	@Override
	public final void setBackgroupColor(final String defaultBgColor) {
		// An empty color becomes fully transparent.
		this.defaultBgColor = (AdCheckUtil.isEmpty(defaultBgColor) ? "#00000000" : defaultBgColor);
		if (this.bannerView != null) {
			try {
				this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public final void setRefresh(final int refresh) {
		this.refresh = refresh;
		if (this.refresh < 30) {
			if (this.refresh != 0) {
				this.refresh = 30;
			}
		}
		if (this.refresh > 120) {
			this.refresh = 120;
		}
		// With no view yet, the value is only stored, and NativeBannerListener3 uses it after the
		// first native load.
		if (this.bannerView != null) {
			if (this.bannerView instanceof BannerView) {
				((BannerView) this.bannerView).setRefresh(this.refresh);
			}
			else {
				// Native views are refreshed through refreshTask, restarted here with the new
				// interval.
				this.refreshHandler.removeCallbacks(this.refreshTask);
				if (this.refresh > 0) {
					this.refreshHandler.postDelayed(this.refreshTask, this.refresh * 1000);
				}
			}
		}
	}

	@Override
	public final void setShowClose(final boolean showClose) {
		this.showClose = showClose;
		if (this.bannerView != null) {
			try {
				if (this.bannerView instanceof BannerView) {
					((BannerView) this.bannerView).setShowClose(showClose);
				}
				else {
					((AdNativeBanner) this.bannerView).closeView.setVisibility(showClose ? View.VISIBLE : View.GONE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				AdLogger.error("ad", "banner setShowClose:", ex);
			}
		}
	}

	@Override
	public final void setSubtitleColor(final String subtitleColor) {
		this.subtitleColor = subtitleColor;
		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setSubtitleColor(subtitleColor);
			}
		}
	}

	@Override
	public final void setSubtitleFontSize(final float subtitleFontSize) {
		this.subtitleFontSize = subtitleFontSize;
		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setSubtitleFontSize(subtitleFontSize);
			}
		}
	}

	@Override
	public final void setTitleColor(final String titleColor) {
		this.titleColor = titleColor;
		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setTitleColor(titleColor);
			}
		}
	}

	@Override
	public final void setTitleFontSize(final float titleFontSize) {
		this.titleFontSize = titleFontSize;
		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setTitleFontSize(titleFontSize);
			}
		}
	}

	@Override
	public final void setVisible(final boolean autoShow) {
		this.autoShow = autoShow;
		if (this.isReport) {
			if (autoShow) {
				if (this.nativeRequested) {
					AdReporter.reportShow(this.activity, 1, 10, this.getNativePosId(this.activity));
				}
				else {
					AdReporter.reportShow(this.activity, 1, 0, this.getBannerPosId(this.activity));
				}
			}
		}
		if (this.bannerContainer != null) {
			this.bannerContainer.setVisibility(autoShow ? View.VISIBLE : View.GONE);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased, so the original exception is thrown unchanged. Callers write throw
		// sneakyThrow(...) so the compiler treats the call as ending the method.
		throw (T) thrown;
	}

	/**
	 * Callbacks from the BannerView created in loadAd, all counted against the banner id (type 0).
	 */
	final class BannerListener extends AbstractBannerADListener {
		@Override
		public void onADClicked() {
			super.onADClicked();
			if (BannerAd3.this.isReport) {
				AdReporter.reportClick(BannerAd3.this.activity, 1, 0,
						BannerAd3.this.getBannerPosId(BannerAd3.this.activity));
			}
		}

		@Override
		public void onADCloseOverlay() {
			super.onADCloseOverlay();
		}

		@Override
		public void onADClosed() {
			// A close in the SDK banner is passed to the listener as onClose.
			super.onADClosed();
			if (BannerAd3.this.listener != null) {
				BannerAd3.this.listener.onClose();
			}
		}

		@Override
		public void onADExposure() {
			super.onADExposure();
		}

		@Override
		public void onADLeftApplication() {
			super.onADLeftApplication();
		}

		@Override
		public void onADOpenOverlay() {
			super.onADOpenOverlay();
		}

		public void onADReceiv() {
			// The first success clears bannerFallback, so later failures are no longer forwarded
			// as onError.
			BannerAd3.this.bannerFallback = false;
			if (BannerAd3.this.isReport) {
				AdReporter.reportLoaded(BannerAd3.this.activity, 1, 0,
						BannerAd3.this.getBannerPosId(BannerAd3.this.activity));
			}
			// onSuccess and the automatic show both happen only when a listener is set and a view
			// exists.
			if ((BannerAd3.this.listener != null) && (BannerAd3.this.bannerView != null)) {
				BannerAd3.this.listener.onSuccess();
				if (BannerAd3.this.autoShow) {
					BannerAd3.this.setVisible(true);
				}
			}
		}

		public void onNoAD(final AdError adError) {
			// Only the first failure after loadAd reaches the listener. Reporting and logging
			// happen on every failure.
			if (BannerAd3.this.listener != null) {
				if (BannerAd3.this.bannerFallback) {
					BannerAd3.this.bannerFallback = false;
					BannerAd3.this.listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
				}
			}
			if (BannerAd3.this.isReport) {
				AdReporter.reportError(BannerAd3.this.activity, 1, 0,
						BannerAd3.this.getBannerPosId(BannerAd3.this.activity), adError.getErrorMsg());
			}
			AdLogger.error("ad", "adbanner.onNoAD",
					new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
		}
	}

	/**
	 * Click handler for the whole native view.
	 */
	final class NativeClickListener implements View.OnClickListener {
		private NativeADDataRef adData;

		NativeClickListener(final NativeADDataRef adData) {
			super();
			this.adData = adData;
		}

		@Override
		public void onClick(final View view) {
			if (this.adData != null) {
				// Forwards the click to the ad data, then reports it against the native id.
				this.adData.onClicked(view);
			}
			if (BannerAd3.this.isReport) {
				AdReporter.reportClick(BannerAd3.this.activity, 1, 10,
						BannerAd3.this.getNativePosId(BannerAd3.this.activity));
			}
		}
	}

	/**
	 * Attached to a native view's close button only when showClose was true at render time.
	 */
	final class CloseClickListener implements View.OnClickListener {
		private ViewGroup container;
		private NativeADDataRef adData;

		CloseClickListener(final ViewGroup container, final NativeADDataRef adData) {
			super();
			this.container = container;
			this.adData = adData;
		}

		@Override
		public void onClick(final View view) {
			// Notifies onClose, then empties the container. If either step throws, the release is
			// tried once more.
			try {
				if (BannerAd3.this.listener != null) {
					BannerAd3.this.listener.onClose();
				}
				BannerAd3.this.releaseBanner();
			} catch (Exception ex) {
				AdLogger.error("ad", "adnativecustombanner.closedClick", ex);
				try {
					BannerAd3.this.releaseBanner();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
