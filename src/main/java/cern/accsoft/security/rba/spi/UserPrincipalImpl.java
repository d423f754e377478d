package cern.accsoft.security.rba.spi;

import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.UserPrincipal;

import java.util.Arrays;

/**
 * The default implementation of the {@link UserPrincipal}: users are equal by name.
 */
public class UserPrincipalImpl implements UserPrincipal {

    private final String name;
    private final Role[] roles;

    /**
     * @param name user name
     * @param roles roles of the user
     */
    public UserPrincipalImpl(String name, Role[] roles) {
        this.name = name;
        this.roles = roles;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Role[] getRoles() {
        return roles;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof UserPrincipal) && name.equals(((UserPrincipal) o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + Arrays.toString(roles);
    }
}
