/*
 * Loads template native ads for a list and hands the views to the caller instead of placing them
 * itself. The constructor checks the context, resolves the slot and app IDs, and builds a
 * NativeExpressAD sized full width with automatic height. The caller then calls loadAd, and
 * ListAdListener stores the loaded views and forwards them through onLoaded. Closes are only
 * passed on to the listener, and destory destroys the views from the latest load.
 */
package com.calvoria.ij.interstitial;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeExpressListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeExpressList;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生广告（列表）
 * 
 */
public final class NativeExpressListLoader extends ANativeExpressList {
	// 广告管理器
	private NativeExpressAD nativeAd;
	private String posIdKey = "NativeExpressPosID";
	private String videoPosIdKey = "NativeExpressSupportVideoPosID";
	/**
	 * Set to the SDK's own list on each load; null until the first load arrives.
	 */
	private List<NativeExpressADView> adViews;
	/**
	 * Cached slot IDs; an empty string means not fetched yet, so a failed lookup is retried.
	 */
	private String posId = "";
	private String videoPosId = "";
	/**
	 * Set only on NATIVE_VIDEO views; of all the playback events, only errors are logged.
	 */
	private NativeExpressMediaListener mediaListener = new NativeExpressMediaListener() {
		@Override
		public void onVideoInit(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoLoading(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoReady(NativeExpressADView nativeExpressADView, long duration) {
		}

		@Override
		public void onVideoStart(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoPause(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoComplete(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoError(NativeExpressADView nativeExpressADView,
                                 AdError adError) {
			AdLogger.error("ad", "adnativeexpresslist.onVideoError",
					new Exception(adError == null ? "视频播放失败" : (adError
							.getErrorCode() + "," + adError.getErrorMsg())));
		}

		@Override
		public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
		}
	};

	private NativeExpressListLoader() {
	}

	/**
	 * 广告数构建器
	 * 
	 * @param context 上下文
	 * @param isVideo 是否支持视频
	 * @param listener 回调监听
	 */
	public NativeExpressListLoader(Context context, boolean isVideo,
                                   ADNativeExpressListListener listener) {
		super();
		// The catch rethrows unchanged, so when a precondition fails, no nativeAd is built and the
		// constructor exits with that exception.
		try {
			this.context = context;
			this.listener = listener;
			this.isVideo = isVideo;
			checkPreconditions();
			// isVideo picks both the video slot ID and the matching app ID.
			String posId = isVideo ? fetchVideoPosId(context) : fetchPosId(context);
			nativeAd = new NativeExpressAD(context, buildAdSize(), ADShow
					.getInstance().getAppId(context,
							this.isVideo ? 6 : 3,
							"GroupIndex", 1), posId,
					new ListAdListener());
			nativeAd.setVideoOption(new VideoOption.Builder()
					.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI
																		// 环境下可以自动播放视频
					.setAutoPlayMuted(false) // 自动播放时不静音
					.build());
			nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 获得广告尺寸
	 * 
	 * @return 广告尺寸
	 */
	private static ADSize buildAdSize() {
		// Every ad spans the full width and takes its height from its content, whatever row it is
		// placed in.
		return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
	}

	private String fetchPosId(Context context) {
		if (TextUtils.isEmpty(posId)) {
			posId = ADShow.getInstance().getPOSID(context,
					3, "GroupIndex",
					1);
			if (TextUtils.isEmpty(posId))
				AdLogger.error(
						"ad",
						"原生广告（模板）ID空",
						new Exception("1->3-> null"));
		}
		return posId;
	}

	private String fetchVideoPosId(Context context) {
		if (TextUtils.isEmpty(videoPosId)) {
			videoPosId = ADShow.getInstance().getPOSID(context,
					6, "GroupIndex",
					1);
			if (TextUtils.isEmpty(videoPosId))
				AdLogger.error(
						"ad",
						"原生广告（模板）ID空",
						new Exception("1->6-> null"));
		}
		return videoPosId;
	}

	// 前置条件不满足时以未声明的受检异常抛出
	private void checkPreconditions() {
		// A null context is reported to the listener and then thrown; an empty slot ID is only
		// reported, and construction continues.
		try {
			if (context == null) {
				if (listener != null) {
					listener.onError(new ADError(-1,
							"Context不能为null"));
				}
				Exception ex = new Exception("Context不能为null");
				AdLogger.error("ad", "adnativeexpresslist.precondition", ex);
				throw ex;
			}

			String posId = isVideo ? fetchVideoPosId(context) : fetchPosId(context);
			if (posId == null || posId.length() == 0) {
				AdLogger.warn("ad", "不支持的广告类型");
				if (listener != null)
					listener.onError(new ADError(-1,
							"不支持的广告类型"));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public synchronized void destory() {
		// Clearing this list also empties the list the SDK handed to onADLoaded, since both are
		// the same object.
		if (adViews != null) {
			try {
				for (NativeExpressADView ad : adViews) {
					if (ad != null)
						ad.destroy();
				}
				adViews.clear();
			} catch (Exception ex) {
				AdLogger.error("ad", "destroy", ex);
			}
		}
	}

	@Override
	public void loadAd(int count) {
		// Does nothing if construction failed; the count is clamped to at least 1, so 0 requests
		// one ad.
		if (nativeAd != null)
			nativeAd.loadAD(count <= 0 ? 1 : count);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	final class ListAdListener implements
			NativeExpressAD.NativeExpressADListener {
		@Override
		public void onADLoaded(List<NativeExpressADView> ads) {
			// Stored even without a listener so that destory can still reach these views.
			adViews = ads;
			if (listener != null) {
				List<View> views = new ArrayList<View>();
				// Video views get the logging media listener, then every view is handed out as a
				// plain View in load order.
				for (NativeExpressADView adView : ads) {
					// 2 为视频广告
					if (adView.getBoundData().getAdPatternType() == AdPatternType.NATIVE_VIDEO)
						adView.setMediaListener(mediaListener);
					views.add(adView);
				}
				listener.onLoaded(views);
			}
		}

		@Override
		public void onRenderFail(NativeExpressADView adView) {
			AdLogger.error("ad", "adnativeexpresslist.onRenderFail",
					new Exception("渲染广告失败"));
		}

		@Override
		public void onRenderSuccess(NativeExpressADView adView) {
		}

		@Override
		public void onADExposure(NativeExpressADView adView) {
		}

		@Override
		public void onADClicked(NativeExpressADView adView) {
		}

		@Override
		public void onADClosed(NativeExpressADView adView) {
			// The closed view is only passed on; this class neither removes it from adViews nor
			// destroys it.
			if (listener != null && context != null)
				listener.onClosed(adView);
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

		@Override
		public void onNoAD(AdError error) {
			if (listener != null) {
				// The SDK's code and message reach the listener unchanged and are also logged.
				listener.onError(new ADError(error.getErrorCode(), error
						.getErrorMsg()));
			}
			AdLogger.error("ad", "adnativeexpresslist.onNoAD", new Exception(
					error.getErrorCode() + "," + error.getErrorMsg()));
		}
	}
}
