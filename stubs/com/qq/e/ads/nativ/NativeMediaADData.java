package com.qq.e.ads.nativ;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.StandInAd;

/**
 * Stand-in for one ad of the com.qq.e network's native media load. Its video takes a second to
 * load on the main looper; played, it shows in the bound MediaView, and a click on it completes it.
 */
public class NativeMediaADData extends StandInAd {
    private final NativeMediaAD.NativeMediaADListener listener;
    private MediaView mediaView;
    private MediaListener mediaListener;
    private boolean videoLoaded;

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
                if (mediaListener != null) {
                    mediaListener.onVideoComplete();
                }
            }
        });
        mediaView.removeAllViews();
        mediaView.addView(video, new FrameLayout.LayoutParams(-1, -1));
    }
}
