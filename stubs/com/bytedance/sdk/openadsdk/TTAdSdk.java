package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the Pangle SDK, which no package registry serves.
 */
public class TTAdSdk {
    public static TTAdManager getAdManager() {
        return new TTAdManager() {
            @Override
            public String getSDKVersion() {
                // This is a fixed text here; the real SDK reports its own version.
                return "stand-in";
            }
        };
    }
}
