package com.calvoria.ij.h;

import android.view.View;

/**
 * Callbacks of NativeMediaAdManager; onClose names the closed ad's index and view.
 */
public interface ADNativeMediaListener {
    void onSuccess();

    void onError(ADError error);

    /**
     * The index and view together name which loaded ad was closed.
     */
    void onClose(int index, View view);
}
