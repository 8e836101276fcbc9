package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeExpressListener;

/**
 * Network-rendered native ads shown in a container. Sizes and margins are in dp.
 */
public abstract class ANativeExpress {
    public Activity activity;
    public ADNativeExpressListener listener;
    public ViewGroup container;
    public boolean isWindow;
    public boolean autoShow;
    public boolean isVideo;
    /** A closed ad goes away; false reloads one in its place. */
    public boolean canClosed = true;
    public int loadCount;
    public int width;
    public int height;
    public int leftMargin;
    public int topMargin;

    /**
     * count is how many ads one request asks for.
     */
    public abstract void loadAd(int count);

    /**
     * Takes dp, like the width and height fields.
     */
    public abstract void setAdSize(int width, int height);

    public abstract void setVisible(boolean visible);

    public abstract void destroy();
}
