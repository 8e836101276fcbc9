package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.StandIn;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's splash ad: it loads and shows itself in the container, counts
 * down through onADTick and is dismissed at the end of the count or by a click on the skip view.
 */
public class SplashAD {
    private static final long SHOW_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SplashADListener listener;
    private long remaining = SHOW_MILLIS;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                listener.onADDismissed();
                return;
            }
            listener.onADTick(remaining);
            remaining -= 1000;
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * fetchDelay is ignored here; the network uses it as the time limit for fetching the splash
     * before it reports no ad.
     */
    public SplashAD(final Activity activity, final ViewGroup container, final View skipContainer, String appId, final String posId, final SplashADListener listener, int fetchDelay) {
        this.listener = listener;
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.noAd(posId)) {
                    listener.onNoAD(new AdError(StandIn.errorCode, "no ad for " + posId));
                    return;
                }
                TextView view = new TextView(activity);
                view.setText(posId + " splash");
                view.setGravity(Gravity.CENTER);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (skipContainer != null) {
                    skipContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.removeCallbacks(tick);
                            listener.onADDismissed();
                        }
                    });
                }
                listener.onADPresent();
                listener.onADExposure();
                tick.run();
            }
        });
    }
}
