/*
 * Stand-in for Google sign-in's account credential (GoogleAccountCredential), ProGuard-renamed.
 * Google sign-in can't be reached here: an account signs in when AccountManager lists it under
 * type com.google; for any other account each Drive call throws the recoverable sign-in error,
 * whose intent lets the user choose an account.
 */
package com.google.a.a.b.a.a.b.a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.util.BackOff;

import java.util.Arrays;
import java.util.Collection;

public class a {
    private final Context context;
    private Account account;

    private a(Context context) {
        this.context = context;
    }

    public static a a(Context context, Collection<String> scopes) {
        return new a(context);
    }

    public a a(BackOff backOff) {
        return this;
    }

    public a a(Account account) {
        this.account = account;
        return this;
    }

    /**
     * Called by the Drive stand-in before each request, where the real credential fetches a token.
     */
    public void signIn() throws d {
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account)) {
            throw new d(AccountManager.newChooseAccountIntent(account, null, new String[]{"com.google"},
                    null, null, null, null));
        }
    }
}
