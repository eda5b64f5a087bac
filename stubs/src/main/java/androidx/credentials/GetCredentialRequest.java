// Stand-in for androidx.credentials.GetCredentialRequest (Jetpack Credential Manager): the
// stand-in picker offers one Google account whatever the options, so none are kept.
package androidx.credentials;

public final class GetCredentialRequest {
    private GetCredentialRequest() {
    }

    public static final class Builder {
        public Builder addCredentialOption(CredentialOption option) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest();
        }
    }
}
