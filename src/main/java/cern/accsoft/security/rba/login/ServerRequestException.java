/*
 * Checked exception that, when handed a throwable that has a cause, stores that cause instead; for
 * example, a wrapper around an IOException records the IOException itself.
 */
package cern.accsoft.security.rba.login;

public class ServerRequestException extends Exception {

    private static final long serialVersionUID = 432384807937896271L;

    public ServerRequestException(Throwable e) {
        super((e != null && e.getCause() != null) ? e.getCause() : e);
    }

    public ServerRequestException(String msg, Throwable e) {
        super(msg, (e != null && e.getCause() != null) ? e.getCause() : e);
    }

}
