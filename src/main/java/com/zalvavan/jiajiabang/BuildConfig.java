package com.zalvavan.jiajiabang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
