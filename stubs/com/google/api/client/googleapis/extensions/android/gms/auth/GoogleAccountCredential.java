/*
 * Stand-in for Google sign-in's account credential. Google sign-in can't be reached here: an
 * account signs in when AccountManager lists it under type com.google; for any other account each
 * Drive call throws the recoverable sign-in error, whose intent lets the user choose an account.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.util.BackOff;

import java.util.Arrays;
import java.util.Collection;

public class GoogleAccountCredential {
    private final Context context;
    private Account account;

    private GoogleAccountCredential(Context context) {
        this.context = context;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context);
    }

    /**
     * The back-off is ignored in this stub, unlike the real credential, which stores it.
     */
    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.account = account;
        return this;
    }

    /**
     * Called by the Drive stand-in before each request, where the real credential fetches a token.
     */
    public void signIn() throws UserRecoverableAuthIOException {
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account)) {
            throw new UserRecoverableAuthIOException(AccountManager.newChooseAccountIntent(account, null,
                    new String[]{"com.google"}, null, null, null, null));
        }
    }
}
