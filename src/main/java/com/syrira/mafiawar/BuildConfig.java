package com.syrira.mafiawar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
