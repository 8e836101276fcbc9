package com.qq.e.ads.nativ;

/**
 * Stand-in for the com.qq.e network's express ad size, in dp.
 */
public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    private final int width;

    /** The stand-in's views take their parent's size; its callers read the width. */
    public ADSize(int width, int height) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
