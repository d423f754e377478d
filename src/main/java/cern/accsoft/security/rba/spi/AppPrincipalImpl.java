package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.AppPrincipal;

/**
 * The default implementation of the {@link AppPrincipal}.
 */
public class AppPrincipalImpl implements AppPrincipal {

    private final String name;
    private final boolean critical;
    private final int timeout;

    /**
     * @param name application name
     * @param critical whether the application is critical
     * @param timeout application idle timeout in minutes
     */
    public AppPrincipalImpl(String name, boolean critical, int timeout) {
        this.name = name;
        this.critical = critical;
        this.timeout = timeout;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    @Override
    public Integer getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
