/*
 * Stand-in for Google sign-in's recoverable error: getIntent() is the intent that lets the user
 * sign in again.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    /**
     * Real constructor takes UserRecoverableAuthException.
     */
    public UserRecoverableAuthIOException(Intent intent) {
        super("Sign-in needed");
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
