package cern.accsoft.security.rba;

import java.net.InetAddress;
import java.security.Principal;

/**
 * Location the token was issued at.
 */
public interface LocationPrincipal extends Principal {

    /**
     * Location address
     */
    InetAddress getAddress();

    /**
     * Whether the location requires authentication
     */
    boolean isAuthRequired();
}
