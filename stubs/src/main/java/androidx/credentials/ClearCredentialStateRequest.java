// Stand-in for androidx.credentials.ClearCredentialStateRequest (Jetpack Credential Manager).
package androidx.credentials;

public final class ClearCredentialStateRequest {
}
