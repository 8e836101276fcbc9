package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.StandIn;
import com.qq.e.comm.StandInAd;

/**
 * Stand-in for one view of the com.qq.e network's express load: render fills it with a plain text
 * ad and a close view, and reports success; a click on either reaches the loader's listener.
 */
public class NativeExpressADView extends FrameLayout {
    private final String posId;
    private final int index;
    private final NativeExpressAD.NativeExpressADListener listener;
    private final StandInAd boundData;
    private NativeExpressMediaListener mediaListener;

    NativeExpressADView(Context context, String posId, int index, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.posId = posId;
        this.index = index;
        this.listener = listener;
        this.boundData = new StandInAd(posId, index) {
        };
    }

    /** The ad this view shows. */
    public StandInAd getBoundData() {
        return boundData;
    }

    public void setMediaListener(NativeExpressMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /** The stand-in's view takes its parent's size. */
    public void setAdSize(ADSize size) {
    }

    /**
     * Rendering never fails in this stub, so onRenderFail is never called, and exposure is
     * reported right after success rather than when the view is seen on screen.
     */
    public void render() {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setText(posId + " express " + index);
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked(NativeExpressADView.this);
            }
        });
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView close = new TextView(getContext());
        close.setText("x");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClosed(NativeExpressADView.this);
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null) {
                    mediaListener.onVideoInit(NativeExpressADView.this);
                }
                listener.onRenderSuccess(NativeExpressADView.this);
                listener.onADExposure(NativeExpressADView.this);
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
