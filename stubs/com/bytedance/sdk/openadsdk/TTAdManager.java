package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the Pangle SDK's ad manager.
 */
public interface TTAdManager {
    String getSDKVersion();
}
