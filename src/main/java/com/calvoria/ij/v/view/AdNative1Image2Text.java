/*
 * Builds a fixed native-ad card in code: a 64dp square image at the top left, a one-line title and
 * a two-line description to its right, a 40dp close button at the top right, and a logo that stays
 * invisible until one is set. Every constructor runs initViews, which creates the children, gives
 * them ids from ResourceHelper and positions them with RelativeLayout rules that refer to those
 * ids. The text setters write straight into the child views. The image setters go through the
 * AQuery built last in initViews, which finds each ImageView again by the same resource id.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceHelper;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * <p>
 * 1图2文原生广告视图，包含主图、标题、描述、关闭按钮以及logo展示
 * </p>
 */
public class AdNative1Image2Text extends RelativeLayout implements AdNativeView {

    /**
     * Assigned at the very end of initViews, so it stays null if an earlier step throws; the image
     * setters then fail inside their try blocks and only print the stack trace.
     */
    private AQuery query;

    private ImageView mainImage;
    public TextView closeButton;

    private TextView titleView;
    private TextView descView;
    public ImageView logoView;

    public AdNative1Image2Text(Context context) {
        super(context);
        // An exception from initViews is only printed, which can leave the view partly built with
        // some child fields still null; the null checks in the setters guard against that.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative1Image2Text(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to whole pixels, rounding to nearest: at density 1.5, 10dp gives 15.5 and
     * truncates to 15, while 1dp gives 2.0 and becomes 2.
     */
    private static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Ids set on children and ids named in layout rules or AQuery lookups are each fetched
     * separately through this call, so a key must give the same id every time for rules and
     * lookups to find the view.
     */
    private int getResId(String key) {
        return ResourceHelper.getInstance(getContext()).getId(key);
    }

    private void initViews() {
        // 主图imageview
        mainImage = new ImageView(getContext());
        // Title, description and logo are anchored to this id, so without it their rules would
        // have no view to attach to.
        mainImage.setId(getResId("n1_t2_img"));
        mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
        int margin = dipToPx(getContext(), 10);
        LayoutParams mainIVParams = new LayoutParams(dipToPx(getContext(), 64), dipToPx(getContext(), 64));
        mainIVParams.setMargins(margin, margin, margin, margin);
        mainIVParams.addRule(ALIGN_PARENT_TOP);
        mainIVParams.addRule(ALIGN_PARENT_LEFT);
        this.addView(mainImage, mainIVParams);

        closeButton = new TextView(getContext());
        closeButton.setId(getResId("n1_t2_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        int btnWidthAndHeight = dipToPx(getContext(), 40);
        LayoutParams closeBtnParams = new LayoutParams(btnWidthAndHeight, btnWidthAndHeight);
        closeBtnParams.setMargins(0, 0, 0, 0);
        // Only a right-edge rule is set, so the button sits in the top right corner with no
        // margin; the title's LEFT_OF rule keeps text from running under it.
        closeBtnParams.addRule(ALIGN_PARENT_RIGHT);
        this.addView(closeButton, closeBtnParams);

        titleView = new TextView(getContext());
        titleView.setId(getResId("n1_t2_title"));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title spans the gap between the image and the close button, starts 1dp below the
        // image's top edge, and is cut to one line with an ellipsis.
        titleParams.addRule(ALIGN_TOP, getResId("n1_t2_img"));
        titleParams.addRule(RIGHT_OF, getResId("n1_t2_img"));
        titleParams.addRule(LEFT_OF, getResId("n1_t2_btn"));
        titleParams.setMargins(0, dipToPx(getContext(), 1), 0, 0);
        this.addView(titleView, titleParams);

        descView = new TextView(getContext());
        descView.setId(getResId("n1_t2_desc"));
        descView.setTextColor(Color.GRAY);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams descParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The description starts at the title's left edge, sits on the image's bottom edge and
        // reaches the parent's right edge less 10dp.
        descParams.addRule(ALIGN_LEFT, getResId("n1_t2_title"));
        descParams.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        descParams.addRule(ALIGN_PARENT_RIGHT);
        descParams.setMargins(0, 0, margin, dipToPx(getContext(), 2));
        this.addView(descView, descParams);

        logoView = new ImageView(getContext());
        logoView.setId(getResId("n2_t2_img"));
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams logoParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        logoParams.addRule(ALIGN_PARENT_RIGHT);
        // The negative bottom margin lets the logo's bottom reach 10dp below the image's bottom
        // edge, into the image's own 10dp margin.
        logoParams.setMargins(0, 0, 0, -dipToPx(getContext(), 10));
        this.addView(logoView, logoParams);
        // INVISIBLE rather than GONE, so the logo keeps its layout space until setLogoImage
        // reveals it.
        logoView.setVisibility(View.INVISIBLE);

        query = new AQuery(this);
    }

    /**
     * The fill colour has zero alpha, so the close button's background draws nothing visible.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#00000000"));
        gradientDrawable.setCornerRadius(dipToPx(getContext(), 20));
        return gradientDrawable;
    }

    /**
     * pause, resume, setImages, bind and setMediaImage have empty bodies here, so calling them
     * changes nothing on this card.
     */
    @Override
    public final void pause() {

    }

    @Override
    public final void resume() {

    }

    @Override
    public void setImages(List<String> imgUrlList) {

    }

    @Override
    public final void bind(NativeMediaADData data, boolean volumeOn, boolean autoPlay) {

    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setText(String text) {
        if (descView != null) {
            descView.setText(text);
        }
    }

    @Override
    public void setMediaImage(String mediaUrl) {

    }

    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            query.id(getResId("n2_t2_img")).image(bitmap);
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(String logo) {
        try {
            // Memory cache off, file cache on; the logo is made visible as soon as this call
            // returns, without waiting for the download.
            query.id(getResId("n2_t2_img")).image(logo, false, true);
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String image) {
        try {
            query.id(getResId("n1_t2_img")).image(image, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
