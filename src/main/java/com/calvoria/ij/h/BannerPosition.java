package com.calvoria.ij.h;

/**
 * Where a window banner docks on the activity.
 */
public enum BannerPosition {
    /**
     * TOP docks the window banner at the activity's top edge, BOTTOM at its bottom edge.
     */
    TOP, BOTTOM
}
