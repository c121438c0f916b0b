package com.anythink.nativead.api;

import android.view.MotionEvent;
import android.view.View;

import com.anythink.core.api.ATAdInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

/**
 * Stand-in for the TopOn ad SDK's loaded native ad: once prepared on its view, a tap (touch down,
 * then up) on the views inside it is reported to the event listener as a click.
 */
public class NativeAd {
    private final CustomNativeAd material;
    private ATNativeEventListener eventListener;

    NativeAd(CustomNativeAd material) {
        this.material = material;
    }

    public CustomNativeAd getAdMaterial() {
        return material;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        eventListener = listener;
    }

    public void prepare(final ATNativeAdView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            view.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                private boolean down;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        down = true;
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && down) {
                        down = false;
                        if (eventListener != null) {
                            eventListener.onAdClicked(view, new ATAdInfo());
                        }
                    }
                    return false;
                }
            });
        }
    }
}
