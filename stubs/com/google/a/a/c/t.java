/*
 * Stand-in for the Google HTTP client's HTTP error (HttpResponseException), ProGuard-renamed.
 */
package com.google.a.a.c;

import java.io.IOException;

public class t extends IOException {
    private final int statusCode;

    public t(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int a() {
        return statusCode;
    }
}
