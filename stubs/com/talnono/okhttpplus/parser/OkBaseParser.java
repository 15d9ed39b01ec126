// Stand-in for the okhttpplus library's parsers' common type: turns an answer into a T.
package com.talnono.okhttpplus.parser;

import java.io.IOException;

import okhttp3.Response;

public abstract class OkBaseParser<T> {

    public abstract T parse(Response response) throws IOException;
}
