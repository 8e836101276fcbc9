package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADNativeMediaListListener;

/**
 * Loads native media ad data for the caller to render.
 */
public abstract class ANativeMediaList {
    public Activity activity;
    public ADNativeMediaListListener listener;

    /**
     * count is how many media ad items one request asks for.
     */
    public abstract void loadAd(int count);
}
