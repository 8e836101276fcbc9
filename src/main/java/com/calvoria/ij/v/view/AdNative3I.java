/*
 * Shows a native ad either as a video in a MediaView or as a row of three images, with a label and
 * a close button laid over them in the inherited frame. Every constructor runs initViews, which
 * builds all the views once and leaves the media view, label and close button hidden. setImages
 * loads URLs into the image row. bind switches to the video when the ad data is a video ad, starts
 * it, and listens to playback events to show the label, time the close button and forward events
 * to the listener. setDelayShowClosed and onVideoReady share closeDelay to decide when the close
 * button appears, and pause and resume share the paused flag.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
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

public class AdNative3I extends AdNativePasterView {
    /**
     * Tag passed to AdLogger and Log for every message this class writes.
     */
    private final String tag = "AdNative3I";
    private ImageView image1, image2, image3;
    /**
     * Created once in initViews and never reassigned, so the null checks in bind and
     * setMediaViewLayoutParams only matter if initViews threw before creating it.
     */
    public MediaView mediaView;
    public LinearLayout imageLayout;
    /**
     * Cached by setMediaViewLayoutParams. The normal params are the ones each view had before its
     * first switch, and the full params are built once for landscape, so rotating back and forth
     * reuses the same objects.
     */
    private FrameLayout.LayoutParams mediaNormalParams;
    private FrameLayout.LayoutParams mediaFullParams;
    private FrameLayout.LayoutParams imageLayoutNormalParams;
    private FrameLayout.LayoutParams imageLayoutFullParams;

    /**
     * Each constructor runs initViews inside a try, so a failure while building views is printed
     * and leaves a partly built view instead of throwing out of the constructor.
     */
    public AdNative3I(Context context) {
        super(context);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the children in drawing order: media view, image row, label, close button. The label
     * and close button are added last, so they sit on top in the frame. setImages later finds the
     * images by the ids set here.
     */
    private void initViews() {
        mediaView = new MediaView(getContext());
        mediaView.setId(getResourceId("n2_t2_gdt_media"));
        FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(mediaView, mediaParams);
        // Hidden until bind receives a video ad. For image ads only the image row is shown.
        mediaView.setVisibility(GONE);

        imageLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // imageLayout is given LinearLayout params, and the frame converts them to its own params
        // when adding it, which lets setMediaViewLayoutParams cast them to
        // FrameLayout.LayoutParams.
        addView(imageLayout, imageLayoutParams);

        imageLayout.setWeightSum(3);
        imageLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Each image has weight 1 of the weight sum of 3, so the three share the width equally.
        // imageParams is shared by image1 and image2 and carries the 3dp right margin as a gap. image3
        // gets its own params with no margin, so no gap is left at the right edge.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // The margin is set before the views are added, and image1 and image2 share this one
        // object, so changing it later changes both.
        imageParams.rightMargin = dp2px(getContext(), 3.0f);
        image1 = new ImageView(getContext());
        image1.setId(getResourceId("n3_img1"));
        image1.setAdjustViewBounds(true);
        image1.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLayout.addView(image1, imageParams);

        image2 = new ImageView(getContext());
        image2.setId(getResourceId("n3_img2"));
        image2.setAdjustViewBounds(true);
        image2.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLayout.addView(image2, imageParams);

        LinearLayout.LayoutParams image3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        image3 = new ImageView(getContext());
        image3.setId(getResourceId("n3_img3"));
        image3.setAdjustViewBounds(true);
        image3.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLayout.addView(image3, image3Params);

        // labelView and closeButton are inherited fields. Here labelView is the label overlay and
        // closeButton is the close button.
        labelView = new TextView(getContext());
        labelView.setId(getResourceId("n2_t2_desc"));
        labelView.setTextColor(Color.WHITE);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(dp2px(getContext(), 6.0f), dp2px(getContext(), 3.0f), dp2px(getContext(), 6.0f), dp2px(getContext(), 3.0f));

        // The label sits in the top left corner with a 5 dp margin on every side and stays hidden
        // until onVideoReady shows it.
        FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int margin = dp2px(getContext(), 5f);
        descParams.setMargins(margin, margin, margin, margin);
        descParams.gravity = Gravity.TOP | Gravity.LEFT;
        // setBackground exists from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            labelView.setBackground(getRoundDrawable());
        } else {
            labelView.setBackgroundDrawable(getRoundDrawable());
        }
        labelView.setVisibility(GONE);
        addView(labelView, descParams);

        closeButton = new TextView(getContext());
        closeButton.setId(getResourceId("n3_btn"));
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeButton.setText("╳");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        // The close button is a 28 dp square in the top right corner, hidden until
        // setDelayShowClosed, onVideoReady or onVideoError makes it visible.
        int size = dp2px(getContext(), 28);
        FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(size, size);
        closeBtnParams.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(closeButton, closeBtnParams);
        closeButton.setVisibility(GONE);

        // The AQuery is rooted at this view, so id() only resolves ids among this view's
        // children.
        query = new AQuery(this);
    }

    @Override
    public void setImages(List<String> imgUrlList) {
        // Loads exactly the first three URLs by id. A shorter list throws at the first missing
        // index and the catch stops there: with two URLs, image1 and image2 load and image3 stays
        // empty. A null list fails before any load, and URLs past the third are ignored.
        try {
            query.id(getResourceId("n3_img1")).image(imgUrlList.get(0), false, true);
            query.id(getResourceId("n3_img2")).image(imgUrlList.get(1), false, true);
            query.id(getResourceId("n3_img3")).image(imgUrlList.get(2), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String imgUrl) {

    }

    @Override
    public void setBigImage(String imgUrl) {

    }

    @Override
    public final void bind(final NativeMediaADData data, final boolean volumeOn, boolean autoPlay, ADNativeMediaPasterListener listener) {
        bound = true;
        this.autoPlay = autoPlay;
        nativeListener = listener;

        // Pattern type 2 is a video ad
        if (data.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
            if (mediaView != null) {
                mediaData = data;
                if (imageLayout != null) {
                    imageLayout.setVisibility(GONE);
                }
                if (mediaView != null) {
                    mediaView.setVisibility(VISIBLE);
                }

                // bound is set to true at the top of this method, so play is called right after
                // bindView whatever autoPlay holds.
                data.bindView(mediaView, autoPlay);
                if (bound) {
                    data.play();
                }
                // The callbacks read inherited fields such as closeDelay and nativeListener when
                // they fire, not when they are registered, so later changes to those fields take
                // effect.
                data.setMediaListener(new MediaListener() {
                    @Override
                    public void onVideoReady(long duration) {
                        AdLogger.debug(tag, "onVideoReady, videoDuration = " + duration);
                        // Stored so the delayed task below can use the reported duration as its
                        // delay, which postDelayed treats as milliseconds.
                        videoDuration = duration;
                        if (labelView != null) {
                            labelView.setVisibility(VISIBLE);
                        }
                        // Without a configured delay, show the close button once the video has run its length
                        if (closeDelay == -1 && closeButton != null) {
                            closeButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (closeButton != null) {
                                        closeButton.setVisibility(VISIBLE);
                                    }
                                }
                            }, videoDuration);
                        }
                    }

                    @Override
                    public void onVideoStart() {
                        // startRunnable is posted only if the inherited handler is set; the
                        // listener is then told that playback began.
                        if (handler != null) {
                            handler.post(startRunnable);
                        }
                        if (nativeListener != null) {
                            nativeListener.onPlayStart();
                        }
                        // Volume is applied again once playback actually starts, using the flag
                        // given to bind.
                        mediaData.setVolumeOn(volumeOn);
                    }

                    @Override
                    public void onVideoPause() {
                        if (nativeListener != null) {
                            nativeListener.onPlayStop();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        // release runs before the listener hears of completion, and the error
                        // callback below follows the same order.
                        release();
                        if (nativeListener != null) {
                            nativeListener.onPlayComplete();
                        }
                    }

                    @Override
                    public void onVideoError(AdError adError) {
                        Log.i(tag, String.format("onVideoError, errorCode: %d, errorMsg: %s",
                                adError.getErrorCode(), adError.getErrorMsg()));
                        release();
                        if (nativeListener != null) {
                            nativeListener.onPlayError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                        }
                        // On error the close button is shown at once, without waiting for any
                        // configured delay.
                        if (closeButton != null) {
                            closeButton.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onFullScreenChanged(boolean inFullScreen) {
                        Log.i(tag, "onFullScreenChanged, inFullScreen = " + inFullScreen);
                        // Volume is applied again after a full screen change, using the flag given
                        // to bind.
                        if (mediaData != null) {
                            mediaData.setVolumeOn(volumeOn);
                        }
                    }

                    @Override
                    public void onADButtonClicked() {
                        Log.i(tag, "onADButtonClicked");
                    }

                    @Override
                    public void onReplayButtonClicked() {
                        Log.i(tag, "onReplayButtonClicked");
                    }
                });
            }
        }
    }

    @Override
    public void setDelayShowClosed(int seconds) {
        // Stores the delay and acts on it at once. A value of 0 shows the close button now, and a
        // positive value shows it after that many seconds: 5 gives a 5000 ms delay. A negative
        // value schedules nothing here. With -1 the timing is left to onVideoReady, which reads
        // closeDelay when it fires, so the value must be set before the video is ready.
        closeDelay = seconds;
        if (closeButton != null) {
            if (closeDelay == 0) {
                closeButton.setVisibility(VISIBLE);
                return;
            }
            if (seconds > 0) {
                closeButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (closeButton != null) {
                            closeButton.setVisibility(VISIBLE);
                        }
                    }
                }, seconds * 1000);
            }
        }
    }

    @Override
    public void setMediaViewLayoutParams(int orientation) {
        // Swaps the params of both the media view and the image row by orientation. The first call
        // in either orientation caches each view's current params as the normal ones. For example,
        // going portrait, landscape, portrait keeps the params from initViews, fills the frame
        // centred in landscape, then restores those same objects.
        if (mediaView != null) {
            // 2: let the media and image views fill the whole view
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mediaNormalParams == null) {
                    mediaNormalParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                if (mediaFullParams == null) {
                    mediaFullParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    mediaFullParams.gravity = Gravity.CENTER;
                }
                mediaView.setLayoutParams(mediaFullParams);
                if (imageLayoutNormalParams == null) {
                    imageLayoutNormalParams = (FrameLayout.LayoutParams) imageLayout.getLayoutParams();
                }
                if (imageLayoutFullParams == null) {
                    imageLayoutFullParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    imageLayoutFullParams.gravity = Gravity.CENTER;
                }
                imageLayout.setLayoutParams(imageLayoutFullParams);
            } else {
                if (mediaNormalParams == null) {
                    mediaNormalParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                // Fallback used only when the view has no params yet. It gives the same full width
                // and wrap height as initViews, pinned to the top.
                if (mediaNormalParams == null) {
                    mediaNormalParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    mediaNormalParams.gravity = Gravity.TOP;
                }
                mediaView.setLayoutParams(mediaNormalParams);
                if (imageLayoutNormalParams == null) {
                    imageLayoutNormalParams = (FrameLayout.LayoutParams) imageLayout.getLayoutParams();
                }
                if (imageLayoutNormalParams == null) {
                    imageLayoutNormalParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }
                imageLayout.setLayoutParams(imageLayoutNormalParams);
            }
        }
    }

    @Override
    public final void pause() {
        // Only a video that is playing is stopped, and paused is set so that resume
        // restarts only what this method stopped.
        if (mediaData != null && mediaData.isPlaying()) {
            mediaData.stop();
            paused = true;
        }
    }

    @Override
    public final void resume() {
        // Restarts playback only when pause stopped it and the data is a video ad; calling resume
        // without an earlier pause does nothing.
        if (mediaData != null && mediaData.isVideoAD() && paused) {
            mediaData.play();
            paused = false;
        }
    }
}
