/*
 * Loads one self-rendered native media ad through the NativeMediaAD SDK, puts it in a host
 * container and follows the host's lifecycle. Each constructor records its options and calls
 * setupAd, which checks preconditions, creates the SDK loader and posts loadAd 100 ms later on the
 * container. The SDK listener hands results to onAdsLoaded, which picks an ad, builds a matching
 * view and wires click and close handlers. For video ads, success and binding wait for
 * onADVideoLoaded. adData, pasterView and hasBindView are shared by all these paths, and destroy
 * clears the first two, so every lifecycle method null-checks them.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMediaPaster;
import com.calvoria.ij.v.view.AdNative2I2T;
import com.calvoria.ij.v.view.AdNative3I;
import com.calvoria.ij.v.view.AdNativePasterView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.List;

public final class NativePaster extends ANativeMediaPaster {

	/**
	 * The ad picked by the last load. destroyData releases it and nulls it, and both destroy and
	 * onAdsLoaded call destroyData first.
	 */
	private NativeMediaADData adData; // 广告数据
	private NativeMediaAD nativeAd; // 广告
	/**
	 * Created in onAdsLoaded and nulled by destroy, so resume, pause and orientation calls are
	 * no-ops before a load and after a close.
	 */
	private AdNativePasterView pasterView; // 广告Pasterview
	/**
	 * Cached by resolvePosId. While the lookup returns empty or null, the cache stays empty and
	 * each call looks it up again.
	 */
	private String posId = "";
	
	/**
	 * Releases the ad data, then empties the container. The container is detached from its parent
	 * only when this object created it itself (isWindow); a caller-supplied container stays
	 * attached. pasterView is nulled last.
	 */
	@Override
	public final void destroy() {
		destroyData();
		try{
			if(container!=null){
				container.removeAllViews();
				if(isWindow){
					ViewGroup parent=(ViewGroup)container.getParent();
					if(parent!=null){
						parent.removeView(container);
					}
				}
			}
		}catch(Exception ex){
			AdLogger.error("ad", "destory", ex);
		}
		pasterView = null;
	}

	/**
	 * Does nothing until setupAd has built nativeAd. Clearing hasBindView lets the next video ad
	 * be bound again through setVisible or onADVideoLoaded.
	 */
	@Override
	public final void loadAd() {
		if (null != nativeAd) {
			hasBindView = false;
			nativeAd.loadAD(loadCount);
		}
	}
	
	/**
	 * Lays the media view out again for the new orientation and passes the change on to the ad
	 * data.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		if(pasterView!=null){
			pasterView.setMediaViewLayoutParams(newConfig.orientation);
		}
		if(adData!=null){
			adData.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * Forwards resume to the ad view. It is a no-op when no view exists.
	 */
	@Override
	public final void onResume() {
		if(pasterView!=null){
			pasterView.resume();
		}
	}

	/**
	 * Pauses the ad view when the host stops. It is a no-op when no view exists.
	 */
	@Override
	public final void onStop() {
		if(pasterView!=null){
			pasterView.pause();
		}
	}
	
	/**
	 * Showing reports exposure and binds a video ad that was not yet bound, for example when
	 * autoShow was false and onADVideoLoaded skipped binding. Hiding calls destroy, so a later
	 * setVisible(true) shows an empty container until loadAd runs and a new ad arrives. With a
	 * null container nothing happens.
	 */
	@Override
	public final void setVisible(boolean visible) {
		if(container!=null){
			container.setVisibility(visible?View.VISIBLE:View.GONE);
			if(visible){
				exposeView();
				if(adData!=null && adData.getAdPatternType()==AdPatternType.NATIVE_VIDEO && !hasBindView){
					bindData(adData);
				}
			}else{
				try{
					destroy();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The flag is kept for later binds, and it is applied at once only to a video ad that is
	 * already playing.
	 */
	@Override
	public final void setVolumeOn(boolean on) {
		isVolumeOn = on;
		if(adData!=null && adData.getAdPatternType()==AdPatternType.NATIVE_VIDEO && adData.isPlaying()){
			adData.setVolumeOn(isVolumeOn);
		}
	}

	private NativePaster(){}
	
	/**
	 * Builds its own centered WRAP_CONTENT FrameLayout with margins converted from dp, adds it to
	 * the activity's content and sets isWindow so destroy detaches it later. With a null activity
	 * no container is made, and setupAd's precondition check reports onError and throws out of
	 * this constructor.
	 */
	@Deprecated
	public NativePaster(Activity activity, int leftMargin, int topMargin,boolean autoShow,boolean showVideoCtrl,int showCloseTimes,ADNativeMediaPasterListener listener) {
		try {
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 selects the default: exposeView uses 5 for non-video ads, while bindData passes the
		// value unchanged.
		this.delayShowClosed=showCloseTimes;
		this.activity = activity;
		this.autoShow=autoShow;
		this.useDefaultController=showVideoCtrl;
		this.listener=listener;
		if (this.activity != null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = DensityUtils.dp2px(activity, topMargin);
			lp.leftMargin = DensityUtils.dp2px(activity, leftMargin);
			lp.gravity = Gravity.CENTER;
			container=new FrameLayout(activity);
			this.activity.addContentView(container, lp);
			isWindow = true;
		}
		setupAd(container);
	}
	

	/**
	 * @param activity 宿主activity
	 * @param container 自渲染广告父容器
	 * @param autoShow 是否自动暴露
	 * @param controllerShow 视频时是否显示sdk视频控制栏
	 * @param showCloseTimes 关闭按钮延迟显示时间。
	 * @param listener 广告回调
	 */
	public NativePaster(Activity activity,ViewGroup container,
			boolean autoShow, boolean controllerShow,int showCloseTimes, ADNativeMediaPasterListener listener) {
		try {
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
        this.delayShowClosed=showCloseTimes;
		this.activity=activity;
		this.autoShow=autoShow;
		this.useDefaultController=controllerShow;
		this.container=container;
		this.listener=listener;
		// A null activity or container makes setupAd tell the listener and then throw out of this
		// constructor.
		setupAd(container);
	}
	/**
	 * Looks up the id for kind 5 in group GroupIndex only while the cache is empty. An empty
	 * result is logged as an error, and the next call tries again.
	 */
	private String resolvePosId(Context ctx){
		if(TextUtils.isEmpty(posId)){
			posId=ADShow.getInstance().getPOSID(ctx,5,AdConstants.groupIndex,1);
			if (TextUtils.isEmpty(posId)) {
				AdLogger.error("ad", "原生视频广告（自渲染）ID空", new Exception("1->5-> null"));
			}
		}
		return posId;
	}
	/**
	 * Needs the ad, its view and the activity, and does nothing if any is missing. It reports
	 * exposure to the SDK and, for non-video ads only, sets the close delay, mapping -1 to 5 (-1
	 * gives 5, 3 stays 3). Video ads get their delay in bindData instead.
	 */
	private void exposeView() {
		if (adData != null && pasterView != null && activity != null) {
			pasterView.setMediaViewLayoutParams(activity.getResources().getConfiguration().orientation);
			adData.onExposured(pasterView);  // 广告展示上报
			if (adData.getAdPatternType() != AdPatternType.NATIVE_VIDEO) {
				pasterView.setDelayShowClosed(delayShowClosed== -1 ? 5 : delayShowClosed);
			}
		}
	}
	/**
	 * The precondition check runs first, so a null activity or container throws before any SDK
	 * object exists. An empty id only reports onError, and the loader is still built with it. With
	 * autoShow false the container starts GONE, and the load is posted 100 ms later rather than
	 * run at once.
	 */
	private void setupAd(final ViewGroup container) {
		checkPreconditions();
		String posId=resolvePosId(activity);
		nativeAd = new NativeMediaAD(activity,
				ADShow.getInstance().getAppId(activity,5,AdConstants.groupIndex,1), posId, new NativeAdListener());
		nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		if(!autoShow){
			this.container.setVisibility(View.GONE);
		}
		container.postDelayed(new Runnable(){
			@Override
			public void run() {
				loadAd();
			}
		}, 100);
	}

	/**
	 * Binds only while an ad is held and a view exists. Setting hasBindView stops setVisible from
	 * binding the same load a second time.
	 */
	private void bindData(NativeMediaADData adData) {
		if (this.adData != null && pasterView != null) {
			hasBindView = true;
			pasterView.setDelayShowClosed(delayShowClosed);
			pasterView.bind(adData, isVolumeOn, useDefaultController, listener);
		}
	}

	/**
	 * Synchronized with destroyData, so releasing the old ad and picking a new one do not
	 * interleave. A failed precondition check throws into the catch below and is logged there. An
	 * empty list makes get(0) throw, and that too is only logged, so the listener gets no
	 * callback.
	 */
	private synchronized void onAdsLoaded(List<NativeMediaADData> adList) {
		destroyData();
		try {
			checkPreconditions();
			if(container!=null)
				container.setVisibility(autoShow?View.VISIBLE:View.GONE);
			if (container != null && container.getChildCount() > 0) {
				container.removeAllViews();
			}
			adData = null;
			// Takes the first NATIVE_VIDEO ad in the list, or otherwise the first ad.
			for(int i=0;i<adList.size();i++){
				if (adList.get(i).getAdPatternType() == AdPatternType.NATIVE_VIDEO) {  // 视频
					adData = adList.get(i);
					break;
				}
			}
			if(adData==null)
				adData = adList.get(0); 
			if (container != null) {
				AdNativePasterView view = null;
				// Pattern type 3 gets the three-image view, and types 1 and 2 get the single-image
				// view. Any other type leaves view null and takes the unsupported-type branch.
				if (adData.getAdPatternType() == 3) {  // 三个图片
					AdNative3I native3i = new AdNative3I(activity);
					view = native3i;
					native3i.setImages(adData.getImgList());
					native3i.defaultLayout.setVisibility(View.GONE);
					native3i.closeLayout.setVisibility(View.VISIBLE);
					native3i.closeText.setOnClickListener(new CloseClickListener(view, adData));
				} else if (adData.getAdPatternType() == 1 || adData.getAdPatternType() == 2) {  // 图文或视频
					AdNative2I2T native2i2t = new AdNative2I2T(activity);
					view = native2i2t;
					native2i2t.setMediaImage(adData.getImgUrl());
					native2i2t.defaultLayout.setVisibility(View.GONE);
					native2i2t.closeLayout.setVisibility(View.VISIBLE);
					native2i2t.closeText.setOnClickListener(new CloseClickListener(view, adData));
				}
				// The close text and the close button share the same close handling, and a tap on
				// the rest of the view is reported to the SDK as a click.
				if (view != null) {
					pasterView = view;
					view.closeButton.setOnClickListener(new CloseClickListener(view, adData));
					container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					pasterView.setOnClickListener(new ClickListener(adData));
					// Video ads only start preloading here, and onSuccess comes later from
					// onADVideoLoaded. Other ads report success at once.
					if (adData.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
						adData.preLoadVideo();
					} else if (listener != null && nativeAd != null) {
						listener.onSuccess();
					}
					if (this.autoShow) {
						exposeView();
					}
				} else {
					if (listener != null && nativeAd != null) {
						listener.onError(new ADError(-1, "不支持的广告展示类型"));
					}
					AdLogger.error("ad", "不支持的广告展示类型:" + adData.getAdPatternType(), new Exception("不支持的广告展示类型"));
					try {
						destroy();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (listener != null && nativeAd != null) {
					listener.onError(new ADError(-1, "广告容器为null"));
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

	/**
	 * An SDK failure while destroying is logged, and adData is still cleared.
	 */
	private synchronized void destroyData() {
		if (adData != null) {
			try {
				adData.destroy();
			} catch (Exception e) {
				AdLogger.error("ad", "destroy", e);
			}
			adData = null;
		}
	}
	/**
	 * A null activity or container tells the listener, logs, and throws a checked Exception
	 * through rethrow, although no throws clause is declared. An empty position id only reports
	 * onError and returns normally.
	 */
	private void checkPreconditions(){
		try {
			if (null == activity) {
				if (listener != null) {
					listener.onError(new ADError(-1, "Activity不能为null"));
				}
				Exception ex = new Exception("Activity不能为null");
				AdLogger.error("ad", "adnativeexpress.precondition", ex);
				throw ex;
			}
			if (null == container) {
				if (listener != null) {
					listener.onError(new ADError(-1, "广告位置容器不能为null"));
				}
				Exception ex = new Exception("广告容器不能为null");
				AdLogger.error("ad", "adnativeexpress.precondition", ex);
				throw ex;
			}
			String posId=resolvePosId(activity);
			if(posId==null||posId.length()==0){
				AdLogger.debug("ad", "不支持的广告类型");
				if (listener != null) {
					listener.onError(new ADError(-1, "不支持的广告类型"));
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// 不声明受检异常直接向上抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable is thrown unchanged. The
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}

	/**
	 * Sends taps to the SDK using the ad captured when the view was built, not the current field.
	 */
	private class ClickListener implements View.OnClickListener { // 监听点击
		private NativeMediaADData adData;

		private ClickListener(NativeMediaADData adData) {
			this.adData = adData;
		}

		@Override
		public final void onClick(View v) {
			if (adData != null) {
				adData.onClicked(v);  // 点击上报
			}
		}
	}

	/**
	 * Destroys only while the outer ad field is still set, so a second tap skips destroy. If
	 * destroy throws, the error is logged and destroy is tried once more. onClose is reported on
	 * every tap.
	 */
	private class CloseClickListener implements View.OnClickListener { // 关闭
		private ViewGroup group;
		private NativeMediaADData adData;
		private boolean closed;

		private CloseClickListener(ViewGroup group, NativeMediaADData adData) {
			this.group = group;
			this.adData = adData;
		}

		@Override
		public final void onClick(View v) {
			try {
				if (group != null && NativePaster.this.adData != null && adData != null) {
					destroy();
				}
			} catch (Exception ex) {
				AdLogger.error("ad", "adnativecustom.closedClick", ex);
				try {
					destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(listener!=null)
				listener.onClose();
		}
	}

	private class NativeAdListener implements NativeMediaAD.NativeMediaADListener {
		
		/**
		 * Turns the SDK failure into an ADError with the same code and message, and it does not
		 * require nativeAd to be set.
		 */
		@Override
		public final void onNoAD(AdError error) {
			if (listener != null) {
				listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
			}
			AdLogger.error("ad", "adnativemediapaster.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
		}

		@Override
		public final void onADLoaded(List<NativeMediaADData> adList) {
			NativePaster.this.onAdsLoaded(adList);  // 广告加载完成处理
		}

		/**
		 * A null SDK error becomes code -1.
		 */
		@Override
		public final void onADError(NativeMediaADData ad, AdError error) {
			if (listener != null && nativeAd != null) {
				listener.onError(error == null ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
			}
			AdLogger.error("ad", "adnativemediapaster.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
		}

		@Override
		public final void onADExposure(NativeMediaADData ad) { // 广告曝光
			AdLogger.debug("ad", "广告曝光");
		}

		@Override
		public final void onADClicked(NativeMediaADData ad) {  // 广告点击
			AdLogger.debug("ad", "广告点击");
		}

		/**
		 * Logs the status text for every change except an app ad whose status code is 4.
		 */
		@Override
		public final void onADStatusChanged(NativeMediaADData ad) {
			boolean isDone=false;
			if(ad.isAPP() && ad.getAPPStatus()== 4){
				isDone=true;	
			}
			if(!isDone){
				AdLogger.info("ad", AdCheckUtil.getStatusMessage(ad));
			}
		}

		/**
		 * Completes the video path begun by preLoadVideo in onAdsLoaded. With autoShow the ad is
		 * exposed and bound here; without it, setVisible(true) does both later.
		 */
		@Override
		public final void onADVideoLoaded(NativeMediaADData ad) {
			AdLogger.debug("ad", "视频素材加载完成");
			if(listener!=null && nativeAd!=null){
				listener.onSuccess();
			}
			if (autoShow) {
				exposeView();
				bindData(ad);
			}
		}
	}
}
