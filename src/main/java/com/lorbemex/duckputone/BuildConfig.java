package com.lorbemex.duckputone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
