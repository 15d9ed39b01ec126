/*
 * Gson fills sub_bundle by name; getSub_bundle returns null when the key is absent.
 */
package com.talnono.bean;

/**
 * assets/info.json, read by Gson: {"sub_bundle": "..."}.
 */
public class LocalInfo {

    private String sub_bundle;

    public String getSub_bundle() {
        return sub_bundle;
    }
}
