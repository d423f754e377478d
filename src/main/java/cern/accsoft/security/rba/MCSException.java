package cern.accsoft.security.rba;

/**
 * The RBA server could not complete an MCS request.
 */
public class MCSException extends Exception {

    private static final long serialVersionUID = -2786531954862715839L;

    public MCSException(Throwable cause) {
        super(cause);
    }
}
