package com.calvoria.ij.h.ao;

import android.content.Context;

import com.calvoria.ij.h.ADNativeCustomListListener;

/**
 * Loads native ad data for the caller to render.
 */
public abstract class ANativeCustomList {
    public Context context;
    public ADNativeCustomListListener listener;

    /**
     * count is how many ad data items one request asks for.
     */
    public abstract void loadAd(int count);
}
