package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.StandInAd;

import java.util.List;

/**
 * Stand-in for one ad of the com.qq.e network's native load: a click on a bound view reaches the
 * event listener.
 */
public class NativeUnifiedADData extends StandInAd {
    private NativeADEventListener listener;

    NativeUnifiedADData(String posId, int index) {
        super(posId, index);
    }

    /**
     * onADExposed never fires here. The real ad fires it once shown.
     */
    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews) {
        for (View view : clickViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onADClicked();
                    }
                }
            });
        }
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.listener = listener;
    }

    /** A destroyed ad no longer reports clicks. */
    public void destroy() {
        listener = null;
    }
}
