package cern.accsoft.security.rba;

import cern.accsoft.security.rba.spi.RoleImpl;

/**
 * Utility class for roles.
 */
public abstract class RoleUtils {

    private RoleUtils() {

    }

    public static Role[] createRoles(final String[] roleNames) {
        if (roleNames == null) {
            return new Role[0];
        }
        final Role[] newRoles = new Role[roleNames.length];
        for (int i = 0; i < roleNames.length; i++) {
            newRoles[i] = new RoleImpl(roleNames[i]);
        }
        return newRoles;
    }

    /**
     * Extract the role names out of an array of Role.
     */
    public static String[] getRoleNames(final Role[] roles) {
        if (roles == null) {
            return null;
        }
        String[] result = new String[roles.length];
        for (int i = 0; i < roles.length; i++) {
            result[i] = roles[i].getName();
        }// end for
        return result;
    }

    /**
     * Extract roles life times out of an array of Role.
     */
    public static int[] getRoleLifetimes(final Role[] roles) {
        if (roles == null) {
            return null;
        }

        int[] result = new int[roles.length];
        for (int i = 0; i < roles.length; i++) {
            result[i] = roles[i].getLifetime();
        }// end for
        return result;
    }

    public static void verifyCriticalRoles(final Role[] roles) {
        if (roles == null) {
            return;
        } else {
            int critRolesCount = 0;
            for (Role role : roles) {
                if (role.isCritical()) {
                    critRolesCount++;
                }// end if
                if (critRolesCount > 1) {
                    throw new IllegalArgumentException(
                            "Roles set contains more than 1 critical role");
                }// end if
            }// end for
        }
    }

}
