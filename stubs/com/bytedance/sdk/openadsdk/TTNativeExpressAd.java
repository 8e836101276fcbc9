package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for one com.bytedance express interstitial: render builds a plain view and reports
 * success later; shown, it sits in a dialog whose text is clicked and whose close view dismisses
 * it.
 */
public class TTNativeExpressAd {
    private final Context context;
    private final String codeId;
    private final int index;
    private AdInteractionListener listener;
    private FrameLayout expressView;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);

        void onAdDismiss();
    }

    TTNativeExpressAd(Context context, String codeId, int index) {
        this.context = context;
        this.codeId = codeId;
        this.index = index;
    }

    public void setExpressInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The download listener is dropped here, so no download callbacks ever arrive; the real ad
     * keeps it and reports download progress to it.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /** The stand-in's ads open a page, never a download. */
    public int getInteractionType() {
        return 2;
    }

    public void render() {
        expressView = new FrameLayout(context);
        TextView text = new TextView(context);
        text.setText(codeId + " express interstitial " + index);
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(expressView, getInteractionType());
            }
        });
        expressView.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Rendering here cannot fail and always reports 500 by 200; the real ad can answer
                // onRenderFail and reports the size it rendered.
                listener.onRenderSuccess(expressView, 500, 200);
            }
        });
    }

    public void showInteractionExpressAd(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        FrameLayout content = new FrameLayout(activity);
        content.addView(expressView);
        TextView close = new TextView(activity);
        close.setText("x");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onAdDismiss();
            }
        });
        content.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        dialog.setContentView(content);
        dialog.show();
        listener.onAdShow(expressView, getInteractionType());
    }
}
