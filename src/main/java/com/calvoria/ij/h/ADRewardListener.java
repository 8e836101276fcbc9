package com.calvoria.ij.h;

/**
 * Callbacks of a reward video: those of every ad, and the reward once the video has played.
 */
public interface ADRewardListener extends ADListener {
    /**
     * Fires once the video has played; it is separate from onClose.
     */
    void onReward();
}
