/*
 * Builds a black full-screen layout with the MediaView, a bottom-left status line that starts as
 * the ad's title, and an "x" close in the top right, then binds the reward data's ad to the view.
 * Playback starts at once when the video is already loaded, or otherwise on a broadcast under the
 * key. A broadcast carrying appstatus only updates the status text. Completion reports the reward,
 * and back or the close reports onClose and finishes. The receiver is registered only when data
 * was found, and onDestroy's null check relies on that.
 */
package com.calvoria.ij.video.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.util.AdCheckUtil;
import com.calvoria.ij.util.NativeRewardData;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.comm.util.AdError;

/**
 * The native reward video screen that RewardAdLoader starts: plays the ad kept in ADShow under the
 * "key" extra, hears RewardAdLoader's broadcasts under that key (the video has loaded; an app's
 * "appstatus"), rewards when the video completes and reports the close. LandscapeVideoActivity
 * differs only by its orientation in the manifest.
 */
public class PortraitVideoActivity extends Activity implements MediaListener {
    private NativeRewardData data;
    private TextView status;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast on the key that lacks appstatus is taken as the video having loaded,
            // and it starts playback.
            if (intent.hasExtra("appstatus")) {
                status.setText(AdCheckUtil.getStatusMessage(data.adData));
            } else {
                data.adData.play();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("key");
        data = ADShow.getInstance().takeRewardData(key);
        // A missing entry ends the screen before any view or receiver is set up.
        if (data == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        MediaView mediaView = new MediaView(this);
        root.addView(mediaView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        status = new TextView(this);
        status.setText(data.adData.getTitle());
        status.setTextColor(Color.WHITE);
        root.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
        TextView close = new TextView(this);
        close.setText("x");
        close.setTextColor(Color.WHITE);
        // The padding is in raw pixels, not dp.
        close.setPadding(24, 24, 24, 24);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close goes through onBackPressed, so both ways out report onClose before
                // finishing.
                onBackPressed();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The key serves as the filter's action. From API 33, the flag keeps the receiver from
            // hearing broadcasts sent by other apps.
            registerReceiver(receiver, new IntentFilter(key), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(key));
        }
        data.adData.setMediaListener(this);
        data.adData.bindView(mediaView, true);
        // If the video loaded before this screen opened, playback starts here. Otherwise it waits
        // for the key's broadcast in the receiver.
        if (data.adData.isVideoLoaded()) {
            data.adData.play();
        }
    }

    @Override
    public void onBackPressed() {
        if (data.listener != null) {
            data.listener.onClose();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (data != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * The reward follows only a completed video; closing earlier reports onClose without onReward.
     */
    @Override
    public void onVideoComplete() {
        if (data.listener != null) {
            data.listener.onReward();
        }
    }

    /**
     * The remaining media callbacks are empty, so an error leaves the screen open with no report;
     * the user leaves through the close or back.
     */
    @Override
    public void onVideoReady(long duration) {
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoPause() {
    }

    @Override
    public void onVideoError(AdError error) {
    }

    @Override
    public void onFullScreenChanged(boolean inFullScreen) {
    }

    @Override
    public void onADButtonClicked() {
    }

    @Override
    public void onReplayButtonClicked() {
    }
}
