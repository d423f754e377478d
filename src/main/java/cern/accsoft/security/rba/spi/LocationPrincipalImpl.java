package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.LocationPrincipal;

import java.net.InetAddress;

/**
 * The default implementation of the {@link LocationPrincipal}.
 */
public class LocationPrincipalImpl implements LocationPrincipal {

    private final String name;
    private final InetAddress address;
    private final boolean authRequired;

    /**
     * @param name location name
     * @param address location address
     * @param authRequired whether the location requires authentication
     */
    public LocationPrincipalImpl(String name, InetAddress address, boolean authRequired) {
        this.name = name;
        this.address = address;
        this.authRequired = authRequired;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public boolean isAuthRequired() {
        return authRequired;
    }

    @Override
    public String toString() {
        return name + "/" + address.getHostAddress();
    }
}
