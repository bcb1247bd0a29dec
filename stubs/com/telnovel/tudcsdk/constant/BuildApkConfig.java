/*
 * Stand-in for com.telnovel.tudcsdk.constant.BuildApkConfig (the sign-in SDK's server choice):
 * the stand-in keeps its accounts in memory, so the choice is only recorded.
 */
package com.telnovel.tudcsdk.constant;

public final class BuildApkConfig {
    private static boolean newServer;

    private BuildApkConfig() {
    }

    public static void setNewServer(boolean value) {
        newServer = value;
    }

    public static boolean isNewServer() {
        return newServer;
    }
}
