package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.authorization.AccessException;

/**
 * Service used to verify the authorizations for different actions.
 */
public interface AuthorizationService {
    /**
     * Checks that the given token is authorized to perform {@code deviceOperation} (e.g. "read", "execute") on
     * {@code devicePropertyName} of a DeviceClass {@code deviceClassName}.  Command is a special case of device
     * property.
     */
    boolean isAuthorized(RBAToken token,
            String deviceClassName, String devicePropertyName,
            String deviceOperation) throws AccessException;

    /**
     * Checks that the given token is authorized to perform {@code deviceOperation} (e.g. "read", "execute") on
     * {@code devicePropertyName} for the device {@code devicename} (that is of a DeviceClass {@code classname}).
     * Command is a special case of device property.
     */
    boolean isAuthorized(RBAToken token,
            String classname, String devicename, String property,
            String operation) throws AccessException;

    /**
     * Generates a map description for the given token.
     */
    String makeMap(RBAToken token, String contextType, String expContent) throws AccessException;
}
