package com.qq.e.ads.nativ;

import android.view.View;

import com.qq.e.comm.StandInAd;

/**
 * Stand-in for one ad of the com.qq.e network's legacy native load.
 */
public class NativeADDataRef extends StandInAd {
    NativeADDataRef(String posId, int index) {
        super(posId, index);
    }

    public void onExposured(View view) {
    }

    public void onClicked(View view) {
    }
}
