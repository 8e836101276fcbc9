package com.calvoria.ij.h;

import android.view.View;

import java.util.List;

/**
 * Callbacks of NativeExpressListLoader, which hands the loaded ad views to the caller to place.
 */
public interface ADNativeExpressListListener {
    /**
     * The views arrive unplaced; adding them to a layout is the caller's part.
     */
    void onLoaded(List<View> views);

    void onError(ADError error);

    void onClosed(View view);
}
