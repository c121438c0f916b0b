package com.anythink.core.api;

import android.content.Context;

/**
 * Stand-in for the TopOn ad SDK, which no package registry serves: keeps the app id and key it is
 * initialised with; no ad network is reached.
 */
public class ATSDK {
    private static String appId;
    private static String appKey;

    public static void init(Context context, String appId, String appKey) {
        ATSDK.appId = appId;
        ATSDK.appKey = appKey;
    }

    public static boolean isInited() {
        return appId != null && appKey != null;
    }
}
