/*
 * Runs the sign-in screen. A WebView page loaded from the signin.html asset calls native code
 * through the NativeAuth bridge, and state() sends each result back to the page. On Android 14 and
 * up, Google sign-in goes through Credential Manager, with the GoogleSignIn intent as a fallback;
 * either path yields an ID token that exchange() trades for a Firebase session. SMS sign-in runs
 * phoneLogin, sendPhoneCode, showPhoneCode and completePhone. Both paths end in check(), which
 * refreshes the token, and then enter(), which records validatedUid and opens MainActivity after a
 * one-time welcome step.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputFilter;
import android.util.AtomicFile;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class AuthActivity extends Activity {
    // UID and time of the last successful session check.
    static String validatedUid = "";
    /**
     * enter() sets both values when a session is accepted, and logout() resets them. A failed
     * check() clears only the UID and leaves this time unchanged.
     */
    static long validatedAt = 0;

    /**
     * These native views follow state() alongside the page, but only the WebView is set as the
     * content view.
     */
    TextView message;
    Button sign;
    Button retry;
    WebView authWeb;
    /**
     * busy is true while a sign-in or session check runs. While it is set, the bridge ignores
     * login, retry and phone requests.
     */
    boolean busy;
    /**
     * freshLogin marks a sign-in completed on this screen, and welcome marks that the welcome step
     * is showing. Together they make enter() stop once for the welcome step before leaving.
     */
    boolean freshLogin;
    boolean welcome;

    /**
     * Fast in-memory security check. Returns true if the currently signed-in
     * UID matches the last validated UID.
     */
    static boolean allowed() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Returns false when nobody is signed in, before enter() has accepted a session, after
        // logout(), or when the current Firebase user differs from the one enter() recorded.
        return firebaseUser != null &&
                firebaseUser.getUid().equals(validatedUid);
    }

    /**
     * Returns the UID of the current user or throws an exception.
     */
    static String uid() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) throw new IllegalStateException("Sign in required");
        return firebaseUser.getUid();
    }

    /**
     * Signs out of Firebase and the Google credential providers,
     * clears cached states, and returns to the login screen.
     */
    static void logout(Activity activity) {
        UsageAnalytics.simple(activity, "logout");
        // The static markers are cleared before the sign-outs, so allowed() returns false at once
        // while the asynchronous clearing is still running.
        validatedUid = "";
        validatedAt = 0;
        FirebaseAuth.getInstance().signOut();

        // Explicitly sign out of GoogleSignInClient to clear cache (legacy)
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignIn.getClient(activity, options).signOut();

        // Clear Credential Manager state (modern framework)
        CredentialManager.create(activity).clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                runnable -> activity.runOnUiThread(runnable),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    // Both outcomes are ignored, so logout continues to the sign-in screen whether
                    // or not the credential state was cleared.
                    @Override
                    public void onResult(Void result) {}

                    @Override
                    public void onError(ClearCredentialException e) {}
                });

        // CLEAR_TASK with NEW_TASK removes every activity in the current task and leaves a fresh
        // sign-in screen as the only entry, so Back cannot return to signed-in screens.
        activity.startActivity(new Intent(activity, AuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
    }

    /**
     * Holds the Credential Manager request started in login(), so onDestroy() can cancel it.
     */
    CancellationSignal cancel;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // A stored session skips the page. freshLogin is false here, so enter() goes straight to
        // opening MainActivity and never touches the views, which are only created below.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            enter();
            return;
        }
        message = new TextView(this);
        sign = new Button(this);
        retry = new Button(this);
        authWeb = new WebView(this);
        authWeb.setBackgroundColor(0xFF0D0C10);
        authWeb.getSettings().setJavaScriptEnabled(true);
        // JavaScript is on for the page and its bridge, while file and content access stay off.
        // Local artwork reaches the page only through shouldInterceptRequest.
        authWeb.getSettings().setAllowFileAccess(false);
        authWeb.getSettings().setAllowContentAccess(false);
        // Bridge methods run on a WebView background thread. Each one that touches state moves to
        // the UI thread before it reads busy or starts a flow.
        authWeb.addJavascriptInterface(new Object() {
            @JavascriptInterface public void login() {
                runOnUiThread(() -> {
                    if (busy) return;
                    // During the welcome step the page's login button means "continue". Both flags
                    // are cleared, so the next enter() passes its welcome check and opens
                    // MainActivity.
                    if (welcome) {
                        welcome = false;
                        freshLogin = false;
                        enter();
                    } else {
                        AuthActivity.this.login();
                    }
                });
            }

            // Returns its value to JavaScript straight from the bridge thread, as the string form
            // of SignInArtwork.images for the non-welcome case.
            @JavascriptInterface public String artwork() {
                return SignInArtwork.images(AuthActivity.this, false).toString();
            }

            @JavascriptInterface public void retry() {
                runOnUiThread(() -> {
                    if (!busy) AuthActivity.this.check();
                });
            }

            @JavascriptInterface public void phone() {
                runOnUiThread(() -> {
                    if (!busy) AuthActivity.this.phoneLogin();
                });
            }

            // Switches account. The welcome step is dropped, the legacy Google client is signed
            // out, and login() runs in the completion listener whether or not that sign-out
            // succeeded.
            @JavascriptInterface public void another() {
                runOnUiThread(() -> {
                    welcome = false;
                    freshLogin = false;
                    GoogleSignInOptions options =
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .build();
                    GoogleSignIn.getClient(AuthActivity.this, options)
                            .signOut()
                            .addOnCompleteListener(task -> {
                                AuthActivity.this.login();
                            });
                });
            }

            @JavascriptInterface public void privacy() {
                runOnUiThread(() -> startActivity(
                        new Intent(AuthActivity.this, PrivacyActivity.class)));
            }
        }, "NativeAuth");
        authWeb.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // check() is passed to UsageAnalytics.choose as a callback instead of being called
                // directly when the page finishes loading.
                UsageAnalytics.choose(AuthActivity.this, () -> check());
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, String url) {
                // Returning true blocks every navigation the page attempts, so the WebView stays
                // on the loaded document.
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String path = url.getPath();
                try {
                    // Only artwork requests on the page's base host are served. The name must be
                    // exactly 64 lowercase hex digits plus .jpg, so a path such as
                    // /artwork/../x.jpg fails the match and never leaves the folder.
                    if ("chitrivo-login.local".equals(url.getHost())
                            && path != null && path.startsWith("/artwork/")) {
                        String file = path.substring("/artwork/".length());
                        if (!file.matches("[a-f0-9]{64}\\.jpg"))
                            throw new IOException();
                        File cached = new File(SignInCollection.folder(
                                AuthActivity.this), file);
                        // A copy in SignInCollection.folder takes priority over the bundled asset
                        // of the same name, and it is read through AtomicFile.
                        InputStream input = cached.isFile()
                                ? new AtomicFile(cached).openRead()
                                : getAssets().open("signin-artwork/" + file);
                        return new WebResourceResponse(
                                "image/jpeg", null, input);
                    }
                } catch (Exception ignored) {
                }
                // Every other request, and any artwork lookup that throws (bad name, missing
                // asset), gets an empty text/plain body instead of being fetched.
                return new WebResourceResponse(
                        "text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
        });
        setContentView(authWeb);
        try {
            String html = AiAssist.read(getAssets().open("signin.html"), 4 << 20);
            authWeb.loadDataWithBaseURL(
                    "https://chitrivo-login.local/", html,
                    "text/html", "UTF-8", null);
        } catch (Exception error) {
            finish();
        }
    }

    void state(String label, boolean wait) {
        busy = wait;
        message.setText(label);
        if (authWeb != null) {
            // JSONObject.quote turns the label into a JavaScript string literal with quotes and
            // newlines escaped. The window.authState guard makes the call do nothing until the
            // page defines that function. For example, state("Checking…", true) runs
            // window.authState&&authState("Checking…",true).
            authWeb.evaluateJavascript(
                    "window.authState&&authState(" + JSONObject.quote(label)
                            + "," + wait + ")", null);
        }
        sign.setEnabled(!wait);
        retry.setEnabled(!wait);
        if (!wait) sign.requestFocus();
    }

    void check() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            state("Sign in to access Chitrivo", false);
            return;
        }
        state("Checking your session…", true);
        // The listener is not bound to the activity, which would drop it when the activity stops and
        // leave busy set; a check still pending when the user leaves ends while away.
        firebaseUser.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() ||
                    task.getException() instanceof FirebaseNetworkException)
                enter();
            else {
                validatedUid = "";
                state("Could not verify your session. Check your internet "
                        + "connection and retry, or sign in again.", false);
            }
        });
    }

    void enter() {
        // On the first call after a sign-in on this screen, this shows the welcome step and stops.
        // The page's login button then clears both flags and calls enter() again, which falls
        // through. A restored session skips this block.
        if (freshLogin && !welcome) {
            welcome = true;
            state("You are signed in. Continue to Chitrivo.", false);
            authWeb.evaluateJavascript("window.welcomeAccount&&welcomeAccount("
                    + SignInArtwork.images(this, true) + ")", null);
            return;
        }
        // Callbacks can arrive after the activity is finishing or destroyed, and this return keeps
        // them from opening MainActivity.
        if (isFinishing() || isDestroyed()) return;
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            state("Sign-in did not complete. Please retry.", false);
            return;
        }
        validatedUid = firebaseUser.getUid();
        validatedAt = System.currentTimeMillis();
        // Forwards any live_channel extra this activity was started with; it is null when absent.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("live_channel",
                        getIntent().getStringExtra("live_channel")));
        finish();
    }

    void login() {
        state("Opening Google Sign-In…", true);
        // UPSIDE_DOWN_CAKE is API 34. Earlier releases go straight to the GoogleSignIn intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            legacy();
            return;
        }
        // The web client ID sets the audience of the returned ID token. Every account is offered,
        // not only previously authorized ones, and auto-select is off, so the user always picks an
        // account.
        GetGoogleIdOption google =
                new GetGoogleIdOption.Builder()
                        .setServerClientId(getString(R.string.default_web_client_id))
                        .setFilterByAuthorizedAccounts(false)
                        .setAutoSelectEnabled(false).build();
        GetCredentialRequest request =
                new GetCredentialRequest.Builder()
                        .addCredentialOption(google).build();
        cancel = new CancellationSignal();
        CredentialManager.create(this).getCredentialAsync(
                this, request, cancel,
                runnable -> runOnUiThread(runnable),
                new CredentialManagerCallback<
                        GetCredentialResponse, GetCredentialException>() {
                    @Override public void onError(GetCredentialException error) {
                        // A user cancel stops here. Any other Credential Manager error falls back
                        // to legacy().
                        if (error instanceof GetCredentialCancellationException)
                            state("Sign-in cancelled. Sign in to continue.", false);
                        else legacy();
                    }

                    @Override public void onResult(GetCredentialResponse result) {
                        try {
                            Credential credential = result.getCredential();
                            // Only a CustomCredential of the Google ID token type is accepted, and
                            // any other type is reported as unsupported. A parsing failure in
                            // createFrom reaches the catch below.
                            if (!(credential instanceof CustomCredential) ||
                                    !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                            .equals(credential.getType())) {
                                state("Google returned an unsupported credential. Please retry.", false);
                                return;
                            }
                            GoogleIdTokenCredential google =
                                    GoogleIdTokenCredential.createFrom(credential.getData());
                            exchange(google.getIdToken());
                        } catch (Exception error) {
                            state("Unable to read Google sign-in response. Please retry.", false);
                        }
                    }
                });
    }

    void legacy() {
        try {
            GoogleSignInOptions options =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.default_web_client_id)).build();
            // Request code 4101 is how onActivityResult() recognises this intent's result.
            startActivityForResult(
                    GoogleSignIn.getClient(this, options).getSignInIntent(), 4101);
        } catch (Exception error) {
            // If getClient or getSignInIntent throws, no Google path is left, so this final
            // message clears busy.
            state("Google Sign-In is unavailable. Update Google Play services "
                    + "or use a supported Google TV device.", false);
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 4101) return;
        try {
            GoogleSignInAccount account =
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                            .getResult(ApiException.class);
            // Without an ID token there is nothing to exchange. The IllegalStateException leads to
            // the generic cancelled-or-incomplete message below.
            if (account == null || account.getIdToken() == null)
                throw new IllegalStateException();
            exchange(account.getIdToken());
        } catch (ApiException error) {
            state("Google Sign-In failed (code " + error.getStatusCode()
                    + "). Retry; if it continues, check TV compatibility "
                    + "and OAuth configuration.", false);
        } catch (Exception error) {
            state("Sign-in cancelled or incomplete. Please retry.", false);
        }
    }

    void exchange(String idToken) {
        state("Signing in securely…", true);
        // The Google ID token becomes a Firebase credential with no access token. On success,
        // freshLogin is set before check(), so the following enter() shows the welcome step first.
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(idToken, null))
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        freshLogin = true;
                        Bundle params = new Bundle();
                        params.putString("method", "google");
                        UsageAnalytics.event(this, "login", params);
                        check();
                    } else {
                        state("Firebase sign-in failed. Check your connection and try again.",
                                false);
                    }
                });
    }

    // SMS fallback. Errors are mapped to plain language.
    String phoneVerificationId = "";
    /**
     * phoneVerificationId pairs a sent SMS with the code the user types; empty means there is no
     * usable request. phoneResend holds the token from onCodeSent and is reset together with the
     * ID.
     */
    PhoneAuthProvider.ForceResendingToken phoneResend = null;
    /**
     * smsBusy blocks a second request while one is pending. smsUnavailable, set by phoneFailure on
     * rate-limit or quota errors, blocks phone sign-in for the rest of this activity's life.
     */
    boolean smsBusy = false, smsUnavailable = false;

    void phoneLogin() {
        if (smsBusy) {
            state("Phone verification is already in progress.", false);
            return;
        }
        if (smsUnavailable) {
            state("Phone sign-in is temporarily unavailable. Please "
                    + "continue with Google.", false);
            return;
        }
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        input.setHint("+91 followed by your phone number");
        input.setText("+91");
        input.setTextColor(0xFFFFFFFF);
        input.setPadding(28, 20, 28, 20);
        // If a session already exists, completePhone() links the number to that account instead of
        // signing in, and the dialog text says so.
        final boolean linking = FirebaseAuth.getInstance()
                .getCurrentUser() != null;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Chitrivo phone sign-in")
                .setMessage(linking
                        ? "Link this phone number to the currently signed-in "
                        + "account. SMS charges may apply."
                        : "Enter your number with country code. SMS charges "
                        + "may apply. Use Google for your existing "
                        + "Google-account history; phone history is separate "
                        + "unless linked.")
                .setView(input)
                .setPositiveButton("Send code", null)
                .setNegativeButton("Use Google", (value, button) ->
                        state("Continue with Google.", false))
                .create();
        // The positive button gets its listener after showing, replacing the null one. An invalid
        // number then keeps the dialog open with an error instead of the default auto-dismiss.
        dialog.setOnShowListener(value -> {
            input.requestFocus();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(button -> {
                        // Spaces, parentheses and hyphens are removed, and the result must be +
                        // followed by 8 to 15 digits with a non-zero first digit. Example: "+91
                        // (12) 3456-7890" becomes "+911234567890", which is + and 12 digits and
                        // passes, while a bare "+91" fails.
                        String number = input.getText().toString()
                                .replaceAll("[\\s()-]", "");
                        if (!number.matches("\\+[1-9][0-9]{7,14}")) {
                            input.setError("Use country code, for example +91 "
                                    + "followed by 10 digits");
                            return;
                        }
                        dialog.dismiss();
                        sendPhoneCode(number);
                    });
        });
        dialog.show();
    }

    void sendPhoneCode(String number) {
        // Earlier verification data is discarded before each request, so a stale ID cannot be
        // paired with the new code.
        smsBusy = true;
        phoneVerificationId = "";
        phoneResend = null;
        state("Requesting a verification code...", true);
        try {
            // The 60-second timeout limits SMS auto-retrieval, after which
            // onCodeAutoRetrievalTimeOut fires.
            PhoneAuthOptions options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                    .setPhoneNumber(number)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(this)
                    .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                        // Instant verification or auto-retrieval delivers a credential directly,
                        // skipping the code dialog.
                        @Override public void onVerificationCompleted(PhoneAuthCredential credential) {
                            smsBusy = false;
                            completePhone(credential);
                        }

                        @Override public void onVerificationFailed(FirebaseException error) {
                            smsBusy = false;
                            phoneFailure(error);
                        }

                        // The ID is stored before showPhoneCode(), which refuses to open without
                        // one.
                        @Override public void onCodeSent(String id,
                                PhoneAuthProvider.ForceResendingToken token) {
                            smsBusy = false;
                            phoneVerificationId = id;
                            phoneResend = token;
                            state("Code sent. Enter it to continue.", false);
                            showPhoneCode();
                        }

                        // After auto-retrieval times out, the user can still type the code. A
                        // non-empty ID replaces the stored one, and an empty one leaves it
                        // unchanged.
                        @Override public void onCodeAutoRetrievalTimeOut(String id) {
                            smsBusy = false;
                            if (!id.isEmpty()) phoneVerificationId = id;
                        }
                    })
                    .build();
            PhoneAuthProvider.verifyPhoneNumber(options);
        } catch (Exception error) {
            smsBusy = false;
            phoneFailure(error);
        }
    }

    void showPhoneCode() {
        // An empty ID means the SMS was never sent or the session expired, so the user is asked to
        // request a new code.
        if (phoneVerificationId.isEmpty()) {
            state("Request a new verification code.", false);
            return;
        }
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // The filter caps input at six characters, and the check below needs exactly six digits,
        // so 12345 gets an error while the dialog stays open.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setHint("6-digit verification code");
        input.setTextColor(0xFFFFFFFF);
        input.setPadding(28, 20, 28, 20);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Verify your phone")
                .setView(input).setPositiveButton("Verify", null)
                .setNegativeButton("Cancel", (value, button) ->
                        state("Phone sign-in cancelled. Google is still available.", false))
                .create();
        dialog.setOnShowListener(value -> {
            input.requestFocus();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(button -> {
                        String code = input.getText().toString();
                        if (!code.matches("[0-9]{6}")) {
                            input.setError("Enter the 6-digit code");
                            return;
                        }
                        dialog.dismiss();
                        completePhone(PhoneAuthProvider.getCredential(phoneVerificationId, code));
                    });
        });
        dialog.show();
    }

    void completePhone(PhoneAuthCredential credential) {
        state("Verifying your phone securely...", true);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a session the phone credential signs in; with one, it is linked to the current
        // user.
        Task<com.google.firebase.auth.AuthResult> task = firebaseUser == null
                ? FirebaseAuth.getInstance().signInWithCredential(credential)
                : firebaseUser.linkWithCredential(credential);
        task.addOnCompleteListener(result -> {
            if (result.isSuccessful()) {
                // The verification data is used up once accepted. freshLogin routes the following
                // check() and enter() through the welcome step.
                phoneVerificationId = "";
                phoneResend = null;
                freshLogin = true;
                Bundle params = new Bundle();
                params.putString("method", "phone");
                UsageAnalytics.event(this, "login", params);
                check();
            } else {
                // phoneFailure runs first, so an expired session has already cleared the ID. The
                // code dialog reopens only for an invalid-credential failure while an ID remains.
                phoneFailure(result.getException());
                if (result.getException() instanceof FirebaseAuthInvalidCredentialsException &&
                        !phoneVerificationId.isEmpty()) showPhoneCode();
            }
        });
    }

    void phoneFailure(Exception error) {
        // Errors that are not FirebaseAuthException get an empty code, so only the instanceof
        // tests can match them. The branches are tried in order and the first match wins.
        String code = error instanceof FirebaseAuthException
                ? ((FirebaseAuthException) error).getErrorCode() : "";
        String message;
        if (error instanceof FirebaseTooManyRequestsException
                || code.equals("ERROR_QUOTA_EXCEEDED")) {
            // This flag is never reset in this activity, so phoneLogin() refuses further attempts
            // until the screen is created again.
            smsUnavailable = true;
            message = "Phone sign-in is temporarily unavailable. Please "
                    + "continue with Google.";
        } else if (error instanceof FirebaseNetworkException) {
            message = "Could not connect. Check your internet and retry, "
                    + "or use Google.";
        } else if (code.equals("ERROR_INVALID_VERIFICATION_CODE")) {
            message = "Incorrect verification code. Try again.";
        } else if (code.equals("ERROR_SESSION_EXPIRED")) {
            // Clearing the ID stops completePhone() from reopening the code dialog and makes
            // showPhoneCode() ask for a new code.
            phoneVerificationId = "";
            message = "Verification code expired. Request a new code.";
        } else if (error instanceof FirebaseAuthUserCollisionException) {
            message = "This phone belongs to another account. Use its "
                    + "original sign-in method; accounts were not merged.";
        } else if (code.equals("ERROR_INVALID_PHONE_NUMBER")) {
            message = "Invalid phone number. Include the country code.";
        } else {
            message = "Phone sign-in could not complete. Retry or continue "
                    + "with Google. Check SMS billing, region policy and app "
                    + "verification if it persists.";
        }
        state(message, false);
    }

    @Override protected void onDestroy() {
        if (authWeb != null) {
            // The bridge is removed before the WebView is destroyed, and any Credential Manager
            // request still open is cancelled.
            authWeb.removeJavascriptInterface("NativeAuth");
            authWeb.destroy();
        }
        if (cancel != null) cancel.cancel();
        super.onDestroy();
    }
}
