package cern.accsoft.security.rba;

import java.io.IOException;

/**
 * The encoded token can't be decoded or verified.
 */
public class TokenFormatException extends IOException {

    private static final long serialVersionUID = 6414371372858393012L;

    public TokenFormatException(Throwable cause) {
        super(cause);
    }

    public TokenFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
