/*
 * Loads one interaction express ad through the ad SDK, renders it, and shows it on the Unity
 * activity once rendering succeeds. Chushihuacha creates the loader and then requests an ad. The
 * load callback keeps the first ad in mTTAd, binds its listeners, stamps startTime and calls
 * render. The render-success callback then shows mTTAd. mTTAdNative is only assigned in
 * Chushihuacha, so that method must run before any load.
 */
package talravo.smsPack;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import cool.uuu.UnityPlayerActivity;

import java.util.List;

public class InteractionActivity {

    private Context mContext;

    private TTAdNative mTTAdNative;

    /**
     * Wall-clock millis taken just before render(); both render callbacks log the time elapsed
     * since then, so a success 350 ms later logs "render suc:350".
     */
    private long startTime = 0;

    private TTAdDislike mTTAdDislike;

    // 是否已收到下载进行中回调
    private boolean  mHasShowDownloadActive = false;
    public InteractionActivity ttis=this;
    /**
     * The context builds the loader and is used for the permission request. The ad request is made
     * right after, so each call to this method starts a new load.
     */
    public void Chushihuacha(final Context context){
        mTTAdNative = TTAdManagerHolder.get().createAdNative(context);
        TTAdManagerHolder.get().requestPermissionIfNecessary(context);
        // Fixed code id with an accepted express size of 500 by 200.
        loadExpressAd("901121725", 500, 200);
    }
    private void loadExpressAd(String codeId,int expressViewWidth,int expressViewHeight) {
        // Asks for a single ad with deep-link support; the listener below relies on that single-ad
        // request by reading only index 0.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth,expressViewHeight)
                .build();

        // Results arrive later through this listener, so nothing is shown by the time this method
        // returns.
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("1","================================================================"+code+",,,,,,,,,,"+message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result only logs and returns, leaving any earlier mTTAd in
                // place.
                if (ads == null || ads.size() == 0) {
                    Log.d("2","================================================================");
                    return;
                }
                Log.d("3","================================================================");
                mTTAd = ads.get(0);
                bindAdListener(mTTAd);
                // Set before render() so the render callbacks measure render time alone.
                startTime = System.currentTimeMillis();
                mTTAd.render();
            }
        });
    }
    /**
     * Public and replaced on every successful load; the success callback shows whatever this field
     * holds when it fires, not the ad passed to bindAdListener.
     */
    public TTNativeExpressAd mTTAd;

    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - startTime));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - startTime));
                // Display goes to the static UnityPlayerActivity.uact, which must already be set
                // when rendering finishes.
                mTTAd.showInteractionExpressAd(UnityPlayerActivity.uact);
            }

            @Override
            public void onAdDismiss() {

            }
        });
        // 非下载类型广告不监听下载
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD){
            return;
        }
        // The download listener only records that an in-progress callback arrived. The flag is set
        // once and never cleared here, so it covers every ad this instance binds.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });
    }

}
