package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.spi.exec.ExecutionService;
import cern.accsoft.security.rba.spi.exec.ExecutionServiceImpl;

/**
 * Service locator used to instantiate various services.
 *
 */
public abstract class ServiceLocator {
    private static volatile ExecutionService _execServiceInstance;
    private static volatile AuthenticationService _authenticationServiceInstance;
    private static volatile AuthorizationService _authorizationServiceInstance;

    private ServiceLocator() {
        // Prevents instantiation.
    }

    /**
     * Returns an instance of ExecutionService.
     *
     * @return an instance of ExecutionService.
     */
    public static ExecutionService getExecutionService() {
        if (_execServiceInstance == null) {
            synchronized (ServiceLocator.class) {
                if (_execServiceInstance == null) {
                    _execServiceInstance = new ExecutionServiceImpl();
                }
            }
        }
        return _execServiceInstance;
    }

    /**
     * Returns an instance of AuthenticationService.
     *
     * @return an instance of AuthenticationService.
     */
    public static AuthenticationService getAuthenticationService() {
        if (_authenticationServiceInstance == null) {
            synchronized (ServiceLocator.class) {
                if (_authenticationServiceInstance == null) {
                    _authenticationServiceInstance = new AuthenticationServiceImpl();
                }
            }
        }
        return _authenticationServiceInstance;
    }

    /**
     * Returns an instance of AuthorizationService.
     *
     * @return an instance of AuthorizationService.
     */
    public static AuthorizationService getAuthorizationService() {
        if (_authorizationServiceInstance == null) {
            synchronized (ServiceLocator.class) {
                if (_authorizationServiceInstance == null) {
                    _authorizationServiceInstance = new AuthorizationServiceImpl();
                }
            }
        }
        return _authorizationServiceInstance;
    }

}
