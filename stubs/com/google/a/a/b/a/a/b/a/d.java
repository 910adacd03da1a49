/*
 * Stand-in for Google sign-in's recoverable error (UserRecoverableAuthIOException),
 * ProGuard-renamed: d() is the intent that lets the user sign in again.
 */
package com.google.a.a.b.a.a.b.a;

import android.content.Intent;

import java.io.IOException;

public class d extends IOException {
    private final Intent intent;

    public d(Intent intent) {
        super("Sign-in needed");
        this.intent = intent;
    }

    public Intent d() {
        return intent;
    }
}
