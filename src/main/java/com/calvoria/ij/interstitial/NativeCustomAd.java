/*
 * Loads native self-rendered ads through the SDK's NativeUnifiedAD and lays each one out in a
 * container. The container is either one the caller passes in or a white FrameLayout that the
 * deprecated constructor adds to the activity's content. Both constructors store their settings,
 * then initAd checks preconditions, builds the SDK object with the resolved app and position IDs
 * and calls loadAd 100 ms later. Loaded ads reach AdLoadListener, are posted to the main thread
 * and handed to renderAds, which replaces any earlier ads in the shared ads list, builds one view
 * per ad and binds it to the SDK. Close buttons, destroy and destroyAds tear the views and ad data
 * down again; when isReport is set, request, load, show, click and error events go to AdReporter.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.util.AdLogger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtils;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public final class NativeCustomAd extends ANativeCustom {
    private String posId = "";
    /**
     * Shared with CloseClickListener and destroyAds; renderAds clears and refills this list rather
     * than replacing it, so index lookups on close see the current ads.
     */
    private List<NativeUnifiedADData> ads = new ArrayList<>();
    /**
     * Created once in initAd; loadAd requests nothing while it is null, and the listener's success
     * and container-error callbacks are skipped while it is null.
     */
    private NativeUnifiedAD nativeAd;
    private NativeCustomAd() {
    }

    @Deprecated
    public NativeCustomAd(Activity activity, int width, int height, int left, int top, boolean autoShow, boolean canClosed,
                          int count, String target, ADNativeCustomListener listener) {
        try {
            // Wrapped so that a failure while clearing any earlier views and ad data cannot stop
            // construction.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        leftMargin = left;
        topMargin = top;
        this.activity = activity;
        this.autoShow = autoShow;
        // A count of zero or less becomes 1, e.g. 0 gives 1 and 3 stays 3.
        loadCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isReport(activity);
        // Without an activity no container is created, so the precondition check in initAd throws.
        if (this.activity != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and converted to pixels; the white frame is centred and
            // sized to its content.
            layoutParams.topMargin = DensityUtils.dp2px(activity, top);
            layoutParams.leftMargin = DensityUtils.dp2px(activity, left);
            layoutParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, layoutParams);
            // Marks the container as owned by this object, so destroy also detaches it from the
            // activity and several ads get a ScrollView.
            isWindow = true;
        }
        initAd(container);
    }

    /**
     * Uses the caller's container as given; isWindow is not set here, so destroy empties this
     * container but does not detach it.
     */
    public NativeCustomAd(Activity activity, int width, int height, ViewGroup container,
                          boolean autoShow, boolean canClosed, int count, String target, ADNativeCustomListener listener) {
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        loadCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isReport(activity);
        initAd(container);
    }

    /**
     * Caches the position ID looked up for the stored target; an empty result is logged and,
     * because the cache stays empty, looked up again on the next call.
     */
    private String getPosId(Context context) {
        if (TextUtils.isEmpty(posId)) {
            posId = ADShow.getInstance().getPOSID(context, 5, target, 1);
            if (TextUtils.isEmpty(posId)) {
                AdLogger.error("ad", "原生视频广告（自渲染）ID空",
                        new Exception("1->5-> null"));
            }
        }
        return posId;
    }

    /**
     * Destroys every stored SDK ad and empties the list; being synchronized like renderAds, it
     * cannot interleave with a render on the same object. A failure partway is logged and leaves
     * the rest of the ads in the list.
     */
    private synchronized void destroyAds() {
        if (ads != null) {
            try {
                for (NativeUnifiedADData ad : ads) {
                    if (ad != null) {
                        ad.destroy();
                    }
                }
                ads.clear();
            } catch (Exception e) {
                AdLogger.error("ad", "destroy", e);
            }
        }
    }

    /**
     * Throws through checkPreconditions when activity or container is null, before any SDK object
     * exists; an empty position ID is only reported to the listener and the load still goes ahead.
     */
    private void initAd(ViewGroup container) {
        checkPreconditions();
        String posId = getPosId(activity);
        nativeAd = new NativeUnifiedAD(activity,
                ADShow.getInstance().getAppId(activity, 5, target, 1),
                posId, new AdLoadListener());
        // The first request is posted on the container's queue with a 100 ms delay rather than
        // made here, so it runs after the constructor has returned.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(loadCount);
            }
        }, 100);
    }

    /**
     * Adds a 30 dp round, semi-transparent close button at the top right of the given frame, 2 dp
     * in from each edge, and returns it so the caller can attach a click handler.
     */
    private TextView addCloseButton(ViewGroup view) {
        TextView closeButton = new TextView(activity);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeButton.setText("╳");
        closeButton.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#4D000000"));
        background.setCornerRadius(DensityUtils.dp2px(activity, 15f));
        // setBackground exists only from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(background);
        } else {
            closeButton.setBackgroundDrawable(background);
        }
        int size = DensityUtils.dp2px(activity, 30f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.topMargin = DensityUtils.dp2px(activity, 2f);
        lp.rightMargin = DensityUtils.dp2px(activity, 2f);
        view.addView(closeButton, lp);
        return closeButton;
    }

    /**
     * Handles one ad's close button; group is that ad's own view and data its SDK ad, both fixed
     * at construction.
     */
    final class CloseClickListener implements View.OnClickListener {
        private boolean closed;
        private ViewGroup group;
        private NativeUnifiedADData data;

        private CloseClickListener(ViewGroup group, NativeUnifiedADData data) {
            this.group = group;
            this.data = data;
        }

        @Override
        public void onClick(View v) {
            try {
                // The listener gets the ad's index before removal, so it matches the list the
                // caller last saw; an ad already gone reports -1 and nothing is destroyed.
                if (null != group && ads != null && data != null) {
                    if (listener != null) {
                        listener.onClose(ads.indexOf(data), group);
                    }
                    if (ads.remove(data)) {
                        data.destroy();
                        // Closing the last remaining ad tears down the whole container through
                        // destroy.
                        if (ads.size() == 0) {
                            destroy();
                        } else {
                            // This removes the ad's NativeAdContainer, with its close button,
                            // from the list layout.
                            ViewGroup adContainer = (ViewGroup) group.getParent();
                            if (adContainer.getChildCount() > 0) {
                                ((ViewGroup) adContainer.getParent()).removeView(adContainer);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while closing falls back to destroying everything, with its own
                // guard so the click handler does not throw.
                AdLogger.error("ad", "adnativecustom.closedClick", e);
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the main thread, posted from onADLoaded. Earlier SDK ads are destroyed first and the
     * new ones copied into the shared list; the parameter hides the field, so this.ads is the
     * stored list and ads the fresh one. Any exception, including a failed precondition, is only
     * logged and the listener hears nothing.
     */
    private synchronized void renderAds(List<NativeUnifiedADData> ads) {
        destroyAds();
        try {
            checkPreconditions();
            if (null != container && autoShow) {
                container.setVisibility(View.VISIBLE);
            }
            // Views from an earlier render are dropped so repeated loads do not stack up.
            if (null != container && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            if (this.ads == null) {
                this.ads = ads;
            } else {
                this.ads.clear();
                this.ads.addAll(ads);
            }
            ViewGroup.LayoutParams layoutParam;
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 5, getPosId(activity));
            }
            boolean isScrollView = false;
            LinearLayout innerContainer = null;
            // With more than one ad the views go into a vertical list; in the activity-window case
            // that list is wrapped in a ScrollView so ads past the frame's height can be reached.
            if (container != null) {
                if (ads.size() > 1) {
                    isScrollView = true;
                    innerContainer = new LinearLayout(activity);
                    innerContainer.setOrientation(LinearLayout.VERTICAL);
                    innerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                    layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(innerContainer, layoutParam);
                    } else {
                        container.addView(innerContainer, layoutParam);
                    }
                }
            } else {
                if (listener != null && nativeAd != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Views are chosen by the ad's pattern type: 3 uses the three-image layout, 1 and 2
            // the big-image layout with its icon hidden, 4 the single-image layout filled from the
            // icon URL; any other type is logged and skipped. Each layout's own close button is
            // hidden.
            for (NativeUnifiedADData data : ads) {
                ViewGroup view = null;
                if (data.getAdPatternType() == 3) {
                    AdNative3Image v = new AdNative3Image(activity);
                    view = v;
                    v.setText(data.getDesc());
                    v.setTitle(data.getTitle());
                    v.setImages(data.getImgList());
                    v.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    v.closeButton.setVisibility(View.GONE);
                } else if (data.getAdPatternType() == 1 || data.getAdPatternType() == 2) {
                    AdNative2Image2Text v = new AdNative2Image2Text(activity);
                    view = v;
                    v.setTitle(data.getTitle());
                    v.setText(data.getDesc());
                    v.setBigImage(data.getImgUrl());
                    v.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    v.iconView.setVisibility(View.GONE);
                    v.bigImageView.setVisibility(View.VISIBLE);
                    v.closeButton.setVisibility(View.GONE);
                } else if (data.getAdPatternType() == 4) {
                    AdNative1Image2Text v = new AdNative1Image2Text(activity);
                    view = v;
                    v.setBigImage(data.getIconUrl());
                    v.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                    v.setTitle(data.getTitle());
                    v.setText(data.getDesc());
                    v.closeButton.setVisibility(View.GONE);
                } else {
                    AdLogger.warn("ad", "不支持的原生广告模板类型：" + data.getAdPatternType());
                    continue;
                }

                if (view != null) {
                    // This local NativeAdContainer hides the container field, which is why the
                    // single-ad branch below writes this.container.
                    NativeAdContainer container = new NativeAdContainer(activity);
                    layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // MATCH_PARENT and WRAP_CONTENT pass through, positive values are dp converted
                    // to pixels, and zero or other negatives keep the defaults of full width and
                    // content height; e.g. width 0 with height -2 gives a full-width, content-high
                    // slot.
                    if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (width > 0){
                        layoutParam.width = DensityUtils.dp2px(activity, width);
                    }
                    if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (height > 0){
                        layoutParam.height = DensityUtils.dp2px(activity, height);
                    }
                    view.setBackgroundResource(android.R.color.white);
                    // Several ads go into the list built above, a single ad straight into the
                    // stored container.
                    if (isScrollView) {
                        innerContainer.addView(container, layoutParam);
                    } else {
                        this.container.addView(container, layoutParam);
                    }
                    List<View> clickableViews = new ArrayList<>();
                    // 把需要响应点击弹出详情的view传入如clickableViews
                    clickableViews.add(view);
                    container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // The close button sits inside the NativeAdContainer above the ad view, so
                    // CloseClickListener can reach that frame as the view's parent.
                    if (canClosed) {
                        addCloseButton(container).setOnClickListener(new CloseClickListener(view, data));
                    }
                    // Binding registers the frame and its clickable views with the SDK;
                    // eventListener then receives this ad's clicks and errors.
                    data.bindAdToView(activity, container, null, clickableViews);
                    data.setNativeAdEventListener(eventListener);
                    // Shown, and reported, once: with the first ad's view.
                    if (autoShow && (innerContainer == null || innerContainer.getChildCount() == 1)) {
                        setVisible(true);
                    }
                }
            }
            // Success is reported after the loop even when every ad was skipped as an unsupported
            // type.
            if (listener != null && nativeAd != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            AdLogger.error("ad", "addAd", e);
        }
    }

    /**
     * Rendering is posted to the main looper so views are built on the UI thread, whichever thread
     * the SDK calls onADLoaded from.
     */
    final class AdLoadListener implements NativeADUnifiedListener {
        @Override
        public final void onADLoaded(final List<NativeUnifiedADData> ads) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    renderAds(ads);
                }
            });
        }
        @Override
        public final void onNoAD(AdError error) {
            AdLogger.error("ad", "adnativecustom.onNoAD",
                    new Exception(error.getErrorCode()+ "," + error.getErrorMsg()));
            if (isReport) {
                AdReporter.reportError(activity, 1, 5,
                        getPosId(activity), error.getErrorMsg());
            }
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }
    }

    /**
     * Shared by every bound ad; only clicks and errors are acted on, while exposure and status
     * changes are ignored.
     */
    private NativeADEventListener eventListener = new NativeADEventListener() {
        @Override
        public final void onADClicked() {
            if (isReport) {
                AdReporter.reportClick(activity, 1, 5,
                        getPosId(activity));
            }
        }

        @Override
        public final void onADError(AdError error) {
            AdLogger.error("ad", "adnativecustom.onADError",
                    new Exception(error.getErrorCode()+ "," + error.getErrorMsg()));
            if (isReport) {
                AdReporter.reportError(activity, 1, 5,
                        getPosId(activity), error.getErrorMsg());
            }
        }

        @Override
        public final void onADExposed() {
        }

        @Override
        public final void onADStatusChanged() {
        }
    };

    /**
     * Notifies the listener and then throws when activity or container is null, rethrowing the
     * checked exception unchecked through sneakyThrow; an empty position ID only notifies the
     * listener and returns normally.
     */
    private void checkPreconditions() {
        try {
            if (activity == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity不能为null"));
                }
                Exception e = new Exception("Activity不能为null");
                AdLogger.error("ad", "adnativecustom.precondition", e);
                throw e;
            }
            if (container == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告位置容器不能为null"));
                }
                Exception e = new Exception("广告容器不能为null");
                AdLogger.error("ad", "adnativecustom.precondition", e);
                throw e;
            }
            String posId = getPosId(activity);
            if (posId == null || posId.length() == 0) {
                AdLogger.info("ad", "无原生自渲染广告ID");
                if (listener != null) {
                    listener.onError(new ADError(-1, "无原生自渲染广告ID"));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Applies the same size rules that renderAds applies inline: MATCH_PARENT and WRAP_CONTENT
     * pass through, positive dp become pixels, anything else keeps the defaults.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0){
            layoutParam.width = DensityUtils.dp2px(activity, width);
        }
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0){
            layoutParam.height = DensityUtils.dp2px(activity, height);
        }
        return layoutParam;
    }

    @Override
    public void destroy() {
        // Clears the container's views, and detaches the container itself only when this object
        // added it to the activity.
        try {
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) {
                        parent.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            AdLogger.error("ad", "destory", e);
        } finally {
            destroyAds();
        }
    }

    @Override
    public void loadAd(int count) {
        // Without autoShow the container is hidden before each request, and renderAds leaves it
        // hidden until setVisible(true) is called.
        if (!autoShow) {
            setVisible(false);
        }
        if (nativeAd != null) {
            if (isReport) {
                AdReporter.reportRequest(activity, 1, 5, getPosId(activity));
            }
            // Non-positive counts become 1, as in the constructors.
            nativeAd.loadData(count <= 0 ? 1 : count);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // A show report is sent on every call that makes the container visible, not only the
        // first; hiding sends nothing.
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible && isReport) {
                AdReporter.reportShow(activity, 1, 5,
                        getPosId(activity));
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
