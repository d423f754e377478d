/*
 * Shared constants for the RBA service, covering encoding, connection timeouts, token lifetimes,
 * login context naming, the login config resource and key and signature algorithms.
 */
package cern.accsoft.security.rba.spi;

/**
 * Contains the service constants.
 */
public interface Constants {
    final static String DEFAULT_ENCODING = "UTF-8";

    // Timeout to establish RBAC connection
    int DEFAULT_CONNECT_TIMEOUT = 10000;

    // Timeout for RBAC reading from connection
    int DEFAULT_READ_TIMEOUT = 30000;

    final static int UNDEFINED_TOKEN_LIFETIME = -1;
    final static int DEFAULT_TOKEN_LIFETIME = 480;
    final static int DEFAULT_SSO_LIFETIME = 1440;

    /**
     * Prepended to the lowercased default policy name to form the test login context,
     * "test-default".
     */
    final static String TEST_LOGIN_CONTEXT_PREFIX = "test-";

    /**
     * Resolved through the context class loader in Configuration's static initializer. If the
     * resource is absent, that class fails to load.
     */
    final static String LOGIN_CONFIG_FILE_NAME = "cern/accsoft/security/rba/spi/login/rba-login.properties";

    final static String CRITICAL_ROLE_PREFIX = "MCS-";

    final static String KEY_ALGORITHM = "RSA";
    final static String SIGNATURE_ALGORITHM = "SHA1withRSA";
    final static int KEY_SIZE = 512;

}
