// Stand-in for androidx.credentials.exceptions.ClearCredentialException (Jetpack Credential
// Manager): base of the errors of clearing credential state.
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
}
