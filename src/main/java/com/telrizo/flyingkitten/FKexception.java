/*
 * Carries the API error code and request URL alongside the message, as thrown by checkError.
 */
package com.telrizo.flyingkitten;

import okhttp3.HttpUrl;

public class FKexception extends Exception {
    public int error_code;
    public HttpUrl url;

    public FKexception(int error_code, String message, HttpUrl url) {
        super(message);
        this.error_code = error_code;
        this.url = url;
    }
}
