package com.zalnebex.missionh.incubator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
