package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.spi.Constants;

import javax.security.auth.callback.Callback;

/**
 * Application callback: the application name, its token lifetime and the login flags.
 */
public class ApplicationCallback implements Callback {

    private String name = null;
    private int lifetime = Constants.DEFAULT_TOKEN_LIFETIME;
    private boolean rolePickerEnabled = false;
    private boolean useLocalSSO = false;
    private boolean useSSO = false;

    /**
     * Default constructor.
     */
    ApplicationCallback() {
        // to limit scope of publication
    }

    /**
     * Set the application name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the application name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the application token lifetime in minutes.
     */
    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Get the application token lifetime in minutes.
     */
    public int getLifetime() {
        return lifetime;
    }

    /**
     * Set whether the user picks the roles.
     */
    public void setRolePickerEnabled(boolean rolePickerEnabled) {
        this.rolePickerEnabled = rolePickerEnabled;
    }

    /**
     * Whether the user picks the roles.
     */
    public boolean isRolePickerEnabled() {
        return rolePickerEnabled;
    }

    /**
     * Set whether a local master token is used.
     */
    public void setUseLocalSSO(boolean useLocalSSO) {
        this.useLocalSSO = useLocalSSO;
    }

    /**
     * Whether a local master token is used.
     */
    public boolean isUseLocalSSO() {
        return useLocalSSO;
    }

    /**
     * Set whether a cached master token is used.
     */
    public void setUseSSO(boolean useSSO) {
        this.useSSO = useSSO;
    }

    /**
     * Whether a cached master token is used.
     */
    public boolean isUseSSO() {
        return useSSO;
    }

    /**
     * Check if the callback is set
     * 
     * @return true if the application name is set
     */
    boolean isSet() {
        return name != null;
    }
}
