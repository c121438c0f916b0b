/*
 * Supplies the settings the module-check base class reads for one ad module: a tag, the SDK class
 * name, a callback event name, a description and a show-event key. initData builds the list of
 * selectable ad types and a map from each Chinese display label to the type key that is sent.
 */
package cn.norrovia.module.modulecheck;

import cn.norrovia.module.sdk.ULAdvTopon;

import java.util.HashMap;

public class MCULAdvTopon extends MCULAdvBase {
    @Override
    public void updateUi() {
    }

    @Override
    public String getTAG() {
        // The simple name is taken at runtime, so a subclass reports its own name.
        return this.getClass().getSimpleName();
    }

    @Override
    public String getMainClassName() {
        return ULAdvTopon.class.getSimpleName();
    }

    @Override
    public void initData() {
        String strDefault = "默认";
        String strInter = "插屏";
        String strVideo = "视频";
        String strBanner = "横幅";
        String strNativeInter = "原生插屏";
        String strNativeBanner = "原生横幅";
        String strNativeEmbed = "原生嵌入";

        // The array order sets the order in which the types are listed. Each entry must also be a
        // key in the map below so that it resolves to a type key.
        String[] array = {strDefault, strInter, strVideo, strBanner, strNativeInter, strNativeBanner, strNativeEmbed};
        HashMap<String, String> map = new HashMap<>();
        // For example, the video label maps to "Video", while the default label maps to "default".
        map.put(strDefault, "default");
        map.put(strInter, "Inter");
        map.put(strVideo, "Video");
        map.put(strBanner, "Banner");
        map.put(strNativeInter, "NativeInter");
        map.put(strNativeBanner, "NativeBanner");
        map.put(strNativeEmbed, "NativeEmbed");

        // The array and the map are handed to the base class in this order, after both are filled.
        this.initAdvTypeArray(array);
        this.initAdvTypeMap(map);
    }

    @Override
    public String getCallBackEventName() {
        return "eventShowToponAdvCallBack";
    }

    @Override
    public String getModuleNameDesc() {
        return "topon广告";
    }

    @Override
    public String getShowAdvEventKey() {
        return "Topon";
    }


}
