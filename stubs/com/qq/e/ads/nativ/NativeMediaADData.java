package com.qq.e.ads.nativ;

import com.qq.e.comm.StandInAd;

/**
 * Stand-in for one ad of the com.qq.e network's native media load.
 */
public class NativeMediaADData extends StandInAd {

    NativeMediaADData(String posId, int index) {
        super(posId, index);
    }
}
