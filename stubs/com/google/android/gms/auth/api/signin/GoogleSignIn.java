// Stand-in for Google sign-in (Play services auth): no one is signed in unless a test supplies the account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount supplied;
    private static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    /** For tests: the account the next sign-in returns; null clears it. */
    public static synchronized void supplyAccount(GoogleSignInAccount account) {
        supplied = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (supplied == null) return Tasks.forException(new ApiException(new Status(12501)));
        signedIn = supplied;
        return Tasks.forResult(signedIn);
    }

    static synchronized void signOut() {
        signedIn = null;
    }
}
