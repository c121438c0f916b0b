package com.anythink.nativead.api;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;

/**
 * Stand-in for the TopOn ad SDK's loaded native ad.
 */
public class NativeAd {
    private final CustomNativeAd material;

    NativeAd(CustomNativeAd material) {
        this.material = material;
    }

    public CustomNativeAd getAdMaterial() {
        return material;
    }
}
