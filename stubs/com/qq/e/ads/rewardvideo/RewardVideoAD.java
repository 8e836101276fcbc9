package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.StandIn;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's reward video. A loaded ad stays valid for 30 minutes of
 * elapsedRealtime. Shown, it is a plain screen over the activity: a click on the video completes
 * it and rewards, the "x" closes it.
 */
public class RewardVideoAD {
    private static final long VALID_MILLIS = 30 * 60 * 1000;
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private long expireTimestamp;
    private boolean shown;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.noAd(posId)) {
                    listener.onError(new AdError(StandIn.errorCode, "no ad for " + posId));
                    return;
                }
                shown = false;
                expireTimestamp = SystemClock.elapsedRealtime() + VALID_MILLIS;
                listener.onADLoad();
                // onVideoCached follows onADLoad at once here, with nothing downloaded.
                listener.onVideoCached();
            }
        });
    }

    /** The end of validity on the elapsedRealtime clock. */
    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD() {
        shown = true;
        final FrameLayout screen = new FrameLayout(context);
        screen.setBackgroundColor(Color.BLACK);
        TextView video = new TextView(context);
        video.setText(posId + " reward video");
        video.setTextColor(Color.WHITE);
        video.setGravity(Gravity.CENTER);
        // A click here completes the video and rewards at once; this stub never calls onADClick,
        // which the network's ad reports on a click.
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                listener.onVideoComplete();
                listener.onReward();
            }
        });
        screen.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("x");
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) screen.getParent()).removeView(screen);
                listener.onADClose();
            }
        });
        screen.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        ((Activity) context).addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADShow();
        listener.onADExpose();
    }
}
