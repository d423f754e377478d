package cern.accsoft.security.rba.authorization;

/**
 * The RBA server could not complete an authorisation request.
 */
public class AccessException extends Exception {

    private static final long serialVersionUID = 3169404513893497120L;

    public AccessException(Throwable cause) {
        super(cause);
    }
}
