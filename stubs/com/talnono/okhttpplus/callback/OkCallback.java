// Stand-in for the okhttpplus library's callback: parses a successful answer with its parser and
// reports onSuccess, or onFailure for a failed call, an unsuccessful answer or one that doesn't
// parse; both on the main thread.
package com.talnono.okhttpplus.callback;

import android.os.Handler;
import android.os.Looper;

import com.talnono.okhttpplus.parser.OkBaseParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class OkCallback<T> implements Callback {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkBaseParser<T> parser;

    public OkCallback(OkBaseParser<T> parser) {
        this.parser = parser;
    }

    public abstract void onSuccess(int code, T t);

    public abstract void onFailure(IOException e);

    @Override
    public void onFailure(Call call, final IOException e) {
        mainHandler.post(() -> onFailure(e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response r = response) {
            if (!r.isSuccessful()) { throw new IOException("HTTP " + r.code()); }
            T t = parser.parse(r);
            mainHandler.post(() -> onSuccess(r.code(), t));
        } catch (IOException | RuntimeException e) {
            onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }
}
