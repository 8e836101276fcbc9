/*
 * Shows a paster ad as stacked children: a MediaView that appears only for video ads, an image for
 * other ads, a description label and a close button, with descView, closeButton, query, mediaData
 * and the playback flags held in fields of the parent class. After construction, bind stores the
 * listener and, for a native video ad, swaps the image for the MediaView, starts playback and
 * installs a MediaListener that forwards events to the ADNativeMediaPasterListener. When the close
 * button appears depends on closeDelay: setDelayShowClosed sets it, onVideoReady falls back to the
 * video length when it is -1, and a playback error reveals the button at once.
 * setMediaViewLayoutParams switches both media and image between full-screen and saved original
 * layout params on orientation changes.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.List;

import static com.calvoria.ij.util.DensityUtils.dp2px;

/**
 * <p>
 * 原生贴片广告视图，包含视频MediaView、图片、描述文字和关闭按钮
 * </p>
 */
public class AdNative2I2T extends AdNativePasterView {

    private final String tag = "AdNative2I2T";

    public ImageView imageView;
    public MediaView mediaView;

    /**
     * Full-screen params, built once on the first landscape call and reused afterwards.
     */
    private FrameLayout.LayoutParams imageFullParams;
    private FrameLayout.LayoutParams mediaFullParams;

    /**
     * Params in effect before the first landscape switch, captured once so that portrait can
     * restore them.
     */
    private FrameLayout.LayoutParams imageOriginalParams;
    private FrameLayout.LayoutParams mediaOriginalParams;

    public AdNative2I2T(Context context) {
        super(context);
        // An exception from initViews is only printed, so the view may be left partly built with
        // some children still null.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2I2T(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are added in z-order: media, then image on top of it, then description, then the
     * close button last so it draws above everything.
     */
    private void initViews() {
        // GDT MediaView，仅在视频广告中显示
        mediaView = new MediaView(getContext());
        mediaView.setId(getResourceId("n2_t2_gdt_media"));
        FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(mediaView, mediaParams);
        // Hidden until bind finds a native video ad, so a non-video ad shows only the image.
        mediaView.setVisibility(GONE);

        imageView = new ImageView(getContext());
        imageView.setId(getResourceId("n2_t2_img2"));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(imageView, imageParams);

        descView = new TextView(getContext());
        descView.setId(getResourceId("n2_t2_desc"));
        descView.setTextColor(Color.WHITE);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        descView.setGravity(Gravity.CENTER);
        descView.setPadding(dp2px(getContext(), 6), dp2px(getContext(), 3), dp2px(getContext(), 6), dp2px(getContext(), 3));
        FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dp2px(getContext(), 5);
        descParams.setMargins(margin, margin, margin, margin);
        descParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            descView.setBackground(getRoundDrawable());
        } else {
            descView.setBackgroundDrawable(getRoundDrawable());
        }
        // Only onVideoReady in this class makes the description visible, so for non-video ads it
        // stays hidden here.
        descView.setVisibility(GONE);
        this.addView(descView, descParams);

        // The inherited closeButton starts GONE and is revealed by
        // setDelayShowClosed, onVideoReady or onVideoError.
        closeButton = new TextView(getContext());
        closeButton.setId(getResourceId("n2_t2_btn"));
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeButton.setText("\u2573");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        int btnWidthAndHeight = dp2px(getContext(), 28);
        FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(btnWidthAndHeight, btnWidthAndHeight);
        closeBtnParams.gravity = Gravity.TOP | Gravity.RIGHT;
        this.addView(closeButton, closeBtnParams);
        closeButton.setVisibility(View.GONE);

        // Assigned last, so if an earlier step throws, the image setters fail inside their try
        // blocks.
        query = new AQuery(this);
    }

    /**
     * Stops playback only when it is actually playing, and records that in paused so
     * resume restarts only a video that pause stopped.
     */
    @Override
    public final void pause() {
        if (mediaData != null && mediaData.isPlaying()) {
            mediaData.stop();
            paused = true;
        }
    }

    @Override
    public final void resume() {
        // Restarts only a video ad that pause stopped, then clears the flag so a second resume
        // does nothing.
        if (mediaData != null && mediaData.isVideoAD() && paused) {
            mediaData.play();
            paused = false;
        }
    }

    @Override
    public void setImages(List<String> imgUrlList) {

    }

    @Override
    public final void bind(NativeMediaADData mediaADData, final boolean volumeOn, final boolean autoPlay, ADNativeMediaPasterListener listener) {
        bound = true;
        this.autoPlay = autoPlay;
        this.nativeListener = listener;

        // mediaADData is dereferenced before any check, so it must not be null. For any other
        // pattern type only bound, autoPlay and the listener are stored; mediaData stays unset, so
        // pause and resume do nothing and the image stays shown.
        if (mediaADData.getAdPatternType() == AdPatternType.NATIVE_VIDEO && mediaView != null) {
            this.mediaData = mediaADData;
            // 视频广告隐藏图片，改为显示MediaView
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            if (mediaView != null) {
                mediaView.setVisibility(View.VISIBLE);
            }
            // The MediaView is made visible and bound first; play is then requested right away,
            // because bound was set true at the top of this method.
            mediaADData.bindView(mediaView, autoPlay);
            if (bound) {
                mediaADData.play();
            }
            mediaADData.setMediaListener(new MediaListener() {

                @Override
                public final void onVideoReady(long videoDuration) {
                    AdLogger.log(tag, "onVideoReady, videoDuration = " + videoDuration);
                    AdNative2I2T.this.videoDuration = videoDuration;
                    if (descView != null) {
                        descView.setVisibility(View.VISIBLE);
                    }
                    // A closeDelay of -1 means no fixed close delay was given, so the close
                    // button appears once a span equal to videoDuration has passed, used as the
                    // postDelayed delay in milliseconds.
                    if (closeDelay == -1 && closeButton != null) {
                        closeButton.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                if (closeButton != null) {
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                            }

                        }, videoDuration);
                    }
                }

                @Override
                public final void onFullScreenChanged(boolean fullScreen) {
                    // Volume is applied again on every full-screen change, using the volumeOn
                    // value captured at bind.
                    Log.i(tag, "onFullScreenChanged, inFullScreen = " + fullScreen);
                    if (mediaData != null) {
                        mediaData.setVolumeOn(volumeOn);
                    }
                }

                @Override
                public final void onVideoError(AdError adError) {
                    Log.i(tag, String.format("onVideoError, errorCode: %d, errorMsg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                    // Playback is released first, then the error is passed on as an ADError with
                    // the same code and message, and the close button shows at once whatever
                    // closeDelay holds.
                    release();
                    if (nativeListener != null) {
                        nativeListener.onPlayError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                    if (closeButton != null) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public final void onVideoStart() {
                    // Progress updates begin by posting progressTask through progressView when
                    // playback starts; volume is then set from the bind-time value.
                    if (progressView != null) {
                        progressView.post(progressTask);
                    }
                    if (nativeListener != null) {
                        nativeListener.onPlayStart();
                    }
                    mediaData.setVolumeOn(volumeOn);
                }

                @Override
                public final void onVideoPause() {
                    // A pause in the player is reported to the listener as onPlayStop.
                    if (nativeListener != null) {
                        nativeListener.onPlayStop();
                    }
                }

                @Override
                public final void onVideoComplete() {
                    // The player is released before the listener hears onPlayComplete; the close
                    // button is not touched here.
                    release();
                    if (nativeListener != null) {
                        nativeListener.onPlayComplete();
                    }
                }

                // Both button callbacks only write a log line.
                @Override
                public final void onADButtonClicked() {
                    Log.i(tag, "onADButtonClicked");
                }

                @Override
                public final void onReplayButtonClicked() {
                    Log.i(tag, "onReplayButtonClicked");
                }

            });
        }
    }

    @Override
    public void setBigImage(String bigImg) {
        try {
            // Targets the same ImageView as setMediaImage but uses AQuery's default handling, so
            // it applies the bitmap without checking whether the view is visible.
            query.id(getResourceId("n2_t2_img2")).image(bigImg, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String mediaUrl) {
        try {
            // Because the callback applies the bitmap only while the ImageView is visible, once
            // bind has hidden it for a video ad the downloaded image is dropped.
            query.id(getResourceId("n2_t2_img2")).image(mediaUrl, false, true, 0, 0,
                    new BitmapAjaxCallback() {

                        // 仅在控件可见时设置下载到的图片
                        @Override
                        protected final void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (iv.getVisibility() == View.VISIBLE) {
                                iv.setImageBitmap(bm);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDelayShowClosed(int second) {
        // closeDelay is stored even when closeButton is null, so onVideoReady can later see it.
        // For example, 0 shows the button at once and 5 shows it after 5000 ms. -1 or any other
        // negative value leaves it hidden here, and -1 lets onVideoReady reveal it later.
        closeDelay = second;
        if (closeButton != null) {
            if (closeDelay == 0) {
                closeButton.setVisibility(View.VISIBLE);
            } else if (second > 0) {
                closeButton.postDelayed(new Runnable() {

                    @Override
                    public final void run() {
                        if (closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);
                        }
                    }

                }, second * 1000);
            }
        }
    }

    @Override
    public void setMediaViewLayoutParams(int orientation) {
        if (mediaView != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Originals are captured only while still null, so later landscape calls never
                // overwrite them with the full-screen params. For example, a landscape call
                // followed by a portrait call puts both views back on the MATCH_PARENT by
                // WRAP_CONTENT params from initViews.
                if (mediaOriginalParams == null) {
                    mediaOriginalParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }

                if (mediaFullParams == null) {
                    mediaFullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    mediaFullParams.gravity = Gravity.CENTER;
                }
                // In landscape both media and image fill the whole container, centred.
                mediaView.setLayoutParams(mediaFullParams);

                if (imageOriginalParams == null) {
                    imageOriginalParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                }
                if (imageFullParams == null) {
                    imageFullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    imageFullParams.gravity = Gravity.CENTER;
                }
                imageView.setLayoutParams(imageFullParams);
            } else {
                // If the first call comes in portrait, the current params are kept as the
                // original ones, and fresh MATCH_PARENT by WRAP_CONTENT params stand in when the
                // view has none.
                if (mediaOriginalParams == null) {
                    mediaOriginalParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }

                if (mediaOriginalParams == null) {
                    mediaOriginalParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                mediaView.setLayoutParams(mediaOriginalParams);

                if (imageOriginalParams == null) {
                    imageOriginalParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                }
                if (imageOriginalParams == null) {
                    imageOriginalParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                imageView.setLayoutParams(imageOriginalParams);
            }
        }
    }
}
