package com.calvoria.ij.util;

import com.calvoria.ij.h.ADRewardListener;
import com.qq.e.ads.nativ.NativeMediaADData;

/**
 * What the native reward video screen needs: the ad to play and whom to reward.
 */
public class NativeRewardData {
    public NativeMediaADData adData;
    public ADRewardListener listener;
}
