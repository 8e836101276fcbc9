/*
 * Loads native media ads through the Tencent ad SDK and hands the raw ad list to the caller's
 * listener without building any views. The constructor checks the activity, resolves the position
 * id and builds the loader, but nothing is requested until the caller invokes loadAd. Errors from
 * loading and from individual ads reach the listener as ADError values and are also logged.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeMediaList;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

import lombok.SneakyThrows;

public final class NativeMediaListManager extends ANativeMediaList {

    private String posId = "";
    private NativeMediaAD nativeMediaAd;

    private NativeMediaListManager() {
    }

    /**
     * Throws out of the constructor after notifying the listener when activity is null; an empty
     * position id is only reported, and the loader is still built with it.
     */
    public NativeMediaListManager(Activity activity, ADNativeMediaListListener listener) {
        this.activity = activity;
        this.listener = listener;
        checkPreconditions();
        String pid = getPosID(activity);
        nativeMediaAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 5, "GroupIndex", 1), pid, new NativeMediaListAdListener());
    }

    /**
     * Caches the id once it is resolved; an empty lookup is logged and repeated on the next call.
     */
    private String getPosID(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                AdLogger.error("ad", "原生视频广告（自渲染）ID空", new Exception("1->" + 5 + "-> null"));
            }
        }
        return posId;
    }

    /**
     * SneakyThrows lets the checked Exception escape undeclared, so a null activity aborts
     * construction.
     */
    @SneakyThrows
    private void checkPreconditions() {
        if (activity == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity不能为null"));
            }
            Exception exception = new Exception("Activity不能为null");
            AdLogger.error("ad", "adnativecustom.precondition", exception);
            throw exception;
        }
        String pid = getPosID(activity);
        if (pid == null || pid.length() == 0) {
            AdLogger.info("ad", "不支持的广告类型");
            if (listener != null) {
                listener.onError(new ADError(-1, "不支持的广告类型"));
            }
        }
    }

    final class NativeMediaListAdListener implements NativeMediaAD.NativeMediaADListener {
        @Override
        public void onADLoaded(List<NativeMediaADData> list) {
            if (listener != null){
                // The SDK's list goes to the caller unchanged, and this class keeps no reference
                // to it.
                listener.onLoaded(list);
            }
        }

        @Override
        public void onADStatusChanged(NativeMediaADData ad) {
            // Logs a status message for every change except when the ad is an app whose status
            // equals 4.
            if (!ad.isAPP() || ad.getAPPStatus() != 4) {
                AdLogger.error("ad", AdCheckUtil.getStatusMessage(ad));
            }
        }

        @Override
        public void onADError(NativeMediaADData ad, AdError error) {
            // Notifies only while the loader exists; a null error becomes code -1 with a fixed
            // message.
            if (listener != null && nativeMediaAd != null) {
                listener.onError(error == null ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            AdLogger.error("ad", "adnativemedialist.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }

        @Override
        public void onADExposure(NativeMediaADData ad) {
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData ad) {
            // Video loads are only logged here.
            AdLogger.info("ad", "视频素材加载完成");
        }

        @Override
        public void onADClicked(NativeMediaADData ad) {
            AdLogger.info("ad", "广告点击");
        }

        @Override
        public void onNoAD(AdError error) {
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            AdLogger.error("ad", "adnativemedialist.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
        }
    }

    @Override
    public final void loadAd(int loadCount) {
        if (nativeMediaAd != null) {
            nativeMediaAd.loadAD(loadCount > 0 ? loadCount : 1);
        }
    }
}
