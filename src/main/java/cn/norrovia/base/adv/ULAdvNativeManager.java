/*
 * Maps ad position arguments to the providers that create native ad items, and runs one load per
 * getAdvItem call. The item-level callback is adapted to the manager-level one, so each result
 * also carries the caller's show data and an id for that request.
 */
package cn.norrovia.base.adv;

import android.app.Activity;

import cn.norrovia.base.ULLog;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.UUID;

/**
 * 原生广告管理：广告位参数 -> 条目提供者
 */
public class ULAdvNativeManager {
    private static final String TAG = "ULAdvNativeManager";
    private final HashMap<String, ULAdvINativeItemProvider> providers = new HashMap<>();

    public interface ULAdvINativeCallBack {
        void onLoadSuccess(JsonObject showData, String sdkUUID, ULAdvNativeResponseDataItem advItemObj);

        void onLoadFailed(JsonObject showData, String sdkUUID, String message);
    }

    public void bindNativeObjectItem(String arg, ULAdvINativeItemProvider provider) {
        // Binding the same argument again replaces the earlier provider.
        providers.put(arg, provider);
    }

    public ULAdvINativeItemProvider getProviderByParam(String arg) {
        return providers.get(arg);
    }

    /**
     * 加载一条原生广告
     */
    public void getAdvItem(Activity activity, String arg, final JsonObject showData, final ULAdvINativeCallBack callBack) {
        // A fresh id is made before the provider check, so even the no-provider failure carries
        // one.
        final String sdkUUID = UUID.randomUUID().toString();
        ULAdvINativeItemProvider provider = getProviderByParam(arg);
        if (provider == null) {
            ULLog.e(TAG, "没有绑定的原生广告:" + arg);
            callBack.onLoadFailed(showData, sdkUUID, "没有绑定的原生广告:" + arg);
            return;
        }
        // The wrapper forwards success and failure unchanged apart from adding showData and
        // sdkUUID. load is called on the item that getItem returns.
        provider.getItem(activity, arg, new ULAdvINativeItemCallBack() {
            @Override
            public void onLoadSuccess(ULAdvNativeResponseDataItem item) {
                callBack.onLoadSuccess(showData, sdkUUID, item);
            }

            @Override
            public void onLoadFailed(String message) {
                callBack.onLoadFailed(showData, sdkUUID, message);
            }
        }).load();
    }
}
