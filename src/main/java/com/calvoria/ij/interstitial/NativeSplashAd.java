/*
 * Shows a launch-screen ad in a caller-supplied container, trying a self-rendered native ad first
 * and falling back to the SDK's standard splash ad. The constructor validates the activity and
 * container, then requests native ads when a native position ID is configured.
 * NativeAdLoadListener stores the chosen entry in nativeAdData and posts either showNativeAd or
 * loadSplashAd to the main thread. Native events arrive on nativeEventListener and splash events
 * on SdkSplashListener. Both forward to the same ADSplashListener and, when isReport is set,
 * report events with type code 9 on the native path and 2 on the splash path.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public final class NativeSplashAd extends ASplash {

    private NativeSplashAd(){}

    private NativeUnifiedAD nativeUnifiedAD;
    /**
     * Set by NativeAdLoadListener to the chosen loaded entry; showNativeAd reads it directly, so
     * that method is only posted once this is non-null.
     */
    NativeUnifiedADData nativeAdData=null;
    /**
     * Passed unchanged to the SplashAD constructor.
     */
    private int fetchDelay = 0;

    /**
     * Fields are assigned before checkPreconditions because that check reads activity and
     * adContainer and reports through listener. A failed check calls onError and then throws out
     * of the constructor, so no ad is requested. A null or empty native position ID skips the
     * native path and goes straight to the splash ad.
     */
    public NativeSplashAd(Activity activity, final ViewGroup container, final View skipContainer, int fetchDelay, boolean isStretch, String target, final ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = container;
        this.skipContainer = skipContainer;
        this.fetchDelay = fetchDelay;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        checkPreconditions();
        isReport=ADShow.isReport(activity);
        String posId =getNativePosId(activity);
        if(posId!=null&&posId.length()>0){
            requestNativeAdById(posId);
        }else {
            loadSplashAd();
        }
    }

    private void requestNativeAd(){
        isReport=ADShow.isReport(activity);
        String posId =getNativePosId(activity);
        if(posId!=null&&posId.length()>0){
            requestNativeAdById(posId);
        }else {
            loadSplashAd();
        }
    }

    /**
     * Runs the precondition check again, then builds the native loader with a NativeAdLoadListener
     * bound to this object. It reports the request when reporting is on and loads with a count of
     * 3; the listener keeps at most one of the returned entries.
     */
    private void requestNativeAdById(String posId){
        checkPreconditions();
        nativeUnifiedAD=new NativeUnifiedAD(activity, ADShow.getInstance()
                .getAppId(activity, 9, target, 1)
                , posId, new NativeAdLoadListener(this));
        if(nativeUnifiedAD==null){
            loadSplashAd();
        }else {
            if(isReport){
                AdReporter.reportRequest(activity, 1, 9, getNativePosId(activity));
            }
            nativeUnifiedAD.loadData(3);
        }
    }


    private SplashAD splashAd;
    /**
     * Splash广告的PosId，首次获取后缓存
     */
    private String splashPosId = "";

    /**
     * The lookup repeats only while the cached value is empty, so a missing ID is looked up again
     * and logged on every call.
     */
    private String getSplashPosId(Context context) {
        if (TextUtils.isEmpty(splashPosId)) {
            splashPosId = ADShow.getInstance().getPOSID(context, 2, target, 1);
            if(TextUtils.isEmpty(splashPosId)){
                AdLogger.error("ad","开屏ID空",new Exception("1->2-> null"));
            }
        }
        return splashPosId;
    }

    /**
     * 原生自渲染的PosId，首次获取后缓存
     */
    private String nativePosId = "";

    String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 9, target, 1);
            if(TextUtils.isEmpty(nativePosId)){
                AdLogger.debug("ad","开屏原生ID空 1->9-> null");
            }
        }
        return nativePosId;
    }

    /**
     * 拉取开屏广告
     */
    void loadSplashAd() {
        // runOnUiThread clears the container at once when already on the UI thread, otherwise
        // queues it, so native views left from an earlier attempt are removed before the splash ad
        // uses the container.
        if(adContainer!=null&&activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }
        String posId = getSplashPosId(activity);
       // An empty ID stops here; a listener is told.
       if(AdCheckUtil.isEmpty(posId)) {
           if (listener != null) {
               listener.onError(new ADError(-1,"开屏ID空"));
           }
            return;
        }
        // The stored reference also gates the dismiss, present, click and tick forwards in
        // SdkSplashListener.
        splashAd = new SplashAD(activity, adContainer, skipContainer, ADShow.getInstance().getAppId(activity, 2, target, 1), posId, new SdkSplashListener(), fetchDelay);
    }


    final class SdkSplashListener implements SplashADListener {

        @Override
        public void onADDismissed() {
            if (listener != null && splashAd != null) {
                listener.onDismissed();
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            AdLogger.error("ad","adsplash.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if(isReport){
                AdReporter.reportError(activity, 1, 2, getSplashPosId(activity), adError.getErrorMsg());
            }
        }

        @Override
        public void onADPresent() {
            if(isReport){
                AdReporter.reportShow(activity,1, 2, getSplashPosId(activity));
            }
            if (listener != null && splashAd != null) {
                listener.onSuccess();
            }
            if (skipContainer != null) {
                skipContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onADClicked() {
            if (listener != null && splashAd != null) {
                listener.onClicked();
            }
            if(isReport){
                AdReporter.reportClick(activity, 1, 2, getSplashPosId(activity));
            }
        }

        @Override
        public void onADTick(long millisUntilFinished) {
            if (listener != null && splashAd != null) {
                listener.onTick(millisUntilFinished);
            }
        }

        @Override
        public void onADExposure() {
            if(isReport){
                AdReporter.reportExposure(activity, 1, 2, getSplashPosId(activity));
            }
        }
    }

    /**
     * Wraps an AdNativeSplash in a full-size NativeAdContainer, the view that bindAdToView binds
     * to, and makes the whole splash view the only clickable view. It runs on the main thread via
     * ShowNativeAdRunnable.
     */
    void showNativeAd(){
        //获取包含自渲染广告的容器
        // 创建NativeAdContainer实例
        if (adContainer!=null) {
            adContainer.removeAllViews();
        }
        NativeAdContainer container = new NativeAdContainer(activity);
        AdNativeSplash splashView = new AdNativeSplash(activity);

        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adContainer.addView(container,layoutParams);

        splashView.setImageScaleType(isStretch);//可设置
        splashView.setSkipView(skipContainer);//可设置
        splashView.setListener(listener);//可设置,附加

        List<View> clickableViews = new ArrayList<>();
        // Uses the single image URL when it is non-empty, otherwise the first image in the list.
        // With neither, no image is set, but the ad is still bound and onSuccess still fires.
        if(!AdCheckUtil.isEmpty(nativeAdData.getImgUrl())){
            splashView.setImage(nativeAdData.getImgUrl());
        }else if(nativeAdData.getImgList()!=null&&nativeAdData.getImgList().size()>0){
            splashView.setImage(nativeAdData.getImgList().get(0));
        }
        clickableViews.add(splashView);
        container.addView(splashView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeAdData.bindAdToView(activity,container,null,clickableViews);
        // The event listener is attached after binding; exposure, click and error events then
        // arrive on nativeEventListener.
        nativeAdData.setNativeAdEventListener(nativeEventListener);
        if(listener != null&&activity!=null){
            listener.onSuccess();
        }
    }

    /**
     * 原生自定义广告展示回调
     */
    NativeADEventListener nativeEventListener=new NativeADEventListener() {
        @Override
        public void onADExposed() {
            if(isReport){
                AdReporter.reportExposure(activity, 1, 9, getNativePosId(activity));
            }
        }

        @Override
        public void onADClicked() {
            if(listener!=null){
                listener.onClicked();
            }
            if(isReport){
                AdReporter.reportClick(activity, 1, 9, getNativePosId(activity));
            }
        }

        // A native render error takes the same splash fallback as a failed native load, posted to
        // the main thread. loadSplashAd clears the native views out of the container first.
        @Override
        public void onADError(AdError adError) {
            AdLogger.debug("ad","没有原生自渲染，取splash");
            if(isReport){
                AdReporter.reportError(activity, 1, 9, getNativePosId(activity), adError.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadSplashAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged() {

        }
    };

    /**
     * On failure the listener gets onError with code -1, the error is logged and the exception is
     * thrown unchecked, so the caller stops at this point.
     */
    private void checkPreconditions() {
        if (!AdCheckUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception exception = new Exception("Activity is not running");
            AdLogger.error("ad", "adsplash.precondition", exception);
            throw sneakyThrow(exception);
        }
        if (adContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告容器不能为null"));
            }
            Exception exception = new Exception("广告容器不能为null");
            AdLogger.error("ad", "adsplash.precondition", exception);
            throw sneakyThrow(exception);
        }
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original checked Exception is thrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...); the method never returns normally.
        throw (T) thrown;
    }
}
