package com.telvator.msshmgooglefull;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
