package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeCustomListener;

/**
 * Self-rendered native ads shown in a container. Sizes and margins are in dp.
 */
public abstract class ANativeCustom {
    public Activity activity;
    public ADNativeCustomListener listener;
    public String target;
    public ViewGroup container;
    public boolean isWindow;
    public boolean autoShow;
    public boolean canClosed;
    public boolean isReport;
    public int loadCount;
    public int width;
    public int height;
    public int leftMargin;
    public int topMargin;

    /**
     * count is how many ads one request asks for.
     */
    public abstract void loadAd(int count);

    public abstract void setVisible(boolean visible);

    public abstract void destroy();
}
