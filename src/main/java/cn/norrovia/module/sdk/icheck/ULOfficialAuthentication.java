/*
 * Sends a user's name and ID number to a configurable real-name registration service, queries its
 * status, and reports online or offline behaviour, handing each outcome to a caller's CallBack as
 * a Result. All three requests are gated by one static enabled flag. Each posts a form carrying
 * the configured app and business ids plus an MD5 of the device user id. Transport errors,
 * unparseable bodies and exceptions while starting a request all become FAILED results. A
 * successful authentication stores the returned pi in shared preferences, which report later sends
 * in place of the device id, and a per-ID-number in-progress flag is kept there too.
 */
package cn.norrovia.module.sdk.icheck;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULGetDeviceId;
import cn.norrovia.utils.ULOkhttpUtils;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ULOfficialAuthentication {
    private static final String TAG = ULOfficialAuthentication.class.getSimpleName();
    //接口host
    public static String HOST = ULTool.getMergeJsonConfigString("s_sdk_official_authentication_host", "https://register.vendor.example");
    private static final String API_CHECK = "/userregister";
    private static final String API_QUERY = "/registerquery";
    private static final String API_REPORT = "/postdata";
    private static String appId = ULTool.getMergeJsonConfigString("s_sdk_official_authentication_appid", "0");
    private static String bizId = ULTool.getMergeJsonConfigString("s_sdk_official_authentication_bizId", "0");
    /**
     * Built once when the class is initialized, from the device user id and the load time hashed
     * with MD5, so every report in one process run sends the same si value.
     */
    private static String sessionId = ULTool.stringToMD5(ULGetDeviceId.getUserId(ULApplication.getMApplication()) + System.currentTimeMillis());
    public static final int ACTION_OFFLINE = 0;//用户下线
    public static final int ACTION_ONLINE = 1;//用户上线
    public static final int FAILED = 0;//认证失败
    public static final int SUCCESS = 1;//认证成功
    public static final int IN_AUTH = 2;//认证中
    /**
     * Shared gate for check, query and report; it starts closed until setEnabled(true) is called.
     */
    private static boolean enabled = false;//是否开放

    /**
     * Gets one Result per enabled check, query or report call; for check that Result may come from
     * query's callback rather than check's own.
     */
    public interface CallBack {
        void onResult(Result result);
    }

    /**
     * 设置是否开放
     * @param enabled
     */
    public static void setEnabled(boolean enabled) {
        ULOfficialAuthentication.enabled = enabled;
    }

    /**
     * 检查实名
     */
    public static void check(final String userName, final String idNumber, CallBack callBack){

        // The callback is not invoked on this path, so a caller must not wait for a result while
        // the module is disabled.
        if (!enabled){
            return;
        }

        ULLog.i(TAG,"实名认证中...");

        // userId is the MD5 of the device user id rather than the raw id, and query and report
        // send the same hash.
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("bizId", bizId);
        map.put("userId", ULTool.stringToMD5(ULGetDeviceId.getUserId(ULApplication.getMApplication())));
        map.put("userName", userName);
        map.put("idNumber", idNumber);

        final String url = HOST + API_CHECK;

        ULLog.i(TAG,"url:" + url);

        try {
            // Any exception thrown while starting the request is caught below and reported as
            // FAILED with the URL, so the callback still fires once.
            ULOkhttpUtils.doPost(url, map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Result res = new Result();
                    res.setCode(FAILED);
                    res.setMsg(String.format("地址访问错误:url:%s,Exception:%s",url,e.getMessage()));
                    if (callBack != null){
                        callBack.onResult(res);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is parsed whatever the HTTP status; only the JSON code field
                    // decides the outcome.
                    final String data = response.body().string();

                    ULLog.i(TAG,data);

                    Result result = new Result();
                    JsonObject jsonObject;

                    try {
                        jsonObject = JsonObject.readFrom(data);
                    }catch (Exception e){
                        e.printStackTrace();
                        result.setCode(FAILED);
                        result.setMsg("服务器返回格式错误");
                        if (callBack != null){
                            callBack.onResult(result);
                        }
                        return;
                    }

                    // FAILED is the fallback code, so a response without a usable code is handled
                    // like a failure and goes to the query branch; msg falls back to empty.
                    int code = ULTool.asInt(jsonObject.get("code"),FAILED);
                    String msg = ULTool.asString(jsonObject.get("msg"),"");
                    result.setCode(code);
                    result.setMsg(msg);
                    //保存认证中状态
                    saveInAuth(idNumber,false);
                    if (code == IN_AUTH){
                        ULOfficialAuthentication.saveInAuth(idNumber,true);
                    }else if (code == SUCCESS){
                        result.setMsg("认证成功");
                        String pi = ULTool.asString(jsonObject.get("pi"),"");
                        savePi(pi);
                        saveInAuth(idNumber,false);
                        result.setPi(pi);
                    }else {
                        //查询实名结果
                        ULOfficialAuthentication.query(idNumber, new CallBack() {
                            @Override
                            public void onResult(Result res) {
                                if (callBack != null){
                                    callBack.onResult(res);
                                }
                            }
                        });
                        // Returning here keeps the caller from being notified twice, since query's
                        // callback delivers the only result.
                        return;
                    }
                    if (callBack != null){
                        callBack.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Result res = new Result();
            res.setCode(FAILED);
            res.setMsg(String.format("地址访问错误:url:%s",url));
            if (callBack != null){
                callBack.onResult(res);
            }
        }
    }

    /**
     * 查询实名状态
     */
    public static void query(final String idNumber, final CallBack callBack){

        if (!enabled){
            return;
        }

        ULLog.i(TAG,"查询实名状态...");

        // No name or ID number is sent; the server resolves status from the hashed device user id,
        // and idNumber only keys the local in-progress flag.
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("bizId", bizId);
        map.put("userId", ULTool.stringToMD5(ULGetDeviceId.getUserId(ULApplication.getMApplication())));

        final String url = HOST + API_QUERY;

        try {
            ULOkhttpUtils.doPost(url, map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Result res = new Result();
                    res.setCode(FAILED);
                    res.setMsg(String.format("地址访问错误:url:%s,Exception:%s",url,e.getMessage()));
                    if (callBack != null){
                        callBack.onResult(res);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String data = response.body().string();

                    ULLog.i(TAG,data);

                    Result result = new Result();
                    JsonObject jsonObject;

                    try {
                        jsonObject = JsonObject.readFrom(data);
                    }catch (Exception e){
                        e.printStackTrace();
                        result.setCode(FAILED);
                        result.setMsg("服务器返回格式错误");
                        if (callBack != null){
                            callBack.onResult(result);
                        }
                        return;
                    }

                    // Same code mapping as check, except that a non-success code goes back to the
                    // caller as-is instead of starting another query, so check's fallback ends
                    // here.
                    int code = ULTool.asInt(jsonObject.get("code"),FAILED);
                    String msg = ULTool.asString(jsonObject.get("msg"),"");
                    result.setCode(code);
                    result.setMsg(msg);
                    //保存认证中状态
                    saveInAuth(idNumber,false);
                    if (code == IN_AUTH){
                        ULOfficialAuthentication.saveInAuth(idNumber,true);
                    }else if (code == SUCCESS){
                        ULOfficialAuthentication.saveInAuth(idNumber,false);
                        result.setMsg("认证成功");
                        String pi = ULTool.asString(jsonObject.get("pi"),"");
                        savePi(pi);
                        result.setPi(pi);
                    }else {
                        ULOfficialAuthentication.saveInAuth(idNumber,false);
                    }
                    if (callBack != null){
                        callBack.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Result res = new Result();
            res.setCode(FAILED);
            res.setMsg(String.format("地址访问错误:url:%s",url));
            if (callBack != null){
                callBack.onResult(res);
            }
        }
    }


    /**
     * 行为上报
     */
    public static void report(final int behavior, final CallBack callBack){

        if (!enabled){
            return;
        }

        ULLog.i(TAG,"实名认证上报用户数据:" + behavior);

        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("bizId", bizId);
        String userId = ULTool.stringToMD5(ULGetDeviceId.getUserId(ULApplication.getMApplication()));
        map.put("userId", userId);
        // si is the per-run session id and bt the behaviour code, such as ACTION_ONLINE (1) or
        // ACTION_OFFLINE (0); any int passed in is sent as given.
        map.put("si", sessionId);
        map.put("bt", String.valueOf(behavior));
        //pi存在时用pi代替di
        String pi = getPi();
        if (pi != null && !pi.equals("")){
            map.put("pi", pi);
        }else {
            map.put("di", userId);
        }

        final String url = HOST + API_REPORT;

        try {
            ULOkhttpUtils.doPost(url, map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Result res = new Result();
                    res.setCode(FAILED);
                    res.setMsg(String.format("地址访问错误:url:%s,Exception:%s",url,e.getMessage()));
                    if (callBack != null){
                        callBack.onResult(res);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String data = response.body().string();

                    ULLog.i(TAG,data);

                    Result result = new Result();
                    JsonObject jsonObject;

                    try {
                        jsonObject = JsonObject.readFrom(data);
                    }catch (Exception e){
                        e.printStackTrace();
                        result.setCode(FAILED);
                        result.setMsg("服务器返回格式错误");
                        if (callBack != null){
                            callBack.onResult(result);
                        }
                        return;
                    }

                    // Report replies carry only code and msg; nothing from this response is
                    // persisted.
                    int code = ULTool.asInt(jsonObject.get("code"),FAILED);
                    String msg = ULTool.asString(jsonObject.get("msg"),"");
                    result.setCode(code);
                    result.setMsg(msg);
                    if (callBack != null){
                        callBack.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Result res = new Result();
            res.setCode(FAILED);
            res.setMsg(String.format("地址访问错误:url:%s",url));
            if (callBack != null){
                callBack.onResult(res);
            }
        }
    }

    /**
     * Stored in the officialAuth preference group and overwritten on each success, including with
     * an empty string when the server sent no pi.
     */
    public static void savePi(String pi){
        ULSharedInfo.getInstance().putString(ULApplication.getMApplication(),"officialAuth","pi",pi);
    }

    public static String getPi(){
        return ULSharedInfo.getInstance().getString(ULApplication.getMApplication(),"officialAuth","pi","");
    }

    /**
     * The key is the ID number plus _inAuth, so each ID number has its own flag; e.g. ID 123 uses
     * key 123_inAuth.
     */
    public static void saveInAuth(String idNumber,boolean inAuth){
        ULSharedInfo.getInstance().putBoolean(ULApplication.getMApplication(),"officialAuth",idNumber + "_inAuth",inAuth);
    }

    /**
     * Returns false for an ID number that was never stored.
     */
    public static boolean isInAuth(String idNumber){
        return ULSharedInfo.getInstance().getBoolean(ULApplication.getMApplication(),"officialAuth",idNumber + "_inAuth",false);
    }

    /**
     * Value passed to CallBack; pi is set only on SUCCESS from check or query and stays null
     * otherwise.
     */
    public static class Result{
        private int code;
        private String msg;
        private String pi;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getPi() {
            return pi;
        }

        public void setPi(String pi) {
            this.pi = pi;
        }

        /**
         * Renders code, msg and pi through HashMap.toString, so the order of fields in the text is
         * not fixed.
         */
        @Override
        public String toString() {
            Map<String,Object> map = new HashMap<>();
            map.put("code",code);
            map.put("msg",msg);
            map.put("pi",pi);
            return map.toString();
        }
    }
}
