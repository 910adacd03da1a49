/*
 * Stand-in for the Google HTTP client's date-time (DateTime), ProGuard-renamed: milliseconds since
 * the epoch.
 */
package com.google.a.a.f;

public class k {
    private final long value;

    public k(long value) {
        this.value = value;
    }

    public long a() {
        return value;
    }
}
