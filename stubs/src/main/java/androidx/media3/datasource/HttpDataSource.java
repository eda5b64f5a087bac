// Stand-in for androidx.media3.datasource.HttpDataSource (media3 datasource), plain (decodes and
// draws nothing): an HTTP data source, and the error for an HTTP status that is not 2xx.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {}

    class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage) {
            super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage));
            this.responseCode = responseCode;
        }
    }
}
