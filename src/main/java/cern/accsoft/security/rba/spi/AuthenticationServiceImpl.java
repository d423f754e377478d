/*
 * Fetches a token from the servers. Authenticate turns each string key into a RequestParameter,
 * posts the parameters to the servers with the default read timeout, and Base64-decodes the reply
 * into a COMBINED-format RBAToken.
 */
package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequestException;
import cern.accsoft.security.rba.spi.login.ServerRequestImpl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Implementation for AuthenticationService: posts the parameters to the servers and decodes the COMBINED token
 * they answer with.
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
        // A LinkedHashMap keeps the caller's iteration order for the parameters sent to the
        // server.
        Map<RequestParameter, Object> requestParams = new LinkedHashMap<RequestParameter, Object>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            requestParams.put(RequestParameter.fromString(param.getKey()), param.getValue());
        }
        // Failures of the request itself are thrown from here as they are, outside the try below.
        byte[] response = new ServerRequestImpl(Arrays.asList(servers), Constants.DEFAULT_READ_TIMEOUT)
                .requestServer(requestParams);
        // Any failure in Base64 decoding or in building the token becomes a ServerRequestException
        // with the cause attached.
        try {
            return new RBAToken(TokenFormat.COMBINED, Base64.decodeBase64(response));
        } catch (Exception ex) {
            throw new ServerRequestException("Invalid token received", ex);
        }
    }
}
