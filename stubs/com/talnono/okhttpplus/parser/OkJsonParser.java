// Stand-in for the okhttpplus library's JSON parser: Gson reads the answer into the type given to
// the anonymous subclass; an empty answer doesn't parse.
package com.talnono.okhttpplus.parser;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class OkJsonParser<T> extends OkBaseParser<T> {

    @Override
    public T parse(Response response) throws IOException {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        T t = new Gson().fromJson(response.body().string(), type);
        if (t == null) { throw new IOException("empty answer"); }
        return t;
    }
}
