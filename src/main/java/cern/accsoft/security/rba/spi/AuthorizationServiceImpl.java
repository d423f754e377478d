/*
 * Answers authorization questions and builds access maps. Both isAuthorized overloads hand the
 * check to a new AccessChecker. makeMap sends the token, in the same COMBINED Base64 form that the
 * authentication side decodes, to the "MapServlet" endpoint together with the context type and
 * expected content. It returns the server's reply as text.
 */
package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.authorization.AccessChecker;
import cern.accsoft.security.rba.authorization.AccessException;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.spi.login.ServerRequestImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Implementation for AuthorizationService: the checks go through the {@link AccessChecker}, the maps are built by
 * the server's map servlet.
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
        // A fresh AccessChecker is made for each call, so this class keeps no state between
        // checks.
        return new AccessChecker().isAuthorized(token, deviceClassName, devicePropertyName, deviceOperation);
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
        // Same delegation as the class-level overload, with the device name added so the check is
        // made for one device rather than the whole class.
        return new AccessChecker().isAuthorized(token, classname, devicename, property, operation);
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
        Map<RequestParameter, Object> requestParams = new LinkedHashMap<RequestParameter, Object>();
        // Carries "MapServlet" as the address-suffix parameter of the request.
        requestParams.put(RequestParameter.SERVER_ADDR_SUFFIX, "MapServlet");
        requestParams.put(RequestParameter.BUILD, contextType);
        // The format label must agree with how the token bytes are written on the next line: the
        // token's encoded bytes, then Base64.
        requestParams.put(RequestParameter.TOKEN_FORMAT, TokenFormat.COMBINED.name());
        // The value is the Base64 byte array itself, not a String.
        requestParams.put(RequestParameter.TOKEN, Base64.encodeBase64(token.getEncoded()));
        requestParams.put(RequestParameter.PARAMETER, expContent);
        try {
            // The reply bytes are decoded with the platform default charset, not with
            // Constants.DEFAULT_ENCODING.
            return new String(new ServerRequestImpl().requestServer(requestParams));
        } catch (Exception ex) {
            // Every failure, whether in the request or the decoding, reaches callers only as an
            // AccessException.
            throw new AccessException(ex);
        }
    }
}
