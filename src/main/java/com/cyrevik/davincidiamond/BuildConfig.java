package com.cyrevik.davincidiamond;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
