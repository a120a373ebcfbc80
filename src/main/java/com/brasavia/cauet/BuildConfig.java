package com.brasavia.cauet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
