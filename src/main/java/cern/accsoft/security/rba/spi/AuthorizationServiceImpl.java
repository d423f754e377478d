package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.authorization.AccessException;

/**
 * Partial implementation, all methods return 'false' or 'null'.
 *
 */
public class AuthorizationServiceImpl implements AuthorizationService {
    /*
     * (non-Javadoc)
     *
     * @see cern.accsoft.security.rba.spi.AuthorizationService#isAuthorized(cern.accsoft.security.rba.RBAToken,
     * java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isAuthorized(final RBAToken token, final String deviceClassName,
            final String devicePropertyName,
            final String deviceOperation) throws AccessException {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see cern.accsoft.security.rba.spi.AuthorizationService#isAuthorized(cern.accsoft.security.rba.RBAToken,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isAuthorized(final RBAToken token, final String classname, final String devicename,
            final String property,
            final String operation) throws AccessException {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cern.accsoft.security.rba.spi.AuthorizationService#makeMap(cern.accsoft.security.rba.RBAToken, java.lang.String,
     * java.lang.String)
     */
    @Override
    public String makeMap(RBAToken token, String contextType, String expContent) throws AccessException {
        return null;
    }
}
