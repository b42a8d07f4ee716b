package com.garretor.notifpro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
