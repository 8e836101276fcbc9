package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeMediaPasterListener;

/**
 * One native media ad shown as a paster over a video place; the game passes on its activity's
 * lifecycle and configuration changes. The close shows delayShowClosed seconds after the ad.
 */
public abstract class ANativeMediaPaster {
    public Activity activity;
    public ADNativeMediaPasterListener listener;
    public ViewGroup container;
    public boolean isWindow;
    public boolean autoShow;
    public boolean useDefaultController;
    public boolean isVolumeOn;
    public boolean hasBindView;
    /**
     * At 0 the close shows together with the ad.
     */
    public int delayShowClosed;
    /** Ads asked for at each load; the paster shows the first video among them. */
    public int loadCount = 1;

    /**
     * Takes no count; loadCount sets how many ads each load asks for.
     */
    public abstract void loadAd();

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onStop();

    public abstract void onResume();

    public abstract void setVisible(boolean visible);

    public abstract void setVolumeOn(boolean volumeOn);

    public abstract void destroy();
}
