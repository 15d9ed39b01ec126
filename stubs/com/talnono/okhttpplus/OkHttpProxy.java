// Stand-in for the okhttpplus library's entry point (no registry serves it): post() builds a form
// POST that OkHttp sends.
package com.talnono.okhttpplus;

import com.talnono.okhttpplus.callback.OkCallback;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpProxy {

    private static final OkHttpClient client = new OkHttpClient();

    public static PostRequestBuilder post() {
        return new PostRequestBuilder();
    }

    public static class PostRequestBuilder {
        private final Request.Builder request = new Request.Builder();
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder url(String url) {
            request.url(url);
            return this;
        }

        public PostRequestBuilder tag(Object tag) {
            request.tag(tag);
            return this;
        }

        public PostRequestBuilder addParams(String key, String value) {
            form.add(key, value == null ? "" : value);
            return this;
        }

        public void enqueue(OkCallback<?> callback) {
            client.newCall(request.post(form.build()).build()).enqueue(callback);
        }
    }
}
