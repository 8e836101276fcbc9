package talravo.smsPack;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.ads.AdPlatformSelector;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.interstitial.NativeSplashAd;
import com.calvoria.ij.interstitial.TTSplashAd;

import cool.uuu.R;

/**
 * The game's splash screen: shows the splash ad for SDKHelper.SP_Splash_ID on the platform the
 * configuration picks, tries the next platforms in order on an error, and finishes when the
 * splash is dismissed or no platform is left.
 */
public class SplashActivity extends Activity {
    /** Counts the launches, so that successive splashes walk the configured weight bands. */
    private static int launches;

    private AdPlatformSelector selector;
    /**
     * Kept so the fallback chain stops once it wraps around to the platform it started from.
     */
    private int firstPlatform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        selector = ADShow.getInstance().getSelector(this);
        // The count goes up before the pick, so the first splash asks for number 1.
        firstPlatform = selector.pickSplashPlatform(++launches, SDKHelper.SP_Splash_ID);
        show(firstPlatform);
    }

    private void show(final int platform) {
        ViewGroup container = findViewById(R.id.layout_splash_container);
        View skipView = findViewById(R.id.skipView);
        ADSplashListener listener = new ADSplashListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ADError error) {
                int next = selector.nextSplashPlatform(SDKHelper.SP_Splash_ID, platform);
                // -1 means there is no next platform. Meeting firstPlatform again means every
                // platform in the wrap-around order has failed once.
                if (next == -1 || next == firstPlatform) {
                    finish();
                } else {
                    show(next);
                }
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onDismissed() {
                finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        // Platform 4 gets the TTSplashAd; every other platform number gets the NativeSplashAd.
        if (platform == 4) {
            new TTSplashAd(this, container, skipView, 0, false, SDKHelper.SP_Splash_ID, listener);
        } else {
            new NativeSplashAd(this, container, skipView, 0, false, SDKHelper.SP_Splash_ID, listener);
        }
    }
}
