package com.calvoria.ij.h;

/**
 * Callbacks of a banner or interstitial.
 */
public interface ADListener {
    /**
     * Fires after a load, even when the ad is not shown.
     */
    void onSuccess();

    void onError(ADError error);

    void onClose();
}
