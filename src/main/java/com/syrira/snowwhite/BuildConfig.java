package com.syrira.snowwhite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
