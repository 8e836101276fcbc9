package com.calvoria.ij.h.ao;

import android.content.Context;

import com.calvoria.ij.h.ADNativeExpressListListener;

/**
 * Loads network-rendered native ad views for the caller to place.
 */
public abstract class ANativeExpressList {
    public Context context;
    public ADNativeExpressListListener listener;
    public boolean isVideo;

    /**
     * count is how many views one request asks for; they arrive in onLoaded.
     */
    public abstract void loadAd(int count);

    public abstract void destory();
}
