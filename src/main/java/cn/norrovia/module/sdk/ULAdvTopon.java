/*
 * Connects the TopOn ad SDK to the module framework. On init it registers show-ad listeners,
 * creates the shared native-ad manager, initialises ATSDK with the app id and key from config,
 * then passes the init state to every TopOn ad object registered in ULAdvManager. A show event
 * carries JSON params whose "param" names the ad. The listener resolves that to an ad object by
 * key, falling back for the "default" type to any TopOn object with that arg. It then shows the ad
 * directly or, for splash ads, through ULSplashActivity.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.base.adv.ULAdvBase;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvNativeManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.anythink.core.api.ATSDK;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

/**
 * TopOn广告主类
 */
public class ULAdvTopon extends ULAdvBase {

    private static final String TAG = "ULAdvTopon";
    /**
     * Static, so getNativeManager returns the manager made by the most recent onInitModule, and
     * null before the first.
     */
    private static ULAdvNativeManager nativeManager;

    @Override
    public void addListener() {
        // One listener is added per entry, on the event "eventShowTopon" + type + "Adv". For
        // example "Inter" gives eventShowToponInterAdv and "default" gives
        // eventShowTopondefaultAdv.
        String[] array = {"default", "Inter", "Video", "Banner", "NativeInter", "NativeBanner", "NativeEmbed"};
        for (final String type : array) {
            ULEventDispatcher.getInstance().addEventListener("eventShowTopon" + type + "Adv",
                    -1,
                    new ULEvent.EventCallBack() {
                        @Override
                        public void callEvent(ULEvent event) {
                            // Propagation is stopped before any check, so it also holds when no ad
                            // object is found and the handler returns early.
                            event.stopImmediatePropagation();
                            JsonObject params = (JsonObject) event.data;
                            String id = ULTool.GetJsonVal(params, "param", "");
                            // The key is the class simple name, then the type, "_" and the param.
                            // Type "Video" with param "abc" gives "ULAdvToponVideo_abc".
                            ULAdvObjectBase advObject =
                                    ULAdvManager.getAdvObjectByAdvKey(ULAdvTopon.class.getSimpleName() + type + "_" + id);
                            // 默认类型：该参数配置的任一类型的广告对象
                            ArrayList<ULAdvObjectBase> list = ULAdvManager.mainName_2_advObjectList.get(ULAdvTopon.class.getSimpleName());
                            // The fallback runs only for the default type. The loop does not
                            // break, so if several objects share the arg, the last match wins.
                            if (advObject == null && "default".equals(type) && list != null) {
                                for (ULAdvObjectBase object : list) {
                                    if (object.getArg().equals(id)) {
                                        advObject = object;
                                    }
                                }
                            }
                            if (advObject == null) {
                                ULTool.showToast(NorroViaManager.getGameActivity(), "该参数无对应的广告对象，请检查是否与cop配置的参数一致" +
                                        "相应模板是否有正常使用");
                                return;
                            }
                            // Splash ads are recognised by comparing the object's type string with
                            // the splash enum name.
                            if (ULAdvManager.typeExp.splash.name().equals(advObject.getAdvType())) {
                                // 开屏广告在开屏页上展示
                                Activity activity = NorroViaManager.getGameActivity();
                                // The ad key and the full params, as a string, go to the splash
                                // activity. showAdv is not called here for splash ads.
                                activity.startActivity(new Intent(activity, ULSplashActivity.class)
                                        .putExtra("advKey", advObject.getAdvKey()).putExtra("showData", params.toString()));
                                return;
                            }
                            advObject.showAdv(params);
                        }
                    });
        }
    }

    @Override
    public void notifyInitState(boolean state) {
        ArrayList<ULAdvObjectBase> list =
                ULAdvManager.mainName_2_advObjectList.get(ULAdvTopon.class.getSimpleName());
        // A null list means no TopOn ad objects are registered, so nothing is notified.
        if (list == null)
            return;
        for (ULAdvObjectBase object : list) {
            object.receiveMainClassInitState(state);
        }
    }

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule!");
        addListener();
        nativeManager = new ULAdvNativeManager();
        // Missing config keys give empty strings, which are still passed to ATSDK.init.
        String appId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_adv_topon_appid", "");
        String appKey = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_adv_topon_appkey", "");
        ATSDK.init(ULApplication.getMApplication(), appId, appKey);
        // Runs after ATSDK.init returns, so ad objects learn the state only after the SDK has its
        // app id and key. The value passed is always true.
        notifyInitState(true);
    }

    /**
     * These framework hooks have no TopOn-specific behaviour: the calls return null and disposal
     * does nothing.
     */
    @Override
    public String onJsonAPI(String strName) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String strName) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject jsonObject) {
        return null;
    }

    @Override
    public void onDisposeModule() {

    }

    public static ULAdvNativeManager getNativeManager() {
        return nativeManager;
    }
}
