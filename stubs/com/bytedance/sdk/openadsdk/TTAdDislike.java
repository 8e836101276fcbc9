package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the com.bytedance network's dislike dialog; the project only declares one.
 */
public interface TTAdDislike {
}
