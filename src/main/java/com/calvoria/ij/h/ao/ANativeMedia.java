package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeMediaListener;

/**
 * Self-rendered native media (video) ads shown in a container; the game passes on its activity's
 * onStop and onResume so that a video pauses and plays on.
 */
public abstract class ANativeMedia {
    public Activity activity;
    public ADNativeMediaListener listener;
    public ViewGroup container;
    public boolean isWindow;
    public boolean autoShow;
    public boolean canClosed;
    public boolean useDefaultController;
    public boolean isVolumeOn;
    public int loadCount;

    /**
     * count is how many media ads one request asks for.
     */
    public abstract void loadAd(int count);

    /**
     * onStop and onResume go in pairs; a video paused in onStop plays on only through onResume.
     */
    public abstract void onStop();

    public abstract void onResume();

    public abstract void setVisible(boolean visible);

    public abstract void setVolumeOn(boolean volumeOn);

    public abstract void destroy();
}
