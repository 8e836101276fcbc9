package com.qq.e.ads.banner2;

import android.app.Activity;

import com.qq.e.comm.StandInBanner;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's banner view.
 */
public class UnifiedBannerView extends StandInBanner {
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity, posId);
        this.listener = listener;
    }

    @Override
    protected void received() {
        listener.onADReceive();
        listener.onADExposure();
    }

    @Override
    protected void noAd(AdError error) {
        listener.onNoAD(error);
    }

    @Override
    protected void clicked() {
        listener.onADClicked();
    }

    @Override
    protected void closed() {
        listener.onADClosed();
    }

    /**
     * Here destroy only removes child views; the real one also releases the loaded ad.
     */
    public void destroy() {
        removeAllViews();
    }
}
