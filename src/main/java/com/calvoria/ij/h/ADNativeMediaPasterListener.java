package com.calvoria.ij.h;

/**
 * Callbacks of the video paster: those of every ad, and the course of its video.
 */
public interface ADNativeMediaPasterListener extends ADListener {
    void onPlayStart();

    void onPlayStop();

    void onPlayComplete();

    /**
     * Errors while the video plays come here, apart from onError of the load.
     */
    void onPlayError(ADError error);
}
