package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.Role;

import java.util.Date;

import javax.security.auth.callback.Callback;

/**
 * Roles callback: offers the available roles and takes the selected ones.
 */
public class RolesCallback implements Callback {

    private Role[] availableRoles = null;
    private Role[] selectedRoles = null;
    private Date sessionStart = null;

    /**
     * Default constructor.
     */
    RolesCallback() {
        // to limit scope of publication
    }

    /**
     * Set the roles to choose from.
     */
    void setAvailableRoles(Role[] roles) {
        this.availableRoles = roles;
    }

    /**
     * Get the roles to choose from.
     */
    public Role[] getAvailableRoles() {
        return availableRoles;
    }

    /**
     * Set the selected roles.
     */
    public void setSelectedRoles(Role[] roles) {
        this.selectedRoles = roles;
    }

    /**
     * Get the selected roles.
     */
    public Role[] getSelectedRoles() {
        return selectedRoles;
    }

    /**
     * Set the time the login session started.
     */
    void setSessionStart(Date sessionStart) {
        this.sessionStart = sessionStart;
    }

    /**
     * Get the time the login session started.
     */
    public Date getSessionStart() {
        return sessionStart;
    }

    /**
     * Check if the callback is set
     * 
     * @return true if roles are selected
     */
    boolean isSet() {
        return selectedRoles != null;
    }
}
