package cern.accsoft.security.rba;

/**
 * Notified when an application token expires.
 */
public interface TokenExpirationListener {

    /**
     * Called once the token has expired
     */
    void tokenExpired();
}
