/*
 * Gives SDK modules the configured pay points, read through ULTool from o_sdk_pay_info with an
 * empty object as the default.
 */
package cn.norrovia.base;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

public abstract class ULModuleBaseSdk extends ULModuleBase {
    /**
     * @return 配置中的计费点：payId -> {"price": "分", ...}
     */
    public static JsonObject getBasePayInfo() {
        return ULTool.getMergeJsonConfigObject("o_sdk_pay_info", new JsonObject());
    }
}
