package com.qq.e.comm.constants;

/**
 * Stand-in for the com.qq.e network's native ad pattern types (the one the project names).
 */
public final class AdPatternType {
    public static final int NATIVE_VIDEO = 2;

    private AdPatternType() {
    }
}
