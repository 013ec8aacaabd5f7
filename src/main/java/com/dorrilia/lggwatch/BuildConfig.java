package com.dorrilia.lggwatch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
