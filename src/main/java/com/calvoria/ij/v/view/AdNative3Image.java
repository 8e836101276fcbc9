/*
 * Lays out a three-image native ad as a fixed card. A description of up to two lines sits on top,
 * then a row of up to three images with a logo over its bottom right, then a bar with a label and
 * the title; a 40 dp close button sits in the frame's bottom right corner. Each constructor runs
 * initViews once to build the views. The setters then fill them through an AQuery rooted at this
 * view, finding each child by the ids set in initViews. bind, pause, resume, setMediaImage and
 * setBigImage are empty, so this view shows only images and text.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceHelper;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNative3Image extends FrameLayout implements AdNativeView {
    /**
     * The images start hidden, and setImages makes visible only as many as it has URLs for, up to
     * three.
     */
    private ImageView image1, image2, image3;
    public ImageView logoView;
    /**
     * logoView, titleView, flagView and closeButton are public; descView and the images are
     * reached only through the setters.
     */
    public TextView titleView, flagView;
    private TextView descView;
    public TextView closeButton;
    /**
     * Created at the end of initViews; every image setter looks up children through it, and a null
     * query throws inside their catch blocks, so the images are never loaded.
     */
    private AQuery query;

    /**
     * As in every constructor, a failure in initViews is printed and leaves a partly built view.
     */
    public AdNative3Image(Context context) {
        super(context);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3Image(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest for positive input: 13 dp at density
     * 2.75 gives 35.75, plus 0.5 is 36.25, which the cast turns into 36.
     */
    private static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Looks up an id resource by name through ResourceHelper; the setters rely on the same names
     * used in initViews.
     */
    private int getResourceId(String name) {
        return ResourceHelper.getInstance(getContext()).getId(name);
    }

    /**
     * Builds a vertical column padded 13 dp on every side inside the frame. The close button is
     * added to the frame itself after the column, so it is drawn above it.
     */
    private void initViews() {
        int padding = dp2px(getContext(), 13);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        descView = new TextView(getContext());
        descView.setId(getResourceId("n3_desc"));
        descView.setTextColor(Color.BLACK);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descView.setMaxLines(2);
        // At most two lines are shown, and longer descriptions end in an ellipsis.
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        content.addView(descView, descParams);

        RelativeLayout imageContainer = new RelativeLayout(getContext());
        content.addView(imageContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout imageLayout = new LinearLayout(getContext());
        // This id lets the logo align its bottom with the image row inside the RelativeLayout.
        imageLayout.setId(getResourceId("n1_t2_flg"));
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageLayoutParams.topMargin = dp2px(getContext(), 6);
        imageContainer.addView(imageLayout, imageLayoutParams);

        // weightSum is fixed at 3 and each image has width 0 and weight 1, so each visible image
        // takes one third of the row. Hidden images leave their share empty: with two URLs the
        // first two thirds are filled and the last third stays blank.
        imageLayout.setWeightSum(3);
        imageLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams image1Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        image1 = new ImageView(getContext());
        image1.setId(getResourceId("n3_img1"));
        image1.setAdjustViewBounds(true);
        image1.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLayout.addView(image1, image1Params);
        image1.setVisibility(View.GONE);

        LinearLayout.LayoutParams image2Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        image2 = new ImageView(getContext());
        image2.setId(getResourceId("n3_img2"));
        image2.setAdjustViewBounds(true);
        image2.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLayout.addView(image2, image2Params);
        image2.setVisibility(View.GONE);

        LinearLayout.LayoutParams image3Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        image3 = new ImageView(getContext());
        image3.setId(getResourceId("n3_img3"));
        image3.setAdjustViewBounds(true);
        image3.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLayout.addView(image3, image3Params);
        image3.setVisibility(View.GONE);

        logoView = new ImageView(getContext());
        logoView.setId(getResourceId("n2_t2_img"));
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.ALIGN_BOTTOM, getResourceId("n1_t2_flg"));
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageContainer.addView(logoView, logoParams);
        // INVISIBLE rather than GONE, so the logo keeps its place in the layout until setLogoImage
        // shows it.
        logoView.setVisibility(View.INVISIBLE);

        LinearLayout bottomView = new LinearLayout(getContext());
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = dp2px(getContext(), 5);
        bottomParams.gravity = Gravity.TOP;
        content.addView(bottomView, bottomParams);

        flagView = new TextView(getContext());
        flagView.setId(getResourceId("n3_flg"));
        flagView.setTextColor(Color.WHITE);
        flagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // The label text is fixed when the view is built and drawn on the half transparent rounded
        // background from getFlagDrawable.
        flagView.setText("广告");
        flagView.setGravity(Gravity.CENTER);
        flagView.setPadding(dp2px(getContext(), 6), 0, dp2px(getContext(), 6), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flagView.setBackground(getFlagDrawable());
        } else {
            flagView.setBackgroundDrawable(getFlagDrawable());
        }
        bottomView.addView(flagView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(getContext());
        titleView.setId(getResourceId("n3_title"));
        titleView.setTextColor(Color.DKGRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setText("");
        titleView.setPadding(dp2px(getContext(), 10), 0, dp2px(getContext(), 10), 0);
        // Weight 1 lets the title take the width left in the bar beside the label.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        bottomView.addView(titleView, titleParams);

        closeButton = new TextView(getContext());
        closeButton.setId(getResourceId("n3_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }

        // The 40 dp close button is visible from the start, since nothing in this class hides it.
        int size = dp2px(getContext(), 40);
        LayoutParams closeParams = new LayoutParams(size, size);
        closeParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(closeButton, closeParams);
        query = new AQuery(this);
    }

    @Override
    public void setImages(List<String> images) {
        try {
            query.id(getResourceId("n3_img1")).image(images.get(0), false, true);
            image1.setVisibility(View.VISIBLE);
            if (images.size() > 1) {
                query.id(getResourceId("n3_img2")).image(images.get(1), false, true);
                image2.setVisibility(View.VISIBLE);
            }
            if (images.size() > 2) {
                query.id(getResourceId("n3_img3")).image(images.get(2), false, true);
                image3.setVisibility(View.VISIBLE);
            }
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
    public final void bind(NativeMediaADData data, boolean volumeOn, boolean autoPlay) {

    }

    @Override
    public void setLogoImage(String logoUrl) {
        try {
            query.id(getResourceId("n2_t2_img")).image(logoUrl, false, true);
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            query.id(getResourceId("n2_t2_img")).image(bitmap);
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setText(String desc) {
        if (descView != null) {
            descView.setText(desc);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public final void pause() {

    }

    @Override
    public final void resume() {

    }

    /**
     * Builds a new transparent oval on each call as the close button's background, so only the
     * button text shows.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#00000000"));
        drawable.setCornerRadius(dp2px(getContext(), 20));
        return drawable;
    }

    /**
     * Builds a new half transparent black rectangle with 2 dp rounded corners on each call, as the
     * background of the label text.
     */
    private GradientDrawable getFlagDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#80000000"));
        drawable.setCornerRadius(dp2px(getContext(), 2));
        return drawable;
    }
}
