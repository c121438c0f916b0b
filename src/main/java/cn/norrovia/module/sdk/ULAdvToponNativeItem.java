/*
 * Loads one TopOn native ad for a placement id and, once it loads, shows it full-screen over the
 * given activity using the ul_native_splash_layout resource. The constructor only sets up the
 * ATNative request and its listener; load() starts the request. The result reaches the caller
 * through ULAdvINativeItemCallBack: the ad material and inflated layout on success, or the SDK's
 * full error text on failure. Clicks are dispatched as eventOnToponNativeSplashClick carrying the
 * ad info.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.ULAdvINativeItemCallBack;
import cn.norrovia.base.adv.ULAdvINativeObjectItem;
import cn.norrovia.base.adv.ULAdvNativeResponseDataItem;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;

/**
 * 一条TopOn原生广告：加载成功后把开屏广告布局加到activity上，广告被点击时派发eventOnToponNativeSplashClick
 */
public class ULAdvToponNativeItem implements ULAdvINativeObjectItem {
    private static final String TAG = "ULAdvToponNativeItem";
    private final ATNative atNative;

    public ULAdvToponNativeItem(final Activity activity, String id, final ULAdvINativeItemCallBack callBack) {
        atNative = new ATNative(activity, id, new ATNativeNetworkListener() {
            @Override
            public void onNativeAdLoaded() {
                // atNative can be read inside the listener because callbacks only arrive after
                // load(), by which time the final field is assigned.
                NativeAd nativeAd = atNative.getNativeAd();
                nativeAd.setNativeEventListener(new ATNativeEventListener() {
                    @Override
                    public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
                        ULEventDispatcher.getInstance().dispatchEventWith("eventOnToponNativeSplashClick", entity);
                    }
                });
                ATNativeAdView adView = new ATNativeAdView(activity);
                // Inflated with adView as parent only for layout params (attachToRoot false), then
                // added explicitly. The same container goes to the callback so the caller can fill
                // its views.
                ViewGroup container = (ViewGroup) LayoutInflater.from(activity)
                        .inflate(CPResourceUtil.getLayoutId(activity, "ul_native_splash_layout"), adView, false);
                adView.addView(container);
                // addContentView stacks the ad view over the activity's existing content and fills
                // the window. Nothing here removes it.
                activity.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // prepare runs after the layout is in adView and attached, and before the success
                // callback, so the caller gets an ad already prepared on its view.
                nativeAd.prepare(adView);
                callBack.onLoadSuccess(new ULAdvNativeResponseDataItem(nativeAd.getAdMaterial(), container));
            }

            @Override
            public void onNativeAdLoadFail(AdError error) {
                ULLog.e(TAG, "onNativeAdLoadFail:" + error.getFullErrorInfo());
                callBack.onLoadFailed(error.getFullErrorInfo());
            }
        });
    }

    @Override
    public void load() {
        atNative.makeAdRequest();
    }
}
