package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's callbacks of a native ad's video.
 */
public interface MediaListener {
    void onVideoReady(long duration);

    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();

    void onVideoError(AdError error);

    void onFullScreenChanged(boolean inFullScreen);

    void onADButtonClicked();

    void onReplayButtonClicked();
}
