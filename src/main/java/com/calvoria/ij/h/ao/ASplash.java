package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADSplashListener;

/**
 * The splash ad's state. It is public because each implementation's listener classes show the ad
 * from their own package.
 */
public abstract class ASplash {
    public Activity activity;
    public ViewGroup adContainer;
    public View skipContainer;
    public String target;
    public ADSplashListener listener;
    /** Stretch the splash image to the container instead of cropping it. */
    public boolean isStretch;
    /**
     * Gates the AdReporter calls made by the listener classes.
     */
    public boolean isReport;
}
