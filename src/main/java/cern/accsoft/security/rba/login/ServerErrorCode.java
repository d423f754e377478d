/*
 * Maps the server error codes 400, 401 and 402 to constants. fromInt finds a constant by value and
 * throws IllegalArgumentException for any other number.
 */
package cern.accsoft.security.rba.login;

public enum ServerErrorCode {

    BAD_REQUEST(400),
    AUTHENTICATION_FAILED(401),
    PROCESSING_ERROR(402);

    private final int code;

    private ServerErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ServerErrorCode fromInt(int code) {
        for (ServerErrorCode errorCode : values()) {
            if (errorCode.getCode() == code) {
                return errorCode;
            }
        }

        throw new IllegalArgumentException("Incorrect error code");
    }
}
