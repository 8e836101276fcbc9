/*
 * Requests lists of native ad data through the SDK's older NativeAD API for the fixed GroupIndex
 * target and passes the results to the caller without building any views. The constructor checks
 * the context, resolves the position ID and creates the SDK object with NativeListAdListener.
 * loadAd then asks for a number of ads, and that listener forwards loads and failures to the
 * ADNativeCustomListListener while logging status changes.
 */
package com.calvoria.ij.interstitial;

import android.content.Context;
import android.text.TextUtils;

import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustomList;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

public final class NativeCustomListAd extends ANativeCustomList {
    private String posId = "";
    private NativeAD nativeAd;

    private NativeCustomListAd() {

    }

    /**
     * Throws when context is null, before nativeAd is created; an empty position ID is only
     * reported, and the SDK object is still built with it.
     */
    public NativeCustomListAd(Context context, ADNativeCustomListListener listener) {
        this.context = context;
        this.listener = listener;
        checkPreconditions();
        String posId = getPosId(context);
        nativeAd = new NativeAD(context, ADShow.getInstance().getAppId(context,
                5, "GroupIndex", 1), posId,
                new NativeListAdListener());
    }

    /**
     * Caches the looked-up ID; an empty result is logged and, since the cache stays empty, looked
     * up again on the next call.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5,
                    "GroupIndex", 1);
            if (TextUtils.isEmpty(posId)) {
                AdLogger.error("ad", "原生视频广告（自渲染）ID空",
                        new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    private void checkPreconditions() {
        try {
            if (context == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Context不能为null"));
                }
                Exception e = new Exception("Context不能为null");
                AdLogger.error("ad", "adnativecustomlist.precondition", e);
                throw e;
            }
            String posId = getPosId(context);
            if (posId == null || posId.length() == 0) {
                AdLogger.warn("ad", "不支持的广告类型");
                if (listener != null) {
                    listener.onError(new ADError(-1, "不支持的广告类型"));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void loadAd(int count) {
        // A count of zero or less asks for one ad.
        if (nativeAd != null) {
            nativeAd.loadAD(count <= 0 ? 1 : count);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class NativeListAdListener implements NativeAD.NativeAdListener {
        public NativeListAdListener() {
        }
        @Override
        public void onADLoaded(List<NativeADDataRef> ads) {
            if (listener != null) {
                listener.onLoaded(ads);
            }
        }
        @Override
        public void onADError(NativeADDataRef data, AdError error) {
            // A null error reaches the listener as -1, like the log line below.
            if (listener != null && nativeAd != null) {
                listener.onError(error == null ? new ADError(-1, "曝光错误") : new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            AdLogger.error("ad", "adnativecustomlist.onADError", error == null ?
                    new Exception("曝光错误") : new Exception(error.getErrorCode()+ "," + error.getErrorMsg()));
        }
        @Override
        public void onADStatusChanged(NativeADDataRef data) {
            if (data.isAPP()) {
                if (data.getAPPStatus() != 4) {
                    AdLogger.info("ad", AdCheckUtil.getStatusMessage(data));
                }
            } else {
                AdLogger.info("ad", AdCheckUtil.getStatusMessage(data));
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            AdLogger.error("ad", "adnativecustomlist.onNoAD",
                    new Exception(adError.getErrorCode()+ "," + adError.getErrorMsg()));
        }
    }
}
