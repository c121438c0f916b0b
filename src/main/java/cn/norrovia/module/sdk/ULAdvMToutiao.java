/*
 * Acts as the main class of an ad module backed by a mediation SDK. onInitModule registers one
 * show listener per ad type, creates the native-ad manager, reads the app id, app name and debug
 * flag from the config, initializes the SDK, and then tells every ad object registered under this
 * class that initialization succeeded. A show event is routed to the ad object whose key combines
 * this class name, the ad type and the "param" value from the event data.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvBase;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvNativeManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.TTAdConfig;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

public class ULAdvMToutiao extends ULAdvBase {

    private static final String TAG = "ULAdvMToutiao";

    //主动广告
    public final static String NORMAL_ADVERTISER = "ULMToutiaoAdv";
    //原生数据
    public final static String NATIVE_ADVERTISER = "ULMToutiaoNativeAdv";
    /**
     * This stays null until onInitModule runs bindNativeManager, so getNativeManager returns null
     * before init.
     */
    private static ULAdvNativeManager nativeManager;

    @Override
    public void addListener() {
        String strInter = "Inter";
        String strVideo = "Video";
        String strBanner = "Banner";
        String strFullVideo = "InterVideo";
        String strNativeInter = "NativeInter";
        String strNativeBanner = "NativeBanner";
        String strNativeEmbed = "NativeEmbed";

        String[] array = {strInter, strVideo, strBanner, strFullVideo, strNativeInter, strNativeBanner, strNativeEmbed};
        for (final String type : array) {
            // The event name wraps the type, so "Video" listens on "eventShowMToutiaoVideoAdv".
            // The type is captured per loop pass through the final variable.
            ULEventDispatcher.getInstance().addEventListener("eventShowMToutiao" + type + "Adv",
                    -1,
                    new ULEvent.EventCallBack() {
                        @Override
                        public void callEvent(ULEvent event) {
                            event.stopImmediatePropagation();
                            JsonObject params = (JsonObject) event.data;
                            // If "param" is missing, the id is empty and the lookup key ends with
                            // an underscore.
                            String id = ULTool.GetJsonVal(params, "param", "");
                            ULAdvObjectBase advObject =
                                    ULAdvManager.getAdvObjectByAdvKey(ULAdvMToutiao.class.getSimpleName() + type + "_" + id);
                            // With no matching object, a toast is shown and the event is not
                            // passed on.
                            if (advObject == null) {
                                ULTool.showToast(NorroViaManager.getGameActivity(), "该参数无对应的广告对象，请检查是否与cop配置的参数一致" +
                                        "相应模板是否有正常使用");
                                return;
                            }
                            advObject.showAdv(params);
                        }
                    });
        }
    }

    @Override
    public void notifyInitState(boolean state) {
        // The list is keyed by this class's simple name. A null list means no ad objects were
        // registered, so there is nothing to notify.
        ArrayList<ULAdvObjectBase> list =
                ULAdvManager.mainName_2_advObjectList.get(ULAdvMToutiao.class.getSimpleName());
        if (list == null)
            return;
        for (ULAdvObjectBase object : list) {
            object.receiveMainClassInitState(state);
        }
    }

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule!");
        // The listeners and the native manager are set up before the SDK is initialized, so both
        // exist by the time ad objects are told the SDK is ready.
        addListener();
        bindNativeManager();
        String appId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_adv_toutiao_appid", ""); //配置中的APPID
        String appName = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "app_name", ""); //配置中的APP name
        // The single debug flag drives both the SDK's test ads and its debug logging in
        // buildConfig.
        boolean isOpenAdnTest = ULTool.GetJsonValBoolean(ULConfig.getConfigJsonObject(), "debug", false); //cop调试开关，同时控制测试广告和调试日志
        TTMediationAdSdk.initialize(
                ULApplication.getMApplication(),
                buildConfig(appId, appName, isOpenAdnTest)
        );
        // true is reported as soon as initialize returns without throwing.
        notifyInitState(true);
        ULLog.i(TAG, "onInitModule:" + "当前穿山甲聚合sdk版本号为：" + TTMediationAdSdk.getSdkVersion());
        ULLog.i(TAG, "onInitModule:" + "当前穿山甲sdk版本号为：" + TTAdSdk.getAdManager().getSDKVersion());
    }

    @Override
    public String onJsonAPI(String strName) {
        // This and the next two callbacks return null, since this module handles no JSON API, RPC
        // or channel-info requests.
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

    private static TTAdConfig buildConfig(String appId, String appName, boolean isOpenAdnTest) {
        return new TTAdConfig.Builder()
                .appId(appId)
                .appName(appName)
                .openAdnTest(isOpenAdnTest)
                //是否为穿山甲规定的用户分成渠道的数据
                .isPanglePaid(false)
                .openDebugLog(isOpenAdnTest)
                .usePangleTextureView(true)
                .setPangleTitleBarTheme(1)
                .allowPangleShowNotify(true)
                .allowPangleShowPageWhenScreenLock(true)
                //指定直接下载的网络类型
                .setPangleDirectDownloadNetworkType(4, 5)
                .needPangleClearTaskReset()
                .build();
    }

    @Override
    public void onDisposeModule() {

    }

    /**
     * 绑定原生管理器
     */
    private void bindNativeManager() {
        nativeManager = new ULAdvNativeManager();
    }

    public static ULAdvNativeManager getNativeManager() {
        return nativeManager;
    }


    public static String getErrMsg(AdError error) {
        // A null error yields the fixed Chinese text for "unknown error" instead of throwing.
        if (error != null)
            return error.toString();
        else
            return "未知错误";
    }

}
