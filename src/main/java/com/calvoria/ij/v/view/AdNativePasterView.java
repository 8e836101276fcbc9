package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.util.ResourceHelper;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

import static com.calvoria.ij.util.DensityUtils.dp2px;

/**
 * The base of the paster views (AdNative2I2T, AdNative3I): the state of the bound video, the close
 * button (closeButton) that setDelayShowClosed reveals, and at the bottom right the ad mark
 * (defaultLayout) or, for a paster that can be closed, the close text (closeLayout, closeText).
 */
public abstract class AdNativePasterView extends FrameLayout {
    protected AQuery query;
    /** The label over the ad: descView in AdNative2I2T, labelView in AdNative3I. */
    protected TextView descView;
    protected TextView labelView;
    /** The close button, shown after the delay. */
    public TextView closeButton;
    public LinearLayout defaultLayout;
    public LinearLayout closeLayout;
    public TextView closeText;

    protected NativeMediaADData mediaData;
    protected ADNativeMediaPasterListener nativeListener;
    protected boolean bound;
    protected boolean autoPlay;
    /** Set when pause stopped the video, so resume plays only that one on. */
    protected boolean paused;
    /** The close delay in seconds; -1 shows the close once the video's duration has passed. */
    protected int closeDelay;
    protected long videoDuration;
    /** No paster view shows a progress bar: these stay null, and their callers check for that. */
    protected View progressView;
    protected Runnable progressTask;
    protected Handler handler;
    protected Runnable startRunnable;

    public AdNativePasterView(Context context) {
        super(context);
        initCorner();
    }

    public AdNativePasterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCorner();
    }

    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCorner();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCorner();
    }

    /**
     * The ad mark and the hidden close text share the bottom right corner; their z lifts them over
     * the video and images that the subclasses add afterwards.
     */
    private void initCorner() {
        defaultLayout = new LinearLayout(getContext());
        defaultLayout.addView(cornerText("广告"));
        closeLayout = new LinearLayout(getContext());
        closeText = cornerText("关闭广告");
        closeLayout.addView(closeText);
        closeLayout.setVisibility(GONE);
        for (LinearLayout corner : new LinearLayout[]{defaultLayout, closeLayout}) {
            corner.setTranslationZ(dp2px(getContext(), 2));
            addView(corner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        }
    }

    private TextView cornerText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        int padding = dp2px(getContext(), 4);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setBackground(getRoundDrawable());
        return view;
    }

    protected int getResourceId(String name) {
        return ResourceHelper.getInstance(getContext()).getId(name);
    }

    /** The label's background: translucent black with rounded corners. */
    protected GradientDrawable getRoundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#80000000"));
        drawable.setCornerRadius(dp2px(getContext(), 2));
        return drawable;
    }

    /** The close button's background: a translucent black circle. */
    protected GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#80000000"));
        return drawable;
    }

    /** The video has ended or failed: stops the progress updates. */
    protected void release() {
        if (progressView != null) {
            progressView.removeCallbacks(progressTask);
        }
        if (handler != null) {
            handler.removeCallbacks(startRunnable);
        }
    }

    public abstract void setImages(List<String> imgUrlList);

    public abstract void setBigImage(String imgUrl);

    public abstract void setMediaImage(String imgUrl);

    /** Shows the close button after the given seconds (0 at once). */
    public abstract void setDelayShowClosed(int seconds);

    /** Lets the video fill the view in landscape (2) and keeps its own height otherwise. */
    public abstract void setMediaViewLayoutParams(int orientation);

    /** Plays a video ad in the view and reports its course to the listener. */
    public abstract void bind(NativeMediaADData data, boolean volumeOn, boolean autoPlay, ADNativeMediaPasterListener listener);

    public abstract void pause();

    public abstract void resume();
}
