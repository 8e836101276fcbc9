package com.qq.e.ads.cfg;

/**
 * Stand-in for the com.qq.e network's policy on confirming app downloads.
 */
public enum DownAPPConfirmPolicy {
    Default
}
