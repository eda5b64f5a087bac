// Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase Auth): instead of an SMS, a
// random 6-digit code is logged (tag FirebaseAuthStub, "SMS code for <number>: <code>"), then
// onCodeSent runs on the main looper, and onCodeAutoRetrievalTimeOut after the options' timeout.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PhoneAuthProvider {
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException error);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    // Verification id -> {phone number, code}.
    private static final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * The number is never checked, and onVerificationCompleted and onVerificationFailed are never
     * called here; the real provider reports a malformed number through onVerificationFailed.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String id = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        sessions.put(id, new String[] {options.number, code});
        Log.i("FirebaseAuthStub", "SMS code for " + options.number + ": " + code);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> options.callbacks.onCodeSent(id, new ForceResendingToken()));
        main.postDelayed(() -> options.callbacks.onCodeAutoRetrievalTimeOut(id), options.timeoutMillis);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    // The phone number a credential verifies.
    static String number(PhoneAuthCredential credential) throws FirebaseAuthException {
        // Sessions are never removed, so a code stays valid for the rest of the process, unlike a
        // real SMS code.
        String[] session = sessions.get(credential.verificationId);
        if (session == null) throw new FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_ID", "The verification ID is invalid.");
        if (!session[1].equals(credential.code)) throw new FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid.");
        return session[0];
    }
}
