package com.calvoria.ij.v.view;

import android.graphics.Bitmap;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * A native ad template view: the content setters, and the video controls of the templates that
 * can hold a video.
 */
public interface AdNativeView {
    void setTitle(String title);

    void setText(String text);

    void setImages(List<String> images);

    void setBigImage(String image);

    void setMediaImage(String image);

    void setLogoImage(String logo);

    void setLogoImage(Bitmap logo);

    void bind(NativeMediaADData data, boolean volumeOn, boolean autoPlay);

    void pause();

    void resume();
}
