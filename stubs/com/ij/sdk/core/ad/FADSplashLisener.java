package com.ij.sdk.core.ad;

/**
 * Stand-in for the com.ij.sdk.core.ad network's splash listener.
 */
public interface FADSplashLisener {
    void onADError(FADError error);

    void onADLoaded();

    void onAdClicked();

    void onAdShow();

    void onAdSkip();

    void onAdTimeOver();
}
