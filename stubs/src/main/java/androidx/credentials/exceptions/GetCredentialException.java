// Stand-in for androidx.credentials.exceptions.GetCredentialException (Jetpack Credential
// Manager): base of the errors of a credential request.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    GetCredentialException(CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
    }
}
