package com.bytedance.msdk.api;

import android.content.Context;

/**
 * Stand-in for the Pangle mediation SDK: initialize keeps the config it was given; no ad network is
 * reached.
 */
public class TTMediationAdSdk {
    private static TTAdConfig adConfig;

    public static void initialize(Context context, TTAdConfig config) {
        adConfig = config;
    }

    public static TTAdConfig getAdConfig() {
        return adConfig;
    }

    public static String getSdkVersion() {
        // This is a fixed text here; the real SDK reports its own version.
        return "stand-in";
    }
}
