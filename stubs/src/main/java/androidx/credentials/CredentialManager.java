// Stand-in for androidx.credentials.CredentialManager (Jetpack Credential Manager with the Google
// ID provider): the picker "chooses" the local account of the system property stub.google.email
// (default viewer@example.com) and answers with a Google ID token credential naming it, or is
// cancelled when stub.google.cancel is "true". The answer comes later, on the given executor.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        boolean cancelled = Boolean.getBoolean("stub.google.cancel");
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN,
                "idtoken." + System.getProperty("stub.google.email", "viewer@example.com"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
            executor.execute(() -> {
                if (cancelled) callback.onError(
                        new GetCredentialCancellationException("The user cancelled the selector."));
                else callback.onResult(new GetCredentialResponse(new CustomCredential(
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
            });
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
