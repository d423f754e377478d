package cern.accsoft.security.rba.spi.login;

import javax.security.auth.callback.Callback;

public class SSOCallback implements Callback {

    /**
     * Used whenever the handler never calls setLifetime.
     */
    private int masterTokenLifetime = 1440;

    public void setLifetime(final int lifetime) {
        this.masterTokenLifetime = lifetime;
    }

    public int getLifetime() {
        return masterTokenLifetime;
    }
}
