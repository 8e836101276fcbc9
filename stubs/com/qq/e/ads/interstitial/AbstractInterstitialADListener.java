package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's legacy interstitial listener.
 */
public abstract class AbstractInterstitialADListener {
    public abstract void onADReceive();

    public abstract void onNoAD(AdError error);

    public void onADOpened() {
    }

    public void onADExposure() {
    }

    public void onADClicked() {
    }

    public void onADLeftApplication() {
    }

    public void onADClosed() {
    }
}
