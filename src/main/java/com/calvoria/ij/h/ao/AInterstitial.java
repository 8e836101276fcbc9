package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;

/**
 * The interstitial API. The state is public because each implementation's listener classes read
 * it from their own package.
 */
public abstract class AInterstitial {
    public Activity activity;
    public ADListener listener;
    public String target;
    /**
     * When set, a load calls show() once the ad view is in the container.
     */
    public boolean autoShow;
    public boolean isReport;
    /** Holds the native or express ad view that the dialog shows. */
    public ViewGroup container;

    public abstract void loadAd();

    public abstract void show();

    public abstract void showAsPopupWindow();

    public abstract void closeAd();
}
