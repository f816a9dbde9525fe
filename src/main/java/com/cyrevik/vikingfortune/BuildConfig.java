package com.cyrevik.vikingfortune;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
