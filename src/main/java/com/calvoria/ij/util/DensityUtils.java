package com.calvoria.ij.util;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Rounds to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
