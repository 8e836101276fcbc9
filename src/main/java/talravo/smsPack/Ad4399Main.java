/*
 * Serves the game's ad calls as static methods on SDKHelper.instance, using SDKHelper's ids. The
 * reward video uses one shared loader whose listener has two jobs: a load success shows the video
 * only when showVidio asked for it, and a reward passes 1 to SDKHelper.getVidioSuccess.
 * Interstitial and native ads are built anew on each call. Each BannerShow replaces the one kept
 * banner. initSDK preloads the video, and showVidio builds the loader itself if initSDK has not
 * run.
 */
package talravo.smsPack;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.interstitial.BannerAd;
import com.calvoria.ij.interstitial.InterstitialAdController2;
import com.calvoria.ij.interstitial.NativeCustomAd;
import com.calvoria.ij.interstitial.RewardAdLoader;

/**
 * Carries out SDKHelper's calls with the ad SDK, on the game's activity SDKHelper.instance.
 */
public class Ad4399Main {
    private static final String TAG = "Ad4399Main";

    private static RewardAdLoader rewardAd;
    /** Set when showVidio had to load first: the video shows once it has loaded. */
    private static boolean showWhenLoaded;
    private static BannerAd bannerAd;

    /** Logs what the game needs to know of an ad that it only shows. */
    private static class LogListener implements ADListener, ADNativeCustomListener {
        private final String ad;

        LogListener(String ad) {
            this.ad = ad;
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, ad + " shown");
        }

        @Override
        public void onError(ADError error) {
            Log.e(TAG, ad + " error " + error);
        }

        @Override
        public void onClose() {
            Log.d(TAG, ad + " closed");
        }

        @Override
        public void onClose(int index, View view) {
            onClose();
        }
    }

    private static final ADRewardListener rewardListener = new ADRewardListener() {
        @Override
        public void onSuccess() {
            // A load started by initSDK leaves the flag false and only keeps the video ready. A
            // load started by showVidio shows the video as soon as it succeeds.
            if (showWhenLoaded) {
                showWhenLoaded = false;
                rewardAd.showAd();
            }
        }

        @Override
        public void onError(ADError error) {
            // The flag is cleared on error, so a later successful load the game did not ask to
            // show does not bring up the video.
            showWhenLoaded = false;
            Log.e(TAG, "video error " + error);
        }

        @Override
        public void onClose() {
            Log.d(TAG, "video closed");
        }

        @Override
        public void onReward() {
            SDKHelper.getVidioSuccess(1);
        }
    };

    public static void initSDK() {
        rewardAd = new RewardAdLoader(SDKHelper.instance, SDKHelper.SP_Vidio_ID, rewardListener);
        rewardAd.loadAd();
    }

    public static void showVidio() {
        if (rewardAd == null) {
            rewardAd = new RewardAdLoader(SDKHelper.instance, SDKHelper.SP_Vidio_ID, rewardListener);
        } else if (rewardAd.showAd()) {
            return;
        }
        showWhenLoaded = true;
        rewardAd.loadAd();
    }

    public static void ChaPingShow() {
        // Each call builds a new controller and keeps no reference to it.
        new InterstitialAdController2(SDKHelper.instance, true, SDKHelper.SP_Inter_ID, new LogListener("interstitial"));
    }

    public static void onNativeAdShow() {
        // The native ad is 300 wide with wrapped height and uses only the first native id.
        new NativeCustomAd(SDKHelper.instance, 300, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, true, true, 1, SDKHelper.SP_Native_ID[0],
                new LogListener("native"));
    }

    public static void BannerShow(int position) {
        try {
            // The old banner is removed first, so at most one banner is kept.
            if (bannerAd != null) {
                bannerAd.removeBanner();
            }
            bannerAd = new BannerAd(SDKHelper.instance, BannerPosition.BOTTOM, 0, true, SDKHelper.SP_Banner_ID,
                    new LogListener("banner"));
        } catch (Exception e) {
            // A failure while building the banner is logged rather than passed to the game.
            Log.e(TAG, "banner", e);
        }
    }

    public static void setBannerVisable(boolean visible) {
        // This does nothing before the first BannerShow.
        if (bannerAd != null) {
            bannerAd.setVisible(visible);
        }
    }
}
