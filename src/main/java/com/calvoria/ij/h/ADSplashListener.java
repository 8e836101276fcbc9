package com.calvoria.ij.h;

/**
 * Callbacks of a splash ad.
 */
public interface ADSplashListener {
    /**
     * Fires once the splash has loaded.
     */
    void onSuccess();

    void onError(ADError error);

    void onClicked();

    void onDismissed();

    /** Time left before the splash is dismissed by itself. */
    void onTick(long millisUntilFinished);
}
