// Stand-in for androidx.credentials.CredentialOption (Jetpack Credential Manager): one kind of
// credential a request asks for.
package androidx.credentials;

public abstract class CredentialOption {
}
