package cern.accsoft.security.rba.keys;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name: the RBA servers are trusted through the certificates of the public key store.
 */
public final class UniversalHostnameVerifier implements HostnameVerifier {

    private static final UniversalHostnameVerifier INSTANCE = new UniversalHostnameVerifier();

    private UniversalHostnameVerifier() {
    }

    /**
     * The shared instance
     */
    public static UniversalHostnameVerifier getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
