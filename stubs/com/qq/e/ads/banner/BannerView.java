package com.qq.e.ads.banner;

import android.app.Activity;

import com.qq.e.comm.StandInBanner;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the com.qq.e network's legacy banner view.
 */
public class BannerView extends StandInBanner {
    private AbstractBannerADListener listener;

    /**
     * Size and app id are ignored here; the real view uses both.
     */
    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity, posId);
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    @Override
    protected void received() {
        listener.onADReceiv();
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
}
