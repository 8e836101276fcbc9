/*
 * Receives the native-ad SDK's load result for a NativeSplashAd and chooses between rendering the
 * native ad and falling back to the plain splash ad. Each outcome is posted to the main looper as
 * its own Runnable, so view work and the splash request run on the UI thread whichever thread the
 * callback arrives on. The chosen entry is handed over through the owner's nativeAdData field,
 * which showNativeAd later reads.
 */
package com.calvoria.ij.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

final class NativeAdLoadListener implements NativeADUnifiedListener {
    final NativeSplashAd owner;

    NativeAdLoadListener(NativeSplashAd nativeSplashAd) {
        this.owner = nativeSplashAd;
    }

    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {

        if(list!=null&&list.size()!=0){
            for(int i=0;i<list.size();i++){
                // Keeps the first entry whose pattern type is not 2: for types [2, 2, 1] the third
                // entry is kept; for [2, 2] none is, nativeAdData stays null and the splash
                // fallback is posted.
                if(list.get(i).getAdPatternType()!= 2){
                    //不支持视频样式
                    owner.nativeAdData=list.get(i);
                    break;
                }
            }
            if(owner.nativeAdData==null){
                new Handler(Looper.getMainLooper()).post(new NoPatternRetry(this));
            }else {
                if(owner.isReport){
                    AdReporter.reportShow(owner.activity,1, 9, owner.getNativePosId(owner.activity));
                }

                //有原生自渲染
                new Handler(Looper.getMainLooper()).post(new ShowNativeAdRunnable(this));
            }
        }else{
            new Handler(Looper.getMainLooper()).post(new EmptyLoadRetry(this));
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        AdLogger.debug("ad","没有原生自渲染，取splash");
        if(owner.isReport){
            AdReporter.reportError(owner.activity, 1, 9, owner.getNativePosId(owner.activity), adError.getErrorMsg());
        }
        new Handler(Looper.getMainLooper()).post(new NoAdRetry(this));
    }
}
