package com.calvoria.ij.h;

import android.view.View;

/**
 * Callbacks of NativeCustomAd; onClose names the closed ad's index and view.
 */
public interface ADNativeCustomListener {
    void onSuccess();

    void onError(ADError error);

    /**
     * The index and view together name which loaded ad was closed.
     */
    void onClose(int index, View view);
}
