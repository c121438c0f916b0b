/*
 * Verifies a name and ID card number against a cloud identity-verification API by posting a signed
 * form and mapping the JSON reply onto ApiRequestCallback. A shared instance reads the secret id
 * and key from the config JSON when constructed. checkRealName builds the request parameters,
 * getParamSign sorts them by key and computes an HMAC-SHA1 signature over method, host, path and
 * query string, and that signature is then added as one more parameter. Replies with a Result go
 * to onResult, replies with an Error go to onError, and transport or parsing problems go to
 * onResult with NETWORK_EXCEPTION.
 */
package cn.norrovia.module.sdk.icheck;

import android.util.Base64;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULOkhttpUtils;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ULTencentCloud{
    public static final String REGION = "ap-chengdu";

    private static final String HOST = "faceid.tencentcloudapi.com";
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String ADDRESS = "/";
    private static final String TAG = "ULTencentCloud";
    private static final String ACTION_ID_CARD_VERIFICATION = "IdCardVerification";
    private static final String ACTION_ID_CARD_VERIFICATION_VERSION = "2018-03-01";
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * Created when the class is initialized, so its secrets come from the config as it stands
     * then; the public constructor allows further instances, each reading the config again.
     */
    private static ULTencentCloud instance = new ULTencentCloud();

    private String secretId;
    private String secretKey;

    //认证结果
    public static final int SUCCESS = 0;//认证成功
    public static final int NAME_AND_IDENTITY_NUMBER_NOT_MATCH = -1;//姓名和身份证号不一致
    public static final int INVALID_IDENTITY_NUMBER = -2;//身份证号非法
    public static final int INVALID_NAME = -3;//姓名非法
    public static final int SERVER_EXCEPTION = -4;//根据身份证号查询姓名和身份证号一致性服务异常
    public static final int IDENTITY_RECORD_NOT_EXIST = -5;//身份证号查无

    /**
     * A positive value, kept apart from the service's zero-or-negative result codes so callers can
     * tell a local failure from a verification answer.
     */
    public static final int NETWORK_EXCEPTION = 1000;//网络请求异常

    public static ULTencentCloud getInstance() {
        return instance;
    }

    /**
     * onResult gets either a service Result code with its description or NETWORK_EXCEPTION;
     * onError gets the service's string error code and message.
     */
    public interface ApiRequestCallback {
        void onResult(int code, String msg);
        void onError(String code, String msg);
    }

    public ULTencentCloud() {
        init();
    }

    private void init(){
        secretId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"s_sdk_tencent_cloud_secretid","0");
        secretKey = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"s_sdk_tencent_cloud_secretkey","0");
    }

    /**
     * 腾讯云身份证验证
     */
    public void checkRealName(final String name, final String idCard, final ApiRequestCallback callback) {

        Map<String,String> params = new HashMap<>();
        params.put("Action",ACTION_ID_CARD_VERIFICATION);
        params.put("IdCard",idCard);
        params.put("Name",name);
        params.put("Region",REGION);
        // Timestamp is in seconds; Nonce lies in 1..Integer.MAX_VALUE and is never 0, because
        // nextInt's 0..MAX-1 range is shifted up by one.
        params.put("Timestamp",System.currentTimeMillis()/1000+"");
        params.put("Nonce",(new Random().nextInt(Integer.MAX_VALUE) + 1)+"");
        params.put("Version",ACTION_ID_CARD_VERIFICATION_VERSION);
        params.put("SecretId",secretId);

        // Signing happens before Signature is added, so the signature covers every other parameter
        // but not itself.
        String signature = getParamSign(params,secretKey);
        ULLog.i(TAG,"signature:" + signature);
        params.put("Signature",signature);

        final String url = "https://" + HOST + ADDRESS;
        // callback is used without a null check, so callers must pass one.
        ULOkhttpUtils.doPost(url,params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(NETWORK_EXCEPTION,e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any exception inside, such as a missing Response, Result or Description field or
                // a non-numeric Result, lands in the catch below and is reported as
                // NETWORK_EXCEPTION with the exception message.
                try {
                    String resJson = response.body().string();
                    JsonObject centerObject = JsonObject.readFrom(resJson);
                    ULLog.i(TAG, centerObject.toString());

                    // A reply counts as an error exactly when Response holds an Error member;
                    // otherwise Result is read as a string and parsed, e.g. "-1" becomes
                    // NAME_AND_IDENTITY_NUMBER_NOT_MATCH.
                    JsonObject responseObject = centerObject.get("Response").asObject();
                    JsonValue errorValue = responseObject.get("Error");
                    if (errorValue == null){
                        int result = Integer.parseInt(responseObject.get("Result").asString());
                        String description = responseObject.get("Description").asString();
                        callback.onResult(result,description);
                    }else {
                        JsonObject errorObject = errorValue.asObject();
                        String code = errorObject.get("Code").asString();
                        String message = errorObject.get("Message").asString();
                        callback.onError(code,message);
                    }
                } catch (Exception e) {
                    // 返回内容无法读取或解析
                    callback.onResult(NETWORK_EXCEPTION,e.getMessage());
                }
            }
        });
    }

    /**
     * Keys are ordered by String.compareTo, which is case-sensitive, and joined as key=value pairs
     * with & without URL encoding; the Base64 HMAC-SHA1 of the resulting string under secret is
     * returned.
     */
    public static String getParamSign(Map<String,String> allParams,String secret) {

        List<Map.Entry<String, String>> listParams = new ArrayList<>(allParams.entrySet());

        Collections.sort(listParams, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        ULLog.i(TAG,allParams.keySet().toString());
        String paramStr = "";
        // The prefix joins method, host and path, so {Nonce=7, Action=X} signs the text
        // POSTfaceid.tencentcloudapi.com/?Action=X&Nonce=7.
        String url = POST + HOST + ADDRESS + "?";
        for (int i = 0; i < listParams.size(); i++) {
            Map.Entry<String, String> entry = listParams.get(i);
            paramStr += entry.getKey() + "=";
            paramStr += entry.getValue();
            if (i != listParams.size() -1 ){
                paramStr += "&";
            }
        }
        paramStr = url + paramStr;

        try {

            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM);

            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(paramStr.getBytes());

            // NO_WRAP keeps the Base64 output on one line so it can be sent as a single form
            // value.
            return Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions; the request then goes out with an empty
        // Signature.
        return "";
    }
}
