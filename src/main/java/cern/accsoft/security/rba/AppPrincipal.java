package cern.accsoft.security.rba;

import java.security.Principal;

/**
 * Application the token was issued for.
 */
public interface AppPrincipal extends Principal {

    /**
     * Whether the application is critical
     */
    boolean isCritical();

    /**
     * Application idle timeout in minutes
     */
    Integer getTimeout();
}
