/*
 * A principal that also exposes the user's roles.
 */
package cern.accsoft.security.rba;

import java.security.Principal;

public interface UserPrincipal extends Principal {

    Role[] getRoles();
}
