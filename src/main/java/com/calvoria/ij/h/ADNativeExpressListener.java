package com.calvoria.ij.h;

import android.view.View;

/**
 * Callbacks of NativeExpressBanner; onClose names the closed ad view.
 */
public interface ADNativeExpressListener {
    void onSuccess();

    void onError(ADError error);

    /**
     * Names the closed view, since one load may hold several ads.
     */
    void onClose(View view);
}
