package com.cyrevik.pirateway;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
