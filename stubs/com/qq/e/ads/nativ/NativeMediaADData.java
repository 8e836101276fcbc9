package com.qq.e.ads.nativ;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.StandIn;
import com.qq.e.comm.StandInAd;
import com.qq.e.comm.constants.AdPatternType;

/**
 * Stand-in for one ad of the com.qq.e network's native media load. Its video takes a second to
 * load on the main looper; played, it shows in the bound MediaView, reports itself ready (15 s long)
 * and started, shows when it is stopped, and a click on it completes it.
 */
public class NativeMediaADData extends StandInAd {
    private final NativeMediaAD.NativeMediaADListener listener;
    private MediaView mediaView;
    private MediaListener mediaListener;
    private boolean videoLoaded;
    private boolean playing;

    NativeMediaADData(String posId, int index, NativeMediaAD.NativeMediaADListener listener) {
        super(posId, index);
        this.listener = listener;
    }

    public void preLoadVideo() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                videoLoaded = true;
                listener.onADVideoLoaded(NativeMediaADData.this);
            }
        }, 1000);
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /**
     * autoPlay is ignored here, so the video waits for play(); the network's ad starts it by
     * itself when autoPlay is true.
     */
    public void bindView(MediaView mediaView, boolean autoPlay) {
        this.mediaView = mediaView;
    }

    public void play() {
        TextView video = new TextView(mediaView.getContext());
        video.setText(posId + " video " + index);
        video.setTextColor(Color.WHITE);
        video.setGravity(Gravity.CENTER);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                playing = false;
                if (mediaListener != null) {
                    mediaListener.onVideoComplete();
                }
            }
        });
        mediaView.removeAllViews();
        mediaView.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        playing = true;
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (playing && mediaListener != null) {
                    // The 15000 ms duration is fixed in this stub for every ad; the network
                    // reports the length of the actual video.
                    mediaListener.onVideoReady(15000);
                    mediaListener.onVideoStart();
                }
            }
        });
    }

    public void stop() {
        if (playing) {
            playing = false;
            ((TextView) mediaView.getChildAt(0)).setText(posId + " video " + index + " paused");
            if (mediaListener != null) {
                mediaListener.onVideoPause();
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isVideoAD() {
        return getAdPatternType() == AdPatternType.NATIVE_VIDEO;
    }

    /** The stand-in's video has no sound. */
    public void setVolumeOn(boolean volumeOn) {
    }

    /** The stand-in plays only when play() is called, wherever the view is scrolled. */
    public void onScroll(int position, View view) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onExposured(View view) {
        listener.onADExposure(this);
    }

    public void onClicked(View view) {
        listener.onADClicked(this);
    }

    public void destroy() {
        playing = false;
        mediaListener = null;
    }
}
