package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.Role;

/**
 * The default implementation of the {@link Role}: roles are equal by name, and critical when their name starts with
 * {@link Constants#CRITICAL_ROLE_PREFIX}.
 */
public class RoleImpl implements Role {

    private final String name;
    private final int lifetime;

    /**
     * A role without a lifetime of its own.
     */
    public RoleImpl(String name) {
        this(name, Constants.UNDEFINED_TOKEN_LIFETIME);
    }

    /**
     * @param name role name
     * @param lifetime role lifetime in minutes
     */
    public RoleImpl(String name, int lifetime) {
        this.name = name;
        this.lifetime = lifetime;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getLifetime() {
        return lifetime;
    }

    @Override
    public boolean isLifetimeDefined() {
        return lifetime >= 0;
    }

    @Override
    public boolean isCritical() {
        return name.startsWith(Constants.CRITICAL_ROLE_PREFIX);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Role) && name.equals(((Role) o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
