/*
 * Contract for SDK modules. NorroViaManager creates them by class name, calls onInitModule once,
 * and calls onDisposeModule when eventDisposeModule is dispatched.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

public abstract class ULModuleBase {
    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract String onJsonAPI(String json);

    public abstract String onJsonRpcCall(String json);

    public abstract JsonObject onResultChannelInfo(JsonObject jsonObject);
}
