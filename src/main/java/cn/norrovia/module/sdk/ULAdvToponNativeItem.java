package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.adv.ULAdvINativeItemCallBack;
import cn.norrovia.base.adv.ULAdvINativeObjectItem;
import cn.norrovia.base.adv.ULAdvNativeResponseDataItem;
import cn.norrovia.utils.CPResourceUtil;

import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeNetworkListener;

/**
 * 一条TopOn原生广告：加载成功后把开屏广告布局加到activity上
 */
public class ULAdvToponNativeItem implements ULAdvINativeObjectItem {
    private static final String TAG = "ULAdvToponNativeItem";
    private final ATNative atNative;

    public ULAdvToponNativeItem(final Activity activity, String id, final ULAdvINativeItemCallBack callBack) {
        atNative = new ATNative(activity, id, new ATNativeNetworkListener() {
            @Override
            public void onNativeAdLoaded() {
                ViewGroup container = (ViewGroup) LayoutInflater.from(activity)
                        .inflate(CPResourceUtil.getLayoutId(activity, "ul_native_splash_layout"), null);
                activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                callBack.onLoadSuccess(new ULAdvNativeResponseDataItem(atNative.getNativeAd().getAdMaterial(), container));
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
