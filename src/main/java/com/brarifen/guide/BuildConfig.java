package com.brarifen.guide;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
