// Stand-in for androidx.media3.common.PlaybackException (media3 common), plain (decodes and draws
// nothing): why the stand-in ExoPlayer could not read a stream, with media3's error codes and
// names.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001,
            ERROR_CODE_IO_BAD_HTTP_STATUS = 2004, ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002,
            ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED = 6004;
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) { super(message, cause); this.errorCode = errorCode; }

    public String getErrorCodeName() {
        switch (errorCode) {
            case ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case ERROR_CODE_IO_BAD_HTTP_STATUS: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case ERROR_CODE_PARSING_MANIFEST_MALFORMED: return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED: return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            default: return "invalid error code";
        }
    }
}
