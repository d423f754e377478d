/*
 * Carries the master token lifetime for SSO login, starting at Constants.DEFAULT_SSO_LIFETIME
 * until the handler sets another value.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.spi.Constants;

import javax.security.auth.callback.Callback;

public class SSOCallback implements Callback {

    private int masterTokenLifetime = Constants.DEFAULT_SSO_LIFETIME;

    public void setLifetime(final int lifetime) {
        this.masterTokenLifetime = lifetime;
    }

    public int getLifetime() {
        return masterTokenLifetime;
    }
}
