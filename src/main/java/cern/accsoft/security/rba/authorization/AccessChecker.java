package cern.accsoft.security.rba.authorization;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequest;
import cern.accsoft.security.rba.spi.login.ServerRequestImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The AccessChecker class provides a method to check whether a user holding a valid
 * RBA token is authorised to operate on the given
 * resource(device, property and operation) in the accelerator control system.
 * The authorisation check is done by the server.
 */
public class AccessChecker {

    private static final Log LOGGER = LogFactory.getLog(AccessChecker.class);

    /**
     * Check whether the user holding this token is authorised to operate on the given
     * Property, operation of the given device. The check is done by the server.
     *
     * @param token - the valid token of the user being authorised
     * @param deviceClass - the device class name
     * @param deviceName - the device name
     * @param property - the property name
     * @param operation - name of the operation to authorise
     * @return true if the user is authorised, false otherwise
     * @throws AccessException if the request to the server fails
     */
    public boolean isAuthorized(RBAToken token, String deviceClass, String deviceName, String property,
            String operation) throws AccessException {
        // All five arguments must be non-null; the four-argument overload passes an empty device
        // name, not null, so it still gets past these checks.
        Assert.notNull(token, "Token is null");
        Assert.notNull(deviceClass, "Device class name is null");
        Assert.notNull(deviceName, "Device name is null");
        Assert.notNull(property, "Property is null");
        Assert.notNull(operation, "Operation is null");

        // build request
        // @formatter:off
        Map<RequestParameter, Object> requestParams = new LinkedHashMap<RequestParameter, Object>();
        requestParams.put( RequestParameter.SERVER_ADDR_SUFFIX, "access-check");
        requestParams.put( RequestParameter.TOKEN_FORMAT,       TokenFormat.COMBINED.name());
        // @formatter:on
        // encode the Base64 token as byte[]
        byte[] encodedToken = Base64.encodeBase64(token.getEncoded());
        // The token goes out as Base64 bytes, not as a String, together with the COMBINED format
        // name.
        requestParams.put(RequestParameter.TOKEN, encodedToken);
        requestParams.put(RequestParameter.CLASS, deviceClass);
        requestParams.put(RequestParameter.DEVICE, deviceName);
        requestParams.put(RequestParameter.PROPERTY, property);
        requestParams.put(RequestParameter.OPERATION, operation);

        // Send the request to the server
        try {
            ServerRequest request = new ServerRequestImpl();
            // The response bytes are decoded with the platform default charset.
            String response = new String(request.requestServer(requestParams));

            // Only the exact body "true" means authorised; "TRUE", surrounding whitespace or an
            // empty body all give false.
            return "true".equals(response);
        } catch (Exception ex) {
            // Any failure, including runtime exceptions from the request, is logged and wrapped,
            // so callers see only AccessException.
            LOGGER.error(ex);
            throw new AccessException(ex);
        }
    }

    /**
     * Check whether the user holding this token is authorised to operate on the given
     * Property, operation of the given class of the device. The check is done by the server.
     *
     * @param token - the valid token of the user being authorised
     * @param deviceClass - the device class name
     * @param property - the property name
     * @param operation - name of the operation to authorise
     * @return true if the user is authorised, false otherwise
     * @throws AccessException if the request to the server fails
     */
    public boolean isAuthorized(RBAToken token, String deviceClass, String property, String operation)
            throws AccessException {

        // Empty rather than null, so that the five-argument method's non-null check accepts it.
        String deviceName = "";
        return isAuthorized(token, deviceClass, deviceName, property, operation);
    }
}
