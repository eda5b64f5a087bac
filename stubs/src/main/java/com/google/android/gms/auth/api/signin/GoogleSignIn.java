// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Play services sign-in): the
// picker "chooses" the local account of the system property stub.google.email (default
// viewer@example.com), or is cancelled when stub.google.cancel is "true".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (Boolean.getBoolean("stub.google.cancel")) return Tasks.forException(new ApiException(12501));
        return Tasks.forResult(new GoogleSignInAccount(
                "idtoken." + System.getProperty("stub.google.email", "viewer@example.com")));
    }
}
