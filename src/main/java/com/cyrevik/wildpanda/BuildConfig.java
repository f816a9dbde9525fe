package com.cyrevik.wildpanda;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
