// Stand-in for the decoder of CURL's hidden strings, which this project doesn't hold. It decodes
// nothing: it hands back the config server's address from the system property talnono.server
// (default: this machine's stand-in server, stubs/server).
package com.talnono;

public class AuthCode {

    public static String Decode(String source, String key) {
        return System.getProperty("talnono.server", "http://127.0.0.1:8080");
    }
}
