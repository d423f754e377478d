package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.ServerRequestException;

import java.util.Map;

/**
 * Implementation for AuthenticationService. It's a no-op that always returns null.
 *
 */
public class AuthenticationServiceImpl implements AuthenticationService {
    /*
     * (non-Javadoc)
     *
     * @see
     * cern.accsoft.security.rba.spi.AuthenticationService#authenticate(java.lang.String[], java.util.Map)
     */
    @Override
    public RBAToken authenticate(String[] servers, Map<String, Object> params) throws ServerRequestException {
        return null;
    }
}
