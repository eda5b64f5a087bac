// Stand-in for com.google.android.libraries.identity.googleid.GetGoogleIdOption (Google ID
// library): asks for a Google ID token; the stand-in picker needs none of its settings.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private GetGoogleIdOption() {
    }

    public static final class Builder {
        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelect) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption();
        }
    }
}
