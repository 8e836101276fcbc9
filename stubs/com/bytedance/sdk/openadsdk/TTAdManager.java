package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the com.bytedance network's SDK entry. It asks for no permissions.
 */
public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public void requestPermissionIfNecessary(Context context) {
    }
}
