/*
 * Shows a splash ad as a full-screen image with a small logo in the bottom right corner, and
 * counts it down while the view is attached to a window. The tick runnable reports the remaining
 * milliseconds to the listener once a second and dismisses at zero. A click on the skip view
 * dismisses early. Both paths go through dismiss, which stops the ticks before telling the
 * listener.
 */
package com.calvoria.ij.v.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.util.DensityUtils;

/**
 * <p>
 * 原生开屏视图：整屏图片，右下角logo；展示后倒计时，时间到或点击跳过时关闭
 * </p>
 */
public class AdNativeSplash extends FrameLayout {
    private static final long SHOW_MILLIS = 5000;

    private ImageView imageView;
    private ImageView logoView;
    private ADSplashListener listener;
    /**
     * Reattaching does not reset this, so a splash that is detached and attached again resumes its
     * countdown where it stopped.
     */
    private long remaining = SHOW_MILLIS;

    /** Counts down once a second through onTick while the view is on screen. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With 5000 ms, the listener hears 5000, 4000, 3000, 2000 and 1000, one second apart;
            // the sixth run, about five seconds after the first, finds 0 and dismisses.
            if (remaining <= 0) {
                dismiss();
                return;
            }
            if (listener != null) {
                listener.onTick(remaining);
            }
            remaining -= 1000;
            // Posting on the view puts the tick in this view's queue, so removeCallbacks(tick) in
            // dismiss and onDetachedFromWindow cancels the pending run.
            postDelayed(this, 1000);
        }
    };

    public AdNativeSplash(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        logoView = new ImageView(context);
        // The logo is fixed at 24 by 12 dp.
        addView(logoView, new LayoutParams(DensityUtils.dp2px(context, 24), DensityUtils.dp2px(context, 12), Gravity.RIGHT | Gravity.BOTTOM));
    }

    public void setImageScaleType(boolean isStretch) {
        // FIT_XY stretches the image to the view; CENTER_CROP keeps the aspect ratio, fills the
        // view and crops the overflow.
        imageView.setScaleType(isStretch ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
    }

    /** AQuery loads the image asynchronously. */
    public void setImage(String url) {
        // The boolean arguments skip AQuery's memory cache and use its file cache.
        new AQuery(getContext()).id(imageView).image(url, false, true);
    }

    public void setLogoImage(String url) {
        new AQuery(getContext()).id(logoView).image(url, false, true);
    }

    public void setOnClick(OnClickListener onClick) {
        setOnClickListener(onClick);
    }

    /** Hears the countdown and the dismissal. */
    public void setListener(ADSplashListener listener) {
        this.listener = listener;
    }

    /** The skip view shows with the splash; a click on it dismisses the splash. */
    public void setSkipView(View skipView) {
        if (skipView != null) {
            skipView.setVisibility(VISIBLE);
            skipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first tick is posted rather than run here, so it runs after attachment finishes.
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callbacks before super ensures no tick runs on a detached view; the
        // listener hears no dismissal in that case.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void dismiss() {
        // This also stops the timer when the skip view dismisses, so the countdown does not report
        // a second dismissal later.
        removeCallbacks(tick);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
