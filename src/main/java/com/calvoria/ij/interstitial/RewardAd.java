/*
 * Loads and shows a rewarded video through RewardVideoAD, falling back through a list of position
 * ids when a request fails. loadPosIds splits the configured id string on '-' and starts with the
 * first id. requestAd builds a new SDK object for currentPosId, and on error the listener advances
 * to the next id until the list runs out. The loaded flag, set in onADLoad, gates reuse in loadAd,
 * showAd and getExpireTimestamp. When isReport is set, request, load, show, click and error events
 * are reported under the id current at that moment.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class RewardAd extends AReward {
	
	/**
	 * Set only by onADLoad and cleared by each requestAd, so it always describes the current SDK
	 * object.
	 */
	private boolean loaded; // 加载成功回调
	private boolean cached; // 缓存成功回调
	private RewardVideoAD rewardVideoAd;
	private String currentPosId = "";
	/**
	 * Fallback ids in their configured order. It is null when the lookup was empty.
	 */
	private List<String> posIds;
	
	private RewardAd(){}
	
	// 获取激励视频广告失效日期
	@Override
	public final Date getExpireTimestamp() {
		// The SDK expiry uses the elapsedRealtime clock, so the remaining time is added to
		// wall-clock now. For example, expiry 50,000 and elapsed 20,000 give an offset of 30,000
		// ms, so the result is now plus 30 s. The result is null before a load completes.
		if ((rewardVideoAd != null && loaded)) {
			long offset = rewardVideoAd.getExpireTimestamp() - SystemClock.elapsedRealtime();
			return new Date(System.currentTimeMillis() + offset);
		}
		return null;
	}

	// 加载广告
	@Override
	public final void loadAd() {
		loadAd(autoShow);
	}

	/**
	 * Replaces autoShow, which onADLoad reads. A loaded, unshown ad that is still valid is reused
	 * with no new request: it is shown only when show is true, and otherwise the call returns with
	 * no callback. An expired ad, an ad already shown, or no ad leads to a fresh id list and
	 * request.
	 */
	@Override
	public final void loadAd(boolean show) {
		autoShow = show;
		if (!AdCheckUtil.isActivityRunning(activity)) {
			if (listener != null) 
				listener.onError(new ADError(-1, "Activity is not running"));
			reportError("Activity is not running");
			return;
		}
		if (loaded && rewardVideoAd != null) {
			if (!rewardVideoAd.hasShown()) {
				long delta = 1000; //1秒提前量，防止过期
				//未过期则直接显示
				boolean notExpired=SystemClock.elapsedRealtime() < (rewardVideoAd.getExpireTimestamp() - delta);
				if(notExpired){
					if(show){  // 是否自动展示广告
						rewardVideoAd.showAD();
						reportShow(); // 展示广告
					}
				}else{
					loadPosIds(activity);
					requestAd();
				}
				return;
			}
		}
		loadPosIds(activity);
		requestAd();
	}
	
	/**
	 * Returns true only when it actually calls showAD. It never starts a new request, so a false
	 * result needs a loadAd call.
	 */
	@Override
	public final boolean showAd() {
		if (!AdCheckUtil.isActivityRunning(activity)) {
			AdLogger.error("ad", "adreward.show", new Exception("Activity is not running"));
			reportError("show -> Activity is not running");
			return false;
		}
		if (rewardVideoAd != null && loaded) {
			if (!rewardVideoAd.hasShown()) {
				long delta = 1000; //1秒提前量，防止过期
				//未过期则直接显示
				boolean notExpired=SystemClock.elapsedRealtime() < (rewardVideoAd.getExpireTimestamp() - delta);
				if(notExpired){
					rewardVideoAd.showAD();
					reportShow();
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Any precondition failure is rethrown unchanged. isReport is read once here. Without
	 * autoShow, nothing is requested until loadAd is called.
	 */
	public RewardAd(Activity activity,final boolean autoShow,String target,final ADRewardListener listener) {
		try {
			this.activity = activity;
			this.listener = listener;
			this.autoShow = autoShow;
			this.target = target;
			checkPreconditions();
			isReport = ADShow.isReport(activity);
			if (autoShow) {
				loadPosIds(activity);
				requestAd();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * A fresh SDK object is made for each attempt, and the flags are reset before loadAD so that a
	 * load from an earlier object is not counted. An empty currentPosId is still requested.
	 */
	private void requestAd() {
		rewardVideoAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity,8,target,1), currentPosId, new RewardVideoListener());
		loaded = false;
		cached = false;
		reportRequest();  // 请求广告上报
		rewardVideoAd.loadAD();
	}
	
	/**
	 * For example, "a-b-c" gives the list [a, b, c] with a as the current id. An empty lookup
	 * leaves the current id "" and the list null.
	 */
	private void loadPosIds(Context ctx) {
		currentPosId = "";
		String posId=ADShow.getInstance().getPOSID(ctx,8, target, 1);
		if (!TextUtils.isEmpty(posId)) {
			posIds = new ArrayList<String>(Arrays.asList(posId.split("-")));
			currentPosId = posIds.get(0);
		} else {
			posIds = null;
			AdLogger.error("ad","激励视频广告ID空", new Exception("1->8-> null"));
		}
	}

	private class RewardVideoListener implements RewardVideoADListener {

		/**
		 * Marks the ad loaded and reports the load, then shows the ad at once when autoShow is
		 * set, before onSuccess is called.
		 */
		@Override
		public final void onADLoad() {
			loaded = true;
			if(isReport){AdReporter.reportLoaded(activity, 1, 8, currentPosId);}
			if (autoShow && rewardVideoAd != null && activity != null) {
				rewardVideoAd.showAD();
				reportShow();  // 广告展示上报
			}
			if(listener!=null)
				listener.onSuccess();
		}

		@Override
		public final void onVideoCached() {
			cached = true;
		}

		@Override
		public final void onADShow() {
			AdLogger.info("ad", "激励广告显示");
		}

		@Override
		public final void onADExpose() {
			AdLogger.info("ad", "激励广告曝光");
		}

		/**
		 * The reward is forwarded only while the SDK object and the activity are both set.
		 */
		@Override
		public final void onReward() {
			AdLogger.debug("ad", "激励广告激励发放"); 
			if (rewardVideoAd != null && activity != null) {
				if (listener != null) {
					listener.onReward();
				}
			} 
		}

		@Override
		public final void onADClick() {
			if(isReport){AdReporter.reportClick(activity, 1, 8, currentPosId);}
		}

		@Override
		public final void onVideoComplete() {
			AdLogger.info("ad", "激励广告播放完成");
		}

		@Override
		public final void onADClose() {
			if (rewardVideoAd != null && activity != null) {
				if (listener != null) {
					listener.onClose();
				}
			}
		}

		@Override
		public final void onError(AdError adError) {
			// Reports under the failed id, then advances. Once the list is used up, currentPosId is
			// "" and the listener gets the error. Otherwise the next id is requested and the
			// listener is not told.
			reportError(adError.getErrorMsg());
			advancePosId();
			if (TextUtils.isEmpty(currentPosId)) {
				AdLogger.error("ad", "adreward.onADError", adError == null ? new Exception("曝光错误") : new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
				if (rewardVideoAd != null && activity != null) {
					if (listener != null) {
						listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
					}
				}
			} else {
				if (adError == null) {
					AdLogger.error("ad", "adreward.onADError", new Exception("曝光错误,next:" + currentPosId));
				} else {
					AdLogger.error("ad", "adreward.onADError", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg() + ",next:" + currentPosId));
				}
				// The retry keeps the current autoShow, so a fallback id that loads is shown the
				// same way the first one would have been.
				requestAd();
			}
		}
	}
	
	/**
	 * The report helpers send kind codes 1 and 8 with whatever currentPosId holds at that moment,
	 * and do nothing unless isReport is set.
	 */
	private void reportError(String msg) {
		if(isReport){AdReporter.reportError(activity, 1, 8, currentPosId, msg);}
	}

	private void reportRequest() {
		if(isReport){AdReporter.reportRequest(activity, 1, 8, currentPosId);}
	}
	
	private void reportShow() {
		if(isReport){AdReporter.reportShow(activity, 1, 8, currentPosId);}
	}

	/**
	 * If the activity is not running, it tells the listener, logs, and throws through rethrow. An
	 * empty id only reports onError and returns.
	 */
	private void checkPreconditions() {
		try {
			if(!AdCheckUtil.isActivityRunning(activity)){
				if(listener!=null)
					listener.onError(new ADError(-1, "Activity is not running"));
				Exception ex = new Exception("Activity is not running");
				AdLogger.error("ad", "adreward.precondition", ex);
				throw ex;
			}
			String posId=ADShow.getInstance().getPOSID(activity,8, target, 1);
			if(posId==null||posId.length()==0){
				AdLogger.debug("ad", "激励广告ID空");
				if (listener != null) {
					listener.onError(new ADError(-1, "激励广告ID空"));
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Finds the current id by value: in [a, b, c], b leads to c, while c, an id not in the list,
	 * or a null list leads to "". With duplicate ids, indexOf finds the first copy, so in [a, b,
	 * a] the ids go a, b, a, b and so on.
	 */
	private void advancePosId() {
		String newPosId = "";
		if (!TextUtils.isEmpty(currentPosId) && posIds != null) {
			int idx = posIds.indexOf(currentPosId);
			if (idx >= 0 && idx < posIds.size() - 1) {
				newPosId = posIds.get(idx + 1);
			}
		}
		currentPosId = newPosId;
	}

	// 不声明受检异常直接向上抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so the caught Throwable is thrown as it is. The declared return type
		// only allows writing throw rethrow(t).
		throw (T) thrown;
	}
}
