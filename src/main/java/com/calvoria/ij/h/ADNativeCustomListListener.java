package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

/**
 * Callbacks of NativeCustomListAd, which hands the loaded ad data to the caller to render.
 */
public interface ADNativeCustomListListener {
    /**
     * Receives the loaded ad data; drawing it is left to the caller.
     */
    void onLoaded(List<NativeADDataRef> ads);

    void onError(ADError error);
}
