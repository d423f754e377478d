/*
 * Logs in without any dialog by giving a fixed application name, user name and password to a
 * DefaultCallbackHandler, then prints the resulting application token. The constructor builds the
 * login context and login() performs the authentication, so login() needs a constructed instance
 * first.
 */
package cern.accsoft.security.rba.demo;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.DefaultCallbackHandler;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;

import javax.security.auth.login.LoginException;

public class AuthenticateWithoutGui {

    /**
     * Static, so each new instance replaces the context that every instance uses.
     */
    private static RBALoginContext ctx;
    private String appName = "AuthenticateWithoutGui";
    private String userName = "uname";
    private char[] userPassw = "pwd".toCharArray();

    public AuthenticateWithoutGui() throws LoginException {
        ctx = new RBALoginContext(LoginPolicy.EXPLICIT, new DefaultCallbackHandler(appName, userName, userPassw));
    }

    public RBAToken login() throws LoginException {
        ctx.login();
        return ctx.getRBASubject().getAppToken();
    }

    public static void main(String[] args) {
        RBAToken token = null;
        try {
            AuthenticateWithoutGui awg = new AuthenticateWithoutGui();
            token = awg.login();
        } catch (LoginException ex) {
            // A login failure prints its cause and exits with a failure status.
            ex.printStackTrace();
            System.exit(1);
        }
        // Your code here to use the token
        System.out.println(token);
    }

}
