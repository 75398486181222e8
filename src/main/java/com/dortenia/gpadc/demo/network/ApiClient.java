/*
 * HTTP client for the gateway. Paths are relative to the gateway address stored in the
 * device_config preferences (gateway_url). Requests run on OkHttp's threads; both callbacks are
 * delivered on the main looper, and a non-2xx answer or a network error reaches onFailure.
 */
package com.dortenia.gpadc.demo.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.displaydemo.InitApplication;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    public static final String PREFS = "device_config";
    public static final String KEY_GATEWAY_URL = "gateway_url";
    /**
     * Used whenever the device_config preferences hold no gateway_url.
     */
    public static final String DEFAULT_GATEWAY_URL = "http://192.168.0.91:5006";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One shared client for every request, so calls reuse its connection pool. Connecting fails
     * after 10 s, and each read waits up to 60 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * Every ApiCallback call is posted here, so callers may touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface ApiCallback {
        void onSuccess(String responseBody);

        void onFailure(String error);
    }

    public static String getBaseUrl() {
        // Read on every request, so a changed preference applies to the next call without a
        // restart. InitApplication.context must already be set.
        return InitApplication.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_GATEWAY_URL, DEFAULT_GATEWAY_URL);
    }

    public static void get(String pathAndQuery, ApiCallback callback) {
        enqueue(new Request.Builder().url(getBaseUrl() + pathAndQuery).get().build(), callback);
    }

    public static void postJson(String path, JsonObject body, ApiCallback callback) {
        // Serialises the object to compact JSON text and sends it through the String overload.
        postJson(path, body.toString(), callback);
    }

    public static void postJson(String path, String jsonBody, ApiCallback callback) {
        // The body is sent with the utf-8 JSON media type.
        RequestBody body = RequestBody.create(jsonBody, JSON);
        enqueue(new Request.Builder().url(getBaseUrl() + path).post(body).build(), callback);
    }

    private static void enqueue(Request request, ApiCallback callback) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection, timeout and cancellation errors all arrive here with only the
                // exception message.
                MAIN.post(() -> callback.onFailure("网络错误: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including non-2xx answers,
                // which releases the connection.
                try (Response r = response) {
                    // The body is read to a String here, because it can be read only once and is
                    // closed when the block ends. A missing body becomes "".
                    String text = r.body() == null ? "" : r.body().string();
                    if (r.isSuccessful()) {
                        MAIN.post(() -> callback.onSuccess(text));
                    } else {
                        // The error text keeps the server's body, e.g. a 404 with body "nope"
                        // gives "HTTP 404: nope".
                        MAIN.post(() -> callback.onFailure("HTTP " + r.code() + ": " + text));
                    }
                } catch (IOException e) {
                    // Reached when reading the body fails after the headers arrived.
                    MAIN.post(() -> callback.onFailure("网络错误: " + e.getMessage()));
                }
            }
        });
    }
}
