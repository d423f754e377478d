package cern.accsoft.security.rba.spi.login;

import javax.security.auth.callback.Callback;

/**
 * Tells the callback handler that a login attempt is over, so it forgets what was entered.
 */
public class ResetCallback implements Callback {
}
