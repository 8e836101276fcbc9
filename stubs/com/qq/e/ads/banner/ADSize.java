package com.qq.e.ads.banner;

/**
 * Stand-in for the com.qq.e network's legacy banner size.
 */
public enum ADSize {
    BANNER
}
