/*
 * Builds every configured ad object by reflection and indexes them two ways: by main class name in
 * mainName_2_advObjectList, and by advKey in a private map used for lookups. Ad code reports show,
 * click and skip through the lifecycle methods. These wrap the details in a JSON payload and pass
 * it to the game with NorroViaManager.JsonRpcCall. A skip of a splash ad also ends
 * ULSplashActivity. The two response methods report native ad open and click results in the same
 * way.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULSplashActivity;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 广告对象管理：按配置创建广告对象，向游戏回报广告的生命周期
 */
public class ULAdvManager {
    private static final String TAG = "ULAdvManager";
    private static final String MODULE_PACKAGE = "cn.norrovia.module.sdk.";

    /**
     * Only splash is defined; ad types are compared with its name, the string splash.
     */
    public enum typeExp {
        splash
    }

    /**
     * 主类名 -> 该主类的广告对象
     */
    public static HashMap<String, ArrayList<ULAdvObjectBase>> mainName_2_advObjectList = new HashMap<>();
    private static HashMap<String, ULAdvObjectBase> advKey_2_advObject = new HashMap<>();

    /**
     * @param advObjects {"主类名": {"广告对象类名": ["参数", ...]}}
     */
    public static void createAdvObjects(JsonObject advObjects) {
        for (JsonObject.Member main : advObjects) {
            ArrayList<ULAdvObjectBase> list = new ArrayList<>();
            mainName_2_advObjectList.put(main.getName(), list);
            for (JsonObject.Member object : main.getValue().asObject()) {
                for (JsonValue arg : object.getValue().asArray()) {
                    try {
                        // Creates one object per argument. For {"Main": {"SplashObj": ["p1",
                        // "p2"]}} this constructs cn.norrovia.module.sdk.SplashObj("p1") and
                        // SplashObj("p2"), and both go into the list under Main. The class needs a
                        // public constructor taking one String. An argument that fails is logged,
                        // and the others still load.
                        ULAdvObjectBase advObject = (ULAdvObjectBase) Class.forName(MODULE_PACKAGE + object.getName())
                                .getConstructor(String.class).newInstance(arg.asString());
                        list.add(advObject);
                        // Objects sharing an advKey overwrite each other here, so lookups find the
                        // last one created while the main-class list keeps all of them.
                        advKey_2_advObject.put(advObject.getAdvKey(), advObject);
                    } catch (Exception e) {
                        ULLog.e(TAG, "创建广告对象失败:" + object.getName() + "," + e);
                    }
                }
            }
        }
    }

    public static ULAdvObjectBase getAdvObjectByAdvKey(String advKey) {
        return advKey_2_advObject.get(advKey);
    }

    public static ULAdvObjectBase getSplashAdvObject() {
        // HashMap order is unspecified, so with several splash objects the one returned is not
        // fixed. Null means no splash ad is configured.
        for (ULAdvObjectBase advObject : advKey_2_advObject.values()) {
            if (typeExp.splash.name().equals(advObject.getAdvType())) {
                return advObject;
            }
        }
        return null;
    }

    public static void onAdvObjectLifeCycleShow(String advKey, String msg, JsonObject returnData, JsonObject showData) {
        callLifeCycle(advKey, "show", msg, returnData, showData);
    }

    public static void onAdvObjectLifeCycleClick(String advKey, String msg, JsonObject returnData, JsonObject showData) {
        callLifeCycle(advKey, "click", msg, returnData, showData);
    }

    /**
     * 广告被跳过或无法展示；开屏广告因此结束
     */
    public static void onAdvObjectLifeCycleSkip(String advKey, String msg, JsonObject showData) {
        callLifeCycle(advKey, "skip", msg, null, showData);
        ULAdvObjectBase advObject = getAdvObjectByAdvKey(advKey);
        if (advObject != null && typeExp.splash.name().equals(advObject.getAdvType())) {
            // An unknown advKey or a non-splash ad sends only the skip report.
            ULSplashActivity.calcCanJump(true);
        }
    }

    public static void responseOpenNativeAdvResult(JsonObject showData, String advType, int code, String msg, JsonObject returnData) {
        JsonObject data = new JsonObject();
        data.add("code", code);
        data.add("msg", msg);
        data.add("advType", advType);
        // Null show data or return data is replaced with an empty object, here and in the other
        // payloads, so the game always receives objects under these keys.
        data.add("showData", showData == null ? new JsonObject() : showData);
        data.add("returnData", returnData == null ? new JsonObject() : returnData);
        NorroViaManager.JsonRpcCall("/c/openNativeAdvResult", data);
    }

    public static void responseClickNativeAdvResult(JsonObject showData, int code, String msg) {
        JsonObject data = new JsonObject();
        data.add("code", code);
        data.add("msg", msg);
        data.add("showData", showData == null ? new JsonObject() : showData);
        NorroViaManager.JsonRpcCall("/c/clickNativeAdvResult", data);
    }

    /**
     * Every lifecycle report goes to the game as /c/advLifeCycle with advKey, state, msg, showData
     * and returnData. state is show, click or skip, and a skip always carries empty returnData.
     */
    private static void callLifeCycle(String advKey, String state, String msg, JsonObject returnData, JsonObject showData) {
        JsonObject data = new JsonObject();
        data.add("advKey", advKey);
        data.add("state", state);
        data.add("msg", msg);
        data.add("showData", showData == null ? new JsonObject() : showData);
        data.add("returnData", returnData == null ? new JsonObject() : returnData);
        NorroViaManager.JsonRpcCall("/c/advLifeCycle", data);
    }
}
