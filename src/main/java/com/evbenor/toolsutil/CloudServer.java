/*
 * Sends asynchronous form-encoded POSTs to AppConfig's serverUrl followed by the path. post turns
 * a map into form fields and then hands off to postForm, which builds the request, enqueues it on
 * one shared client and maps each outcome to exactly one listener call.
 */
package com.evbenor.toolsutil;

import com.makebase.adapter.AppConfig;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

/**
 * 云端接口请求，回调在 OkHttp 的线程上执行
 */
public class CloudServer {

    public interface PostBackListener {
        void onSuccess(String body);

        void onFailure();
    }

    /**
     * A single client shared by all requests so that they reuse its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void post(String path, Map<String, String> params, PostBackListener listener) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        // An empty map posts an empty form. Iteration order follows the map's own order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        postForm(path, form, listener);
    }

    public static void postForm(String path, FormEncodingBuilder form, final PostBackListener listener) {
        Request request = new Request.Builder()
                .url(AppConfig.getInstance().serverUrl + path)
                .post(form.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The IOException is dropped, so listeners cannot tell a timeout from a refused
                // connection.
                listener.onFailure();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads and closes the body, so it can be read only once. It is read
                // before the status check, and an error page's body is then discarded.
                String body = response.body().string();
                // isSuccessful is true for codes 200 to 299, so a 404 or 500 reply goes to
                // onFailure.
                if (response.isSuccessful()) {
                    listener.onSuccess(body);
                } else {
                    listener.onFailure();
                }
            }
        });
    }
}
