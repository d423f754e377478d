/*
 * Declares how a caller obtains a master or application RBA token from remote servers, and names
 * the string keys a caller puts in the parameter map that authenticate sends.
 */
package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.ServerRequestException;

import java.util.Map;

/**
 * Service used to obtain Master/Application token(s) from the remote servers.
 *
 */
public interface AuthenticationService {
    /**
     * These keys are turned into request parameters with RequestParameter.fromString by the
     * implementation, so each must match a name that method accepts.
     */
    final static String PARAM_APPLICATION = "Application";
    final static String PARAM_TOKEN_FORMAT = "TokenFormat";
    final static String PARAM_TOKEN_TYPE = "TokenType";
    final static String PARAM_LIFETIME = "Lifetime";
    final static String PARAM_ACCOUNT_NAME = "AccountName";
    final static String PARAM_USER_NAME = "UserName";
    final static String PARAM_PASSWORD = "Password";
    final static String PARAM_ORIGIN = "Origin";
    final static String PARAM_ROLE = "Role";

    RBAToken authenticate(String[] servers, Map<String, Object> params) throws ServerRequestException;
}
