package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * The reward video API.
 */
public abstract class AReward {
    protected Activity activity;
    protected ADRewardListener listener;
    protected String target;
    protected boolean autoShow;
    protected boolean isReport;

    /** When the loaded ad stops being valid, or null while none is loaded. */
    public abstract Date getExpireTimestamp();

    public abstract void loadAd();

    /**
     * show picks whether the ad is shown as soon as it has loaded.
     */
    public abstract void loadAd(boolean show);

    /** False when no valid, unshown ad is there to show. */
    public abstract boolean showAd();
}
