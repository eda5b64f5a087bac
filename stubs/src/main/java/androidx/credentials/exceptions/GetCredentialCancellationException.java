// Stand-in for androidx.credentials.exceptions.GetCredentialCancellationException (Jetpack
// Credential Manager): the user closed the picker.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(CharSequence errorMessage) {
        super(errorMessage);
    }
}
