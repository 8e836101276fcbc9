package com.calvoria.ij.h;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * Callbacks of NativeMediaListManager, which hands the loaded media ad data to the caller to render.
 */
public interface ADNativeMediaListListener {
    /**
     * Hands over media ad data only; playback and drawing stay with the caller.
     */
    void onLoaded(List<NativeMediaADData> ads);

    void onError(ADError error);
}
