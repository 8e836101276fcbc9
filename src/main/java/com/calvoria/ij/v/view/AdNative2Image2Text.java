package com.calvoria.ij.v.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * <p>
 * 2图2文原生广告视图：图标、标题、描述，下方大图，右下角logo，右上角关闭按钮。
 * 调用方隐藏图标（iconView）、显示大图（bigImageView）。视频广告在大图的位置播放（mediaView）。
 * </p>
 */
public class AdNative2Image2Text extends FrameLayout implements AdNativeView {

    private AQuery query;

    public ImageView iconView;
    public ImageView bigImageView;
    public TextView closeButton;

    private TextView titleView;
    private TextView descView;
    private ImageView logoView;
    private MediaView mediaView;
    private NativeMediaADData video;
    /** Set when pause stopped the video, so resume plays only that one on. */
    private boolean paused;

    public AdNative2Image2Text(Context context) {
        super(context);
        int margin = dp2px(10);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(margin, margin, margin, margin);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        header.addView(iconView, new LinearLayout.LayoutParams(dp2px(40), dp2px(40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(margin, 0, dp2px(30), 0);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        descView = new TextView(context);
        descView.setTextColor(Color.GRAY);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(descView);
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);

        bigImageView = new ImageView(context);
        bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams bigParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(180));
        bigParams.topMargin = margin;
        content.addView(bigImageView, bigParams);
        mediaView = new MediaView(context);
        mediaView.setVisibility(View.GONE);
        content.addView(mediaView, bigParams);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        logoView = new ImageView(context);
        // INVISIBLE until a logo is set, like the other templates.
        logoView.setVisibility(View.INVISIBLE);
        addView(logoView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));

        closeButton = new TextView(context);
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        addView(closeButton, new LayoutParams(dp2px(40), dp2px(40), Gravity.RIGHT | Gravity.TOP));

        query = new AQuery(this);
    }

    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setText(String text) {
        descView.setText(text);
    }

    @Override
    public void setImages(List<String> images) {

    }

    @Override
    public void setBigImage(String image) {
        query.id(bigImageView).image(image, false, true);
    }

    /**
     * A video's cover goes where the big image goes.
     */
    @Override
    public void setMediaImage(String image) {
        setBigImage(image);
    }

    @Override
    public void setLogoImage(String logo) {
        query.id(logoView).image(logo, false, true);
        logoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLogoImage(Bitmap logo) {
        query.id(logoView).image(logo);
        logoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(NativeMediaADData data, boolean volumeOn, boolean autoPlay) {
        video = data;
        bigImageView.setVisibility(View.GONE);
        mediaView.setVisibility(View.VISIBLE);
        data.bindView(mediaView, autoPlay);
        data.play();
        data.setVolumeOn(volumeOn);
    }

    @Override
    public void pause() {
        if (video != null && video.isPlaying()) {
            video.stop();
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (paused) {
            video.play();
            paused = false;
        }
    }
}
