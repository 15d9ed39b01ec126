// Stand-in for the okhttpplus library's text parser: the answer's body as text.
package com.talnono.okhttpplus.parser;

import java.io.IOException;

import okhttp3.Response;

public class OkTextParser extends OkBaseParser<String> {

    @Override
    public String parse(Response response) throws IOException {
        return response.body().string();
    }
}
