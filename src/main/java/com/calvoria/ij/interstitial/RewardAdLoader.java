/*
 * Loads and shows a rewarded ad for one Activity. It tries rewarded-video placement ids from a
 * dash-separated list and falls back to a native media ad when no rewarded id is configured or
 * rewarded loads keep failing. loadAd resets the counters and picks a path. The two inner callback
 * classes receive the SDK results and update the shared fields loaded, useNativeFallback and
 * nativeData, then either post retryRunnable on the handler or give up through listener.onError.
 * showAd is meant to follow listener.onSuccess: it plays the rewarded video directly, or it stores
 * the native data under a per-load broadcast key and starts a portrait or landscape player
 * activity.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.NativeRewardData;
import com.calvoria.ij.video.view.LandscapeVideoActivity;
import com.calvoria.ij.video.view.PortraitVideoActivity;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class RewardAdLoader extends ARewardNative {
    /**
     * Bound to the looper of the thread that builds this loader. Each post of retryRunnable in
     * this class is preceded by removeCallbacks, so at most one retry is pending at a time.
     */
    private Handler handler = new Handler();
    /**
     * Rewarded placement ids split from the configured string, so "a-b-c" becomes [a, b, c]. It is
     * null when that string is empty.
     */
    private List<String> posIds;

    private String rewardPosId = "";
    /**
     * Counts rounds through the rewarded id list. Only retryRunnable increments it; moving to the
     * next id in onError does not.
     */
    private int rewardLoadCount = 1;
    private RewardVideoAD rewardVideoAd;

    private String nativePosId = "";
    private int nativeLoadCount = 1;
    private NativeMediaAD nativeAd;
    private NativeMediaADData nativeData;

    private boolean useNativeFallback;
    private boolean loaded;
    /**
     * Delay of 20 seconds before a scheduled reload.
     */
    private long retryDelayMillis = 1000 * 20;
    private long loadTimeMillis;
    private String broadcastAction;
    /**
     * Stays -1 unless a native slot with a non-empty id was found. At -1, showAd picks the player
     * activity from the current screen orientation instead.
     */
    private int slotOrientation = -1;

    /**
     * Re-requests whichever path is active: rewarded while not in fallback and a rewarded ad
     * object exists, otherwise native. Nothing is requested once the activity has stopped running.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (AdCheckUtil.isActivityRunning(activity)) {
                if (!useNativeFallback && rewardVideoAd != null) {
                    rewardLoadCount++;
                    AdLogger.debug("ad", "rewardLoadCount:" + rewardLoadCount);
                    if (isReport) {
                        AdReporter.reportRequest(activity, 1, 8, rewardPosId);
                    }
                    // In the rewarded error path, rewardVideoAd was rebuilt with the first id
                    // before this runnable was posted, so each new round starts from the head of
                    // the list.
                    rewardVideoAd.loadAD();
                } else if (nativeAd != null) {
                    nativeLoadCount++;
                    AdLogger.debug("ad", "nativeLoadCount:" + nativeLoadCount);
                    if (isReport) {
                        AdReporter.reportRequest(activity, 1, 4, loadNativePosId(activity));
                    }
                    nativeAd.loadAD(3);
                } else {
                    AdLogger.debug("ad", "no invalid pos id");
                }
            } else {
                AdLogger.debug("ad", "no invalid activiy");
            }
        }
    };

    private RewardAdLoader() {
    }

    /**
     * Fails fast. It reports to the listener and then throws the checked exception unchecked
     * through sneakyThrow, so callers receive an Exception even though no throws clause is
     * declared. isReport is read once here and governs every report call afterwards.
     */
    public RewardAdLoader(Activity activity, String target, ADRewardListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        this.target = target;
        if (!AdCheckUtil.isActivityRunning(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            AdLogger.error("ad", "adrewardnative.precondition", e);
            throw sneakyThrow(e);
        }
        isReport = ADShow.isReport(activity);
    }

    private void checkActivity() {
        if (!AdCheckUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            AdLogger.error("ad", "adrewardnative.precondition", e);
            throw sneakyThrow(e);
        }
    }

    private void loadRewardPosId(Context context) {
        // Cleared first so that an empty configuration leaves it empty, which loadAd takes as the
        // signal to use the native path.
        rewardPosId = "";
        String posId = ADShow.getInstance().getPOSID(context, 8, target, 1);
        if (!TextUtils.isEmpty(posId)) {
            posIds = new ArrayList<>(Arrays.asList(posId.split("-")));
            rewardPosId = posIds.get(0);
        } else {
            posIds = null;
            AdLogger.error("ad", "激励视频广告ID空", new Exception("1->8-> null"));
        }
    }

    /**
     * Looks up the native id lazily. Once a non-empty id is cached, later calls return it without
     * another lookup, so slotOrientation is set at most from that first successful lookup. While
     * the id stays empty, every call repeats the lookup.
     */
    private String loadNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 4, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                AdLogger.debug("ad", "原生视频广告（自渲染）ID空 1->4-> null");
            } else {
                AdSlot2 slot=ADShow.getInstance().getSlot(context,4,target,1);
                if(slot!=null){
                    slotOrientation=slot.orientation;
                }
            }
        }
        return nativePosId;
    }

    /**
     * Moves to the id after the current one. For [a, b], a becomes b, and b becomes the empty
     * string. The result is also empty when the current id is empty, the list is null, or the id
     * is not in the list.
     */
    private void advanceRewardPosId() {
        String next = "";
        if (!TextUtils.isEmpty(rewardPosId) && posIds != null) {
            int index = posIds.indexOf(rewardPosId);
            if (index >= 0 && index < posIds.size() - 1) {
                next = posIds.get(index + 1);
            }
        }
        rewardPosId = next;
    }

    /**
     * Returns null until a load has succeeded. A native ad expires 30 minutes after loadTimeMillis
     * on the wall clock.
     */
    @Override
    public Date getExpireTimestamp() {
        if (loaded) {
            if (rewardVideoAd == null || useNativeFallback) {
                return new Date(loadTimeMillis + 1000 * 60 * 30);
            } else {
                // The SDK expiry is compared with elapsedRealtime in showAd, so the remaining time
                // is converted to wall-clock time. For example, expiry 5,000,000 with elapsed
                // 4,400,000 gives an offset of 600,000, which is now plus ten minutes.
                long offset = rewardVideoAd.getExpireTimestamp() - SystemClock.elapsedRealtime();
                return new Date(System.currentTimeMillis() + offset);
            }
        } else {
            return null;
        }
    }

    @Override
    public void loadAd() {
        handler.removeCallbacks(retryRunnable);
        if (!AdCheckUtil.isActivityRunning(this.activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }
        loaded = false;
        rewardLoadCount = 1;
        nativeLoadCount = 1;
        handler.removeCallbacks(retryRunnable);

        // An empty rewarded id sends the whole load to the native path, with useNativeFallback set
        // so that showAd and retryRunnable follow it.
        loadRewardPosId(activity);
        if (TextUtils.isEmpty(rewardPosId)) {
            useNativeFallback = true;
            String tempNativePosId = loadNativePosId(activity);
            this.nativeAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 4, target, 1), tempNativePosId, new NativeAdCallback());
            this.nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
            if (isReport) {
                AdReporter.reportRequest(this.activity, 1, 4, loadNativePosId(this.activity));
            }
            this.nativeAd.loadAD(3);
        } else {
            useNativeFallback = false;
            this.rewardVideoAd = new RewardVideoAD(this.activity, ADShow.getInstance().getAppId(activity, 8, target, 1), rewardPosId, new RewardVideoCallback());
            if (isReport) {
                AdReporter.reportRequest(this.activity, 1, 8, rewardPosId);
            }
            this.rewardVideoAd.loadAD();
        }

    }

    @Override
    public boolean showAd() {
        if (!AdCheckUtil.isActivityRunning(activity)) {
            AdLogger.error("ad", "adrewardnative.show", new Exception("Activity is not running"));
            return false;
        }

        if (loaded) {
            if (rewardVideoAd != null && !useNativeFallback) {
                // A rewarded ad is shown only if it has not been shown yet and at least one second
                // remains before its SDK expiry.
                if (!rewardVideoAd.hasShown() && SystemClock.elapsedRealtime() < rewardVideoAd.getExpireTimestamp() - 1000) {
                    rewardVideoAd.showAD();
                    if (isReport) {
                        AdReporter.reportShow(activity, 1, 8, rewardPosId);
                    }
                    return true;
                }
            } else {
                if (nativeData != null) {
                    try {
                        NativeRewardData rewardData = new NativeRewardData();
                        rewardData.adData = nativeData;
                        rewardData.listener = listener;
                        // The data and listener are stored under the per-load key broadcastAction.
                        // The same key travels as the "key" extra, and NativeAdCallback uses the
                        // same string as the action of its broadcasts.
                        ADShow.getInstance().putRewardData(broadcastAction, rewardData);
                        Intent intent = null;
                        // Orientation is chosen in order: with no slot value, the current
                        // configuration decides; a slot value of 1 gives portrait; any other slot
                        // value gives landscape.
                        if (slotOrientation == -1) {
                            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                                intent = new Intent(activity, PortraitVideoActivity.class);
                            } else {
                                intent = new Intent(activity, LandscapeVideoActivity.class);
                            }
                        } else {
                            // slot orientation 1 is portrait
                            if (slotOrientation == 1) {
                                intent = new Intent(activity, PortraitVideoActivity.class);
                            } else {
                                intent = new Intent(activity, LandscapeVideoActivity.class);
                            }
                        }
                        intent.putExtra("key", broadcastAction);
                        activity.startActivity(intent);
                        if (isReport) {
                            AdReporter.reportShow(activity, 1, 4, loadNativePosId(activity));
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    final class RewardVideoCallback implements RewardVideoADListener {

        public void onADClick() {
            if (isReport) {
                AdReporter.reportClick(activity, 1, 8, rewardPosId);
            }
        }

        public void onADClose() {
            if (listener != null) {
                listener.onClose();
            }
        }

        public void onADExpose() {
            AdLogger.log("ad", "激励广告曝光");
        }

        /**
         * Marks the rewarded path ready and drops native data left from an earlier load. It
         * cancels any scheduled retry before telling the listener.
         */
        public void onADLoad() {
            loaded = true;
            nativeData = null;
            handler.removeCallbacks(retryRunnable);
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 8, rewardPosId);
            }
            if (listener != null) {
                listener.onSuccess();
            }
        }

        public void onADShow() {
            AdLogger.log("ad", "激励广告显示");
        }

        /**
         * After a successful load, an error is a playback error and is passed straight to the
         * listener. Before that, it drives the retry ladder described below.
         */
        public void onError(AdError adError) {
            if (isReport) {
                AdReporter.reportError(activity, 1, 8, rewardPosId, adError.getErrorMsg());
            }
            if (loaded) {
                AdLogger.error("ad", "adrewardnative.onADError", adError == null ? new Exception("曝光错误") : new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
                if (listener != null) {
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            } else {
                // Example with ids [a, b, c]: a fails, so b is loaded; b fails, so c is loaded.
                // When c fails, the list is exhausted and a retry is posted, making the count 2.
                // That round repeats, and the third round makes the count 3. The first failure in
                // the third round then goes to native.
                if (rewardLoadCount < 3) {
                    advanceRewardPosId();
                    if (!TextUtils.isEmpty(rewardPosId)) {
                        loaded = false;
                        useNativeFallback = false;
                        handler.removeCallbacks(retryRunnable);
                        AdLogger.error("ad", "adrewardnative.onADError", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg() + " next:" + rewardPosId));
                        rewardVideoAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, target, 1), rewardPosId, new RewardVideoCallback());
                        if (isReport) {
                            AdReporter.reportRequest(activity, 1, 8, rewardPosId);
                        }
                        rewardVideoAd.loadAD();
                    } else {
                        // At the end of the list, the reload waits for retryDelayMillis instead of
                        // looping immediately. A fresh ad object for the first id is prepared here
                        // for retryRunnable to load.
                        handler.removeCallbacks(retryRunnable);
                        handler.postDelayed(retryRunnable, retryDelayMillis);
                        if (posIds != null && posIds.size() > 0) {
                            // Resets to the first id so the delayed retry reloads from the start
                            // of the list.
                            rewardPosId = posIds.get(0);
                            rewardVideoAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, target, 1), rewardPosId, new RewardVideoCallback());
                        }
                    }
                } else {
                    // Rewarded attempts are exhausted. With no native id configured, the listener
                    // gets the rewarded error and loading stops.
                    AdLogger.error("ad", "adrewardnative.onADError", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg() + " -> native video"));
                    handler.removeCallbacks(retryRunnable);
                    String tempNativePosId = loadNativePosId(activity);
                    if (TextUtils.isEmpty(tempNativePosId)) {
                        if (listener != null) {
                            listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                        }
                    } else {
                        useNativeFallback = true;
                        // The native path starts with its own count, so it gets a full set of
                        // attempts regardless of how many rewarded rounds ran.
                        nativeLoadCount = 1;
                        nativeAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 4, target, 1), tempNativePosId, new NativeAdCallback());
                        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
                        if (isReport) {
                            AdReporter.reportRequest(activity, 1, 4, loadNativePosId(activity));
                        }
                        nativeAd.loadAD(3);
                    }
                }
            }
        }

        @Override
        public void onReward() {
            AdLogger.debug("ad", "激励广告激励发放");
            if (listener != null) {
                listener.onReward();
            }
        }

        @Override
        public void onVideoCached() {
        }

        @Override
        public void onVideoComplete() {
            AdLogger.log("ad", "激励广告播放完成");
        }
    }

    /**
     * Handles the native path. onADError and onNoAD both reschedule through retryRunnable until
     * nativeLoadCount reaches 3. That counter is bumped before each retry, so three native
     * requests are made in total: the first load plus two retries.
     */
    final class NativeAdCallback implements NativeMediaAD.NativeMediaADListener {

        public void onADError(NativeMediaADData nativeMediaADData, AdError adError) {
            handler.removeCallbacks(retryRunnable);
            if (isReport) {
                AdReporter.reportError(activity, 1, 4, loadNativePosId(activity), adError.getErrorMsg());
            }

            if (nativeLoadCount >= 3) {
                if (listener != null) {
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
                AdLogger.error("ad", "adrewardnative.onADError", adError == null ? new Exception("曝光错误") : new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            } else {
                handler.postDelayed(retryRunnable, retryDelayMillis);
            }
        }

        public void onADExposure(NativeMediaADData nativeMediaADData) {
            AdLogger.debug("ad", "广告曝光");
        }

        public void onADClicked(NativeMediaADData nativeMediaADData) {
            AdLogger.debug("ad", "广告点击");
            if (isReport) {
                AdReporter.reportClick(activity, 1, 4, loadNativePosId(activity));
            }
        }

        /**
         * Signals that the preloaded video material is ready by broadcasting on this load's
         * action. No extra is attached.
         */
        public void onADVideoLoaded(NativeMediaADData nativeMediaADData) {
            AdLogger.debug("ad", "视频素材加载完成");
            Intent intent = new Intent();
            intent.setAction(broadcastAction);
            if (activity != null) {
                activity.sendBroadcast(intent);
            }
        }

        /**
         * Marks the native path loaded. The order matters: nativeData is cleared first so the
         * search below starts fresh.
         */
        public void onADLoaded(List<NativeMediaADData> list) {
            nativeData = null;
            loaded = true;
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 4, loadNativePosId(activity));
            }
            handler.removeCallbacks(retryRunnable);
            // A new key per load, derived from the current time, so that data and broadcasts from
            // an earlier load are not matched to this one.
            broadcastAction = "k_" + System.currentTimeMillis();
            loadTimeMillis = System.currentTimeMillis();
            // prefer a video ad (pattern type 2)
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAdPatternType() == 2) {
                    nativeData = list.get(i);
                    break;
                }
            }
            // If no entry has pattern type 2, the first ad in the list is used. Video preloading
            // is requested only when the chosen ad has type 2.
            if (nativeData == null) {
                nativeData = list.get(0);
            }
            if (nativeData.getAdPatternType() == 2) {
                nativeData.preLoadVideo();
            }
            if (listener != null) {
                listener.onSuccess();
            }
        }

        public void onADStatusChanged(NativeMediaADData nativeMediaADData) {
            // status 4: app download in progress, not logged
            if (!nativeMediaADData.isAPP() || nativeMediaADData.getAPPStatus() != 4) {
                AdLogger.log("ad", AdCheckUtil.getStatusMessage(nativeMediaADData));
            }
            // App ads also broadcast their status as the "appstatus" extra on this load's action,
            // including the status that is not logged above.
            if (nativeMediaADData.isAPP()) {
                Intent intent = new Intent();
                intent.putExtra("appstatus", nativeMediaADData.getAPPStatus());
                intent.setAction(broadcastAction);
                if (activity != null) {
                    activity.sendBroadcast(intent);
                }
            }
        }

        /**
         * Follows the same limit as onADError. With fewer than three requests made, the reload is
         * rescheduled after retryDelayMillis; at the limit, the listener receives the error.
         */
        public void onNoAD(AdError adError) {
            if (isReport) {
                AdReporter.reportError(activity, 1, 4, loadNativePosId(activity), adError.getErrorMsg());
            }
            if (nativeLoadCount >= 3) {
                AdLogger.error("ad", "adrewardnative.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
                if (listener != null) {
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            } else {
                handler.removeCallbacks(retryRunnable);
                handler.postDelayed(retryRunnable, retryDelayMillis);
            }
        }


    }
}
