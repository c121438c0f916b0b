/*
 * Sends asynchronous GET and form-POST requests through one shared OkHttpClient. Results go to the
 * caller's OkHttp Callback on the client's worker threads.
 */
package cn.norrovia.utils;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 异步http请求，共用一个OkHttpClient
 */
public class ULOkhttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static void doGet(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public static void doPost(String url, Map<String, String> form, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Each map entry becomes one form field, and an empty map posts an empty form body.
        for (Map.Entry<String, String> entry : form.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(callback);
    }

    public static void cancelAllRequest() {
        // Cancels every queued and running call on the shared client, including calls started by
        // other callers.
        client.dispatcher().cancelAll();
    }
}
