package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.StandInInterstitial;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's interstitial.
 */
public class UnifiedInterstitialAD extends StandInInterstitial {
    private final UnifiedInterstitialADListener listener;

    /**
     * The app id is ignored here; the real ad loads under it.
     */
    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        super(activity, posId);
        this.listener = listener;
    }

    @Override
    protected void received() {
        listener.onADReceive();
    }

    @Override
    protected void noAd(AdError error) {
        listener.onNoAD(error);
    }

    @Override
    protected void opened() {
        listener.onADOpened();
        listener.onADExposure();
    }

    @Override
    protected void clicked() {
        listener.onADClicked();
    }

    @Override
    protected void closed() {
        listener.onADClosed();
    }
}
