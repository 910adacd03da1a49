/*
 * Stand-in for the Google HTTP client's Android transport factory (AndroidHttp), ProGuard-renamed.
 * The Drive stand-in works in process, so the transport carries nothing.
 */
package com.google.a.a.a.a.a;

public class a {
    public static a a() {
        return new a();
    }
}
