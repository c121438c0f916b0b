package com.anythink.nativead.api;

import com.anythink.core.api.ATAdInfo;

/**
 * Stand-in for the TopOn ad SDK's native ad event listener (the click, which the project hears).
 */
public interface ATNativeEventListener {
    void onAdClicked(ATNativeAdView view, ATAdInfo entity);
}
