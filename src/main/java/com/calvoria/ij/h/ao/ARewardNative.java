package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * The API of a reward video that falls back to a native video shown on its own screen.
 */
public abstract class ARewardNative {
    protected Activity activity;
    protected ADRewardListener listener;
    protected String target;
    protected boolean isReport;

    /** When the loaded ad stops being valid, or null while none is loaded. */
    public abstract Date getExpireTimestamp();

    /**
     * Takes no show flag; unlike AReward, this class has no autoShow.
     */
    public abstract void loadAd();

    /** False when no valid ad is there to show. */
    public abstract boolean showAd();
}
