package com.qq.e.comm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in: the banner views' common part. A load shows a plain text banner with a close view; a
 * click on either reaches the subclass's listener. The stand-in does not reload by itself.
 */
public abstract class StandInBanner extends FrameLayout {
    private final String posId;
    protected boolean showClose = true;

    protected StandInBanner(Context context, String posId) {
        super(context);
        this.posId = posId;
    }

    protected abstract void received();

    protected abstract void noAd(AdError error);

    protected abstract void clicked();

    protected abstract void closed();

    /**
     * Ignored in this stub; the SDK's banner reloads itself every given number of seconds.
     */
    public void setRefresh(int refresh) {
    }

    public void loadAD() {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (StandIn.noAd(posId)) {
                    noAd(new AdError(StandIn.errorCode, "no ad for " + posId));
                    return;
                }
                removeAllViews();
                TextView text = new TextView(getContext());
                text.setText(posId + " banner");
                text.setGravity(Gravity.CENTER);
                text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked();
                    }
                });
                addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                TextView close = new TextView(getContext());
                close.setText("x");
                close.setTextColor(Color.GRAY);
                close.setVisibility(showClose ? VISIBLE : GONE);
                close.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAllViews();
                        closed();
                    }
                });
                addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
                received();
            }
        });
    }
}
