package cern.accsoft.security.rba.login;

/**
 * Notified when the application has been idle longer than its timeout.
 */
public interface ApplicationTimeoutListener {

    /**
     * Called when the idle timeout occurs
     */
    void timeoutOccured();
}
