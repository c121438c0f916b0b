package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

/**
 * Stand-in for the TopOn ad SDK's native ad loader: a request answers on the main thread with an
 * ad whose texts are built from the placement id; an empty placement id, or a request before
 * ATSDK.init, fails.
 */
public class ATNative {
    private final String placementId;
    private final ATNativeNetworkListener listener;
    private NativeAd nativeAd;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void makeAdRequest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!ATSDK.isInited()) {
                    listener.onNativeAdLoadFail(new AdError("2002", "SDK not init"));
                } else if (placementId == null || placementId.isEmpty()) {
                    listener.onNativeAdLoadFail(new AdError("3001", "placement id is empty"));
                } else {
                    CustomNativeAd ad = new CustomNativeAd();
                    ad.setTitle("广告 " + placementId);
                    ad.setDescriptionText("广告位 " + placementId + " 的原生广告");
                    ad.setIconImageUrl("https://ad.invalid/" + placementId + "/icon.png");
                    ad.setMainImageUrl("https://ad.invalid/" + placementId + "/main.png");
                    ad.setCallToActionText("查看详情");
                    ad.setAdFrom("TopOn");
                    nativeAd = new NativeAd(ad);
                    listener.onNativeAdLoaded();
                }
            }
        });
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
