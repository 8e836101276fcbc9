package com.ij.sdk.core.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the com.ij.sdk.core.ad network's splash ad (not its SDK): a load answers later on
 * the main looper, an empty position id answers an error. The loaded view shows, then times over
 * after five seconds unless the skip view is clicked first.
 */
public class FADSplash {
    /** The error code of a no-ad answer. */
    private static final int NO_AD = 20001;
    private static final long SHOW_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final View skipContainer;
    private final String posId;
    private final FADSplashLisener listener;
    private TextView view;

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            listener.onAdTimeOver();
        }
    };

    public FADSplash(Activity activity, View skipContainer, String appId, String posId, FADSplashLisener listener) {
        this.activity = activity;
        this.skipContainer = skipContainer;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (posId == null || posId.length() == 0) {
                    listener.onADError(new FADError(NO_AD, "no ad for " + posId));
                    return;
                }
                view = new TextView(activity);
                view.setText(posId + " splash");
                view.setGravity(Gravity.CENTER);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClicked();
                    }
                });
                listener.onADLoaded();
                if (skipContainer != null) {
                    skipContainer.setVisibility(View.VISIBLE);
                    skipContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.removeCallbacks(timeOver);
                            listener.onAdSkip();
                        }
                    });
                }
                listener.onAdShow();
                handler.postDelayed(timeOver, SHOW_MILLIS);
            }
        });
    }

    /** The loaded ad's view, for the caller to put on screen; null before the load answers. */
    public View getView() {
        return view;
    }
}
