package com.qq.e.comm;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in: the interstitials' common part. A load answers later; show puts a plain dialog on the
 * activity, whose text is clicked and whose close view closes it.
 */
public abstract class StandInInterstitial {
    private final Activity activity;
    private final String posId;
    private Dialog dialog;

    protected StandInInterstitial(Activity activity, String posId) {
        this.activity = activity;
        this.posId = posId;
    }

    protected abstract void received();

    protected abstract void noAd(AdError error);

    protected abstract void opened();

    protected abstract void clicked();

    protected abstract void closed();

    public void loadAD() {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.noAd(posId)) {
                    noAd(new AdError(StandIn.errorCode, "no ad for " + posId));
                } else {
                    received();
                }
            }
        });
    }

    public void show() {
        show(activity);
    }

    public void show(Activity host) {
        closePopupWindow();
        dialog = new Dialog(host);
        FrameLayout content = new FrameLayout(host);
        TextView text = new TextView(host);
        text.setText(posId + " interstitial");
        text.setGravity(Gravity.CENTER);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked();
            }
        });
        content.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(host);
        close.setText("x");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow();
                closed();
            }
        });
        content.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        dialog.setContentView(content);
        dialog.show();
        opened();
    }

    public void showAsPopupWindow() {
        show(activity);
    }

    public void showAsPopupWindow(Activity host) {
        show(host);
    }

    public void closePopupWindow() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void destroy() {
        closePopupWindow();
    }
}
