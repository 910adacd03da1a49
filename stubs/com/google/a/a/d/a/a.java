/*
 * Stand-in for the Google HTTP client's Android JSON factory (AndroidJsonFactory),
 * ProGuard-renamed. The Drive stand-in works in process, so nothing is parsed.
 */
package com.google.a.a.d.a;

public class a {
    public static a a() {
        return new a();
    }
}
