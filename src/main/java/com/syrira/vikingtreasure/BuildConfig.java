package com.syrira.vikingtreasure;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
