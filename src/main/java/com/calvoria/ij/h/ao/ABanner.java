package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;

/**
 * The banner API. The state is public because each implementation's listener classes render into
 * it from their own package.
 */
public abstract class ABanner {
    public Activity activity;
    public ADListener listener;
    public String target;
    public boolean autoShow;
    public boolean isReport;
    public boolean isWindow;
    public boolean showClose;
    /** Seconds between reloads; 0 is off. */
    public int refresh;
    /**
     * Used as the native banner's height and as its layout height in pixels.
     */
    public int defaultHeight;
    public ViewGroup bannerContainer;
    /** The view shown in bannerContainer. */
    public View bannerView;
    /** Name of the drawable behind the native banner. */
    public String defaultBgImage = "banner_bg";
    /**
     * defaultBgColor goes through Color.parseColor; a value it cannot parse leaves the background
     * unset.
     */
    public String defaultBgColor = "#FFFFFF";
    public String titleColor = "#222222";
    public String subtitleColor = "#666666";
    /**
     * Font sizes are passed unchanged to the native banner's title and subtitle.
     */
    public float titleFontSize = 15;
    public float subtitleFontSize = 12;

    public abstract void loadAd();

    public abstract void removeBanner();

    public abstract void setBackgroupColor(String bgColor);

    public abstract void setRefresh(int refresh);

    public abstract void setShowClose(boolean showClose);

    public abstract void setSubtitleColor(String color);

    public abstract void setSubtitleFontSize(float size);

    public abstract void setTitleColor(String color);

    public abstract void setTitleFontSize(float size);

    public abstract void setVisible(boolean visible);
}
