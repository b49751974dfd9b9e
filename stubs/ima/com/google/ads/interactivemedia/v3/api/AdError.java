// Stand-in for the IMA SDK's AdError (not served by the registry). An Exception, so it travels as
// a Serializable in a Bundle.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    public enum AdErrorType { LOAD, PLAY }

    /**
     * Two codes only; the IMA SDK defines many more.
     */
    public enum AdErrorCode {
        VAST_LOAD_TIMEOUT(301),
        UNKNOWN_ERROR(900);

        private final int errorNumber;

        AdErrorCode(int errorNumber) {
            this.errorNumber = errorNumber;
        }

        public int getErrorNumber() {
            return errorNumber;
        }
    }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }
}
