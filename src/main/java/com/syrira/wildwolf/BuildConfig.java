package com.syrira.wildwolf;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
