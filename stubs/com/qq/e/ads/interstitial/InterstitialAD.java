package com.qq.e.ads.interstitial;

import android.app.Activity;

import com.qq.e.comm.StandInInterstitial;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's legacy interstitial.
 */
public class InterstitialAD extends StandInInterstitial {
    private AbstractInterstitialADListener listener;

    /**
     * The app id is ignored here; the real ad loads under it.
     */
    public InterstitialAD(Activity activity, String appId, String posId) {
        super(activity, posId);
    }

    public void setADListener(AbstractInterstitialADListener listener) {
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
