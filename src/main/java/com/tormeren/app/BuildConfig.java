package com.tormeren.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
