/*
 * Requests template native ads from the SDK's NativeExpressAD and shows them in a view container.
 * The container is either one the caller passes in, or a FrameLayout this class adds over the
 * activity's content at given dp margins. Each public constructor first tears down earlier state,
 * then stores the layout settings in inherited fields and calls requestAd. requestAd checks
 * preconditions, builds the NativeExpressAD and posts loadAd on the container. The SDK then calls
 * back into ContainerAdListener: loaded views go through addViews, and a close either rebuilds the
 * whole setup or removes just that view, depending on canClosed.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeExpressListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeExpress;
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
 * 原生广告（模板）
 * 
 */
public final class NativeExpressBanner extends ANativeExpress {
	/**
	 * Rebuilt by every requestAd; the listener callbacks in addViews and onRenderFail fire only
	 * while it is non-null.
	 */
	private NativeExpressAD expressAd = null;

	private String posIdKey = "NativeExpressPosID";
	private String videoPosIdKey = "NativeExpressSupportVideoPosID";
	/**
	 * Views currently on screen; addViews refills this same list in place, and releaseViews
	 * destroys each entry before clearing it.
	 */
	private List<NativeExpressADView> adViews = new ArrayList<NativeExpressADView>();
	/**
	 * Cached slot IDs fetched lazily; an empty string means not fetched, so a failed lookup is
	 * retried on the next call.
	 */
	private String posId = "";
	private String videoPosId = "";
	/**
	 * Attached only to views whose bound data is NATIVE_VIDEO; of all the playback events, only
	 * errors are acted on, by logging them.
	 */
	private NativeExpressMediaListener mediaListener = new NativeExpressMediaListener() {
		@Override
		public void onVideoInit(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoLoading(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoReady(NativeExpressADView nativeExpressADView,
				long duration) {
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
			// A null adError still produces a logged exception, carrying a fixed message instead
			// of the code and text.
			AdLogger.error("ad", "adnativeexpress.onVideoError",
					new Exception(adError == null ? "视频播放失败" : (adError.getErrorCode()+","+adError.getErrorMsg())));
		}

		@Override
		public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
		}

		@Override
		public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
		}
	};

	private NativeExpressBanner() {
	}

	/**设置广告显示区域
	 * @param activity 屏幕
	 * @param width 广告宽度
	 * @param height 广告高度
	 * @param leftMargin 广告显示区域距屏幕左边的边距（dp）
	 * @param topMargin 广告显示区域距屏幕顶部的边距（dp）
	 * @param autoShow 是否自动处理广告视图的显隐
	 * @param isVideo 是否支持视频
	 * @param count 请求的广告数
	 * @param listener 回调监听
	 * 
	 * @deprecated  请尽量使用{@link #NativeExpressBanner(Activity, int, int, android.view.ViewGroup, boolean, boolean, int, ADNativeExpressListener) NativeExpressBanner(Activity, int, int, android.view.ViewGroup, boolean, boolean, int, ADNativeExpressListener)}
	 */
	@Deprecated
	public NativeExpressBanner(Activity activity, int width, int height,
			int leftMargin, int topMargin, boolean autoShow, boolean isVideo,
			int count, ADNativeExpressListener listener) {
		super();
		// No container is passed here; setupWithMargins builds one from the activity.
		setupWithMargins(activity, width, height, leftMargin, topMargin, autoShow, isVideo, count,
				listener);
	}

	/**设置广告显示区域
	 * @param activity 屏幕
	 * @param width 广告宽度
	 * @param height 广告高度
	 * @param container 广告加载的边界容器
	 * @param autoShow 是否自动处理广告视图的显隐
	 * @param isVideo 是否支持视频
	 * @param count 请求的广告数
	 * @param listener 回调监听
	 */
	public NativeExpressBanner(Activity activity, int width, int height,
			ViewGroup container, boolean autoShow, boolean isVideo,
			int count, ADNativeExpressListener listener) {
		super();
		setupWithContainer(activity, width, height, container, autoShow, isVideo,
				count, listener);
	}

	/**获得广告尺寸
	 * @return 广告尺寸
	 */
	private ADSize buildAdSize() {
		// Uses whatever width and height were last stored by a setup method or by setAdSize.
		return new ADSize(width < 0 ? width : width, height < 0 ? height
				: height);
	}

	private String fetchPosId(Context context) {
		// ADShow is queried only while the cache is empty; once non-empty, the value is kept for
		// the object's lifetime.
		if (TextUtils.isEmpty(posId)) {
			posId = ADShow.getInstance().getPOSID(context, 3,
					"GroupIndex", 1);
			// An empty result is logged but still returned, and requestAd passes it on to
			// NativeExpressAD.
			if (TextUtils.isEmpty(posId))
				AdLogger.error("ad", "原生广告（模板）ID空", new Exception("1->3-> null"));
		}
		return posId;
	}

	/**设置广告显示区域
	 * @param activity 屏幕
	 * @param width 广告宽度
	 * @param height 广告高度
	 * @param leftMargin 广告显示区域距屏幕左边的边距（dp）
	 * @param topMargin 广告显示区域距屏幕顶部的边距（dp）
	 * @param autoShow 是否自动处理广告视图的显隐
	 * @param isVideo 是否支持视频
	 * @param count 请求的广告数
	 * @param listener 回调监听
	 */
	private void setupWithMargins(Activity activity, int width, int height, int leftMargin,
			int topMargin, boolean autoShow, boolean isVideo, int count,
			ADNativeExpressListener listener) {
		try {
			// Clears old views and, if this object added one, detaches the old overlay frame
			// before the fields are overwritten; this matters when onADClosed calls back in here.
			// Failures are only printed.
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.width = width;
		this.height = height;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		this.isVideo = isVideo;
		this.activity = activity;
		this.autoShow = autoShow;
		// Counts of zero or less become 1; for example, count -3 requests a single ad.
		this.loadCount = count<=0 ? 1 : count;
		this.listener = listener;
		// With a null activity no frame is built, and requestAd then fails in checkPreconditions.
		if(this.activity!=null){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Margins arrive in dp and are converted to pixels for the centered frame.
			params.topMargin = DensityUtils.dp2px(activity, topMargin);
			params.leftMargin = DensityUtils.dp2px(activity, leftMargin);
			params.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
			this.activity.addContentView(container, params);
			// Marks the container as owned by this object, so destroy detaches it and addViews
			// puts a ScrollView around several ads.
			this.isWindow = true;
		}
		
		requestAd(container);
	}
	
	/**设置广告显示区域
	 * @param activity 屏幕
	 * @param width 广告宽度
	 * @param height 广告高度
	 * @param container 广告加载的边界容器
	 * @param autoShow 是否自动处理广告视图的显隐
	 * @param isVideo 是否支持视频
	 * @param count 请求的广告数
	 * @param listener 回调监听
	 */
	private void setupWithContainer(Activity activity, int width, int height, ViewGroup container,
			boolean autoShow, boolean isVideo, int count,
			ADNativeExpressListener listener) {
		try {
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.width = width;
		this.height = height;
		this.isVideo = isVideo;
		this.activity = activity;
		this.autoShow = autoShow;
		// The caller keeps this container; destroy only empties it unless isWindow is set.
		this.container = container;
		this.loadCount = count<=0 ? 1 : count;
		this.listener = listener;
		requestAd(container);
	}

	private void requestAd(ViewGroup container){
		// Throws for a null activity or container before anything is built; an empty slot ID is
		// only reported to the listener, and the request still goes ahead.
		checkPreconditions();
		// isVideo selects both this slot ID and the matching app ID passed below.
		String posId = isVideo ? fetchVideoPosId(activity) : fetchPosId(activity);
		
		expressAd = new NativeExpressAD(activity, buildAdSize(), ADShow.getInstance().getAppId(activity, isVideo ? 6 : 3, "GroupIndex", 1), posId, new ContainerAdListener());
		expressAd.setVideoOption(new VideoOption.Builder()
	    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI 环境下可以自动播放视频
	    .setAutoPlayMuted(false) // 自动播放时不静音
	    .build());
		expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		// Hidden until shown by the caller, although addViews sets the container VISIBLE whenever
		// ads are added.
		if (!autoShow) // 控制广告是否显示
			setVisible(false);
		// 延迟100毫秒再加载广告
		container.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadAd(loadCount);
			}
		}, 100);
	}
	/**
	 * 显示广告视图
	 */
	private synchronized void addViews(List<NativeExpressADView> ads) {
		// Destroys the views from the previous load before the new ones replace them.
		releaseViews();
		try {
			// A failed check throws here; the catch below only logs it, because the listener has
			// already been told.
			checkPreconditions();
			if (container != null) {
				if (container.getVisibility() != View.VISIBLE) {
					container.setVisibility(View.VISIBLE);
				}
				// Removes leftovers from an earlier load, such as a previous LinearLayout or
				// ScrollView wrapper.
				if (container.getChildCount() > 0) {
					container.removeAllViews();
				}
				if(adViews == null){
					adViews = ads;
				}else{
					adViews.clear();
					adViews.addAll(ads);
				}
				LinearLayout layout = null;
				if (adViews != null) {
					ViewGroup.LayoutParams layoutParams = null;
					// A single ad goes straight into the container. Two or more are stacked in a
					// vertical LinearLayout, which is wrapped in a ScrollView only on the window
					// path.
					if (adViews.size() > 1) {
						layout = new LinearLayout(activity);
						layout.setOrientation(LinearLayout.VERTICAL);
						layoutParams = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						
						if(isWindow){
							ScrollView scrollView = new ScrollView(activity);
							container.addView(scrollView);
							scrollView.addView(layout, layoutParams);
						}else{
							container.addView(layout, layoutParams);
						}
					}
					// Each view is attached first and then rendered; the render outcome arrives
					// through onRenderSuccess or onRenderFail.
					for (NativeExpressADView nativeExpressADView : adViews) {
						// 2 为视频广告
						if (nativeExpressADView.getBoundData().getAdPatternType() == AdPatternType.NATIVE_VIDEO){
							nativeExpressADView.setMediaListener(mediaListener);
						}

						if(layout == null){
							container.addView(nativeExpressADView);
						}else{
							layout.addView(nativeExpressADView);
						}
						nativeExpressADView.render();
					}
				}
				// onSuccess fires once per load, after every view has been attached.
				if(listener !=null && expressAd != null){
					listener.onSuccess();
				}
			} else {
				if(listener !=null && expressAd != null){
					listener.onError(new ADError(-1,"广告容器为null"));
				}
				try {
					destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			AdLogger.error("ad", "addAd", ex);
		}
	}

	private String fetchVideoPosId(Context context) {
		if (TextUtils.isEmpty(videoPosId)) {
			videoPosId = ADShow.getInstance().getPOSID(context,
					6, "GroupIndex", 1);
			if (TextUtils.isEmpty(videoPosId)){
				AdLogger.error("ad", "原生广告（模板）ID空", new Exception("1->6-> null"));
			}
		}
		return videoPosId;
	}

	/**
	 * 销毁已加载的广告视图
	 */
	private synchronized void releaseViews() {
		// An exception part way through leaves the remaining views in the list and is only logged.
		if (adViews != null) {
			try {
				for(NativeExpressADView ad : adViews){
					if(ad!=null)
						ad.destroy();
				}
				adViews.clear();
			} catch (Exception ex) {
				AdLogger.error("ad", "destroy", ex);
			}
		}
	}

	// 前置条件不满足时以未声明的受检异常抛出
	private void checkPreconditions() {
		// Any Throwable is rethrown through sneakyThrow, so the checked Exception escapes without
		// a throws clause and reaches callers unwrapped.
		try {
			if(activity == null){
				if (listener !=null){
					listener.onError(new ADError(-1,"Activity不能为null"));
				}
				Exception ex = new Exception("Activity不能为null");
				AdLogger.error("ad", "adnativeexpress.precondition", ex);
				throw ex;
			}
			
			if(container == null){
				if (listener !=null){
					listener.onError(new ADError(-1,"广告位置容器不能为null"));
				}
				Exception ex = new Exception("广告容器不能为null");
				AdLogger.error("ad", "adnativeexpress.precondition", ex);
				throw ex;
			}
			
			// Also fills the posId or videoPosId cache that requestAd reads next.
			String posId = isVideo ? fetchVideoPosId(activity) : fetchPosId(activity);
			if(posId == null || posId.length() == 0){
				AdLogger.warn("ad", "不支持的广告类型");
				if (listener != null)
					listener.onError(new ADError(-1, "不支持的广告类型"));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void destroy(){
		releaseViews();
		try {
			// The container reference survives destroy, so setupWithContainer and onADClosed can
			// reuse it.
			if (container != null) {
				container.removeAllViews();
				// Only a frame this object added to the activity is removed from its parent; a
				// caller's container is just emptied.
				if(isWindow){
					ViewGroup parentVG = (ViewGroup)container.getParent();
					if (parentVG != null) { 
						parentVG.removeView(container);
					}
				}
			}
		} catch (Exception ex) {
			AdLogger.error("ad", "destory", ex);
		}
	}

	@Override
	public void loadAd(int count) {
		// Does nothing until requestAd has created expressAd; the count is clamped to at least 1.
		if (expressAd != null)
			expressAd.loadAD(count <= 0 ? 1 : count);
	}

	@Override
	public synchronized void setAdSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Views already loaded are resized now; the stored size is also used when requestAd next
		// builds an ad.
		if (adViews != null) {
			try {
				for(NativeExpressADView ad : adViews){
					if(ad!=null)
						ad.setAdSize(buildAdSize());
				}
			} catch (Exception ex) {
				AdLogger.error("ad", "setAdSize", ex);
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden container takes no layout space.
		if (container != null)
			container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	final class ContainerAdListener implements NativeExpressAD.NativeExpressADListener {
		@Override
		public void onADLoaded(List<NativeExpressADView> ads) {
			// addViews is synchronized with releaseViews and setAdSize, so a load callback cannot
			// interleave with a resize.
			addViews(ads);
		}

		@Override
		public void onRenderFail(NativeExpressADView adView) {
			// Reported once per failing view, so a load with several ads can produce several
			// errors after onSuccess.
			if(listener != null && expressAd != null){
				listener.onError(new ADError(-1, "渲染广告失败"));
			}
			AdLogger.error("ad", "adnativeexpress.onRenderFail", new Exception("渲染广告失败"));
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
			if(listener != null && activity !=null){
				listener.onClose(adView);
			}
			// When closing is not allowed, the ad is reloaded in place of the closed one. The
			// window path rebuilds a fresh container through setupWithMargins; otherwise the
			// caller's container is set up again.
			if(!canClosed && activity != null){
				if(isWindow){
					try {
						setupWithMargins(activity, width, height, leftMargin, topMargin, autoShow, isVideo, loadCount, listener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				else if(container!=null){
					try {
						setupWithContainer(activity, width, height, container, autoShow, isVideo, loadCount, listener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					try {
						destroy();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}else{
				// Closing is allowed here, so only the closed view is destroyed and removed. The
				// whole setup is torn down when it was the last view, was not in adViews, or
				// anything throws.
				try {
					if(adViews != null){
						if(adViews.remove(adView)){
							adView.destroy();
							if(adViews.size() == 0){
								destroy();
							}else{
								// The parent is the container or the LinearLayout wrapper,
								// depending on how many ads addViews placed.
								ViewGroup parentVG = (ViewGroup) adView.getParent();
								if(parentVG.getChildCount()>0){
									parentVG.removeView(adView);
								}else{
									destroy();
								}
							}
						}else{
							destroy();
						}
					}else{
						destroy();
					}
				} catch (Exception e) {
					try {
						destroy();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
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

		@Override
		public void onNoAD(AdError error) {
			// The SDK's error code and message are passed to the listener unchanged, then logged.
			if(listener!=null ){
				listener.onError(new ADError(error.getErrorCode(),error.getErrorMsg()));
			}
			AdLogger.error("ad", "adnativeexpress.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
		}
	}
}
