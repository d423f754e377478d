/*
 * Logs in through a login dialog and prints the token. login() runs on the Swing event thread via
 * invokeAndWait, so main blocks until the dialog finishes before it reads the token.
 */
package cern.accsoft.security.rba.demo;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.LoginDialog;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;

import java.awt.Frame;

import javax.security.auth.login.LoginException;
import javax.swing.SwingUtilities;

/**
 * Example of the use of the RBA client.
 *
 */

public class RBACLoginExample {

  /**
   * This is how it is done: call login() explicitly on the RBALoginContext
   */
  public static void main(String[] args) {
    LoginDialog logDialog = new LoginDialog((Frame) null, "RBAC Example");
    try {
      final RBALoginContext ctx = new RBALoginContext(LoginPolicy.EXPLICIT,
          logDialog.getCallbackHandler());

      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            ctx.login();
          } catch (LoginException ex) {
            // invokeAndWait rethrows this as an InvocationTargetException, which the outer catch
            // prints; the token is then never read.
            throw new RuntimeException(ex);
          }
        }
      });

      RBAToken token = ctx.getRBASubject().getAppToken();
      System.out.println(token);

    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

}
