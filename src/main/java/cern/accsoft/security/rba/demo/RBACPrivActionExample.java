/*
 * Swing demo that logs in to RBAC on behalf of a JAAS Subject taken from the calling security
 * context. main creates an empty Subject and builds the frame inside Subject.doAs, so the
 * mySubject field initializer finds that Subject through the access control context. The login
 * context is created on mySubject, and the control panel gets the subject the context reports. The
 * Login, Logout and Control Panel buttons call login, logout and show the panel. After each login
 * or logout, the text area shows the subject's current application token.
 */
package cern.accsoft.security.rba.demo;

import cern.accsoft.security.rba.RBAControlPanel;
import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpirationListener;
import cern.accsoft.security.rba.login.LoginDialog;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.accsoft.security.rba.spi.RBASubjectImpl;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class RBACPrivActionExample extends JFrame {

  /** Serial Version UID. */
  private static final long serialVersionUID = -8283694903420465571L;

  public static void main(String[] args) {

    // Starts with no principals or credentials; it only serves as the context subject that the
    // frame reads back during construction.
    Subject sharedSubject = new Subject();

    // The frame must be built inside doAs; outside it, Subject.getSubject would find no subject in
    // the context and mySubject would wrap null.
    Subject.doAs(sharedSubject, new PrivilegedAction<Void>() {

      public Void run() {
        new RBACPrivActionExample();
        return null;
      }
    });
  }

  private final LoginDialog logDia = new LoginDialog(this, "RBACPRivActionExample");

  private final RBAControlPanel cpanel;

  private final RBALoginContext ctx;

  /**
   * Last token read from mySubject; login and showToken overwrite it, and logout refreshes it
   * through showToken.
   */
  private RBAToken token;

  private final JButton buLogin = new JButton("Login");

  private final JButton buLogout = new JButton("Logout");

  private final JButton buControl = new JButton("Control Panel");

  private final JTextArea info = new JTextArea();

  // Subject taken from the current access control context
  private final RBASubject mySubject = new RBASubjectImpl(Subject.getSubject(AccessController.getContext()));

  private RBACPrivActionExample() {

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    setTitle("RBAC Priviledged Action Example");

    // Note that we use only the default login policy !
    try {
      // The callback handler from the login dialog is what the context uses to ask the user for
      // credentials.
      ctx = new RBALoginContext(LoginPolicy.DEFAULT, mySubject, logDia.getCallbackHandler());
      cpanel = new RBAControlPanel(this, ctx.getRBASubject());
    } catch (LoginException ex) {
      // The constructor must either assign both final fields or fail, so a LoginException is
      // rethrown unchecked.
      throw new RuntimeException("RBAC client is misconfigured", ex);
    }

    buLogin.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        login();
      }
    });

    buLogout.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        logout();
      }
    });

    buControl.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        cpanel.setVisible(true);
      }
    });

    // Read-only, transparent and wrapping, so the token text reads like a label and long token
    // strings fit the width.
    info.setEditable(false);
    info.setOpaque(false);
    info.setLineWrap(true);

    getContentPane().setLayout(new GridBagLayout());
    getContentPane().add(buLogin, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.HORIZONTAL, new Insets(12, 12, 6, 12), 0,
                                                         0));
    getContentPane().add(buLogout, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                          GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));
    getContentPane().add(buControl, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                           GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));
    // Row 3 takes all extra space (weighty 1.0, fill BOTH), and ipadx 300 and ipady 100 enlarge
    // its preferred size.
    getContentPane().add(info, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH, new Insets(6, 12, 12, 6), 300, 100));

    pack();

    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the packed frame, e.g. a 1920-wide screen and a 400-wide frame give x = (1920 - 400)
    // / 2 = 760.
    setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
    setVisible(true);
  }

  private void login() {
    // Both buttons stay disabled while login runs; the finally block re-enables them whether login
    // succeeds or throws.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    buLogin.setEnabled(false);
    buLogout.setEnabled(false);
    try {

      // One just have to perform login and that's it !
      ctx.login();
      // A listener is added to the token fetched after each login, so repeated logins register one
      // listener per returned token.
      this.token = mySubject.getAppToken();

      // Demonstration permitting to show the usage of expiration listeners
      token.addExpirationListener(new TokenExpirationListener() {

        @Override
        public void tokenExpired() {
          System.out.print("RBAC Priviledged Action Example: Token has expired.");
        }
      });

      showToken();
    } catch (LoginException ex) {
      ex.printStackTrace();
      // The exception's class name becomes the dialog title, and its message becomes the body.
      JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
    } finally {
      setCursor(Cursor.getDefaultCursor());
      buLogin.setEnabled(true);
      buLogout.setEnabled(true);
    }
  }

  private void logout() {
    try {
      int res = JOptionPane.showConfirmDialog(this, "Remove any cached tokens, too?", "Cache Clean-Up",
                                              JOptionPane.YES_NO_OPTION);
      // Only YES clears cached tokens; NO or closing the dialog (CLOSED_OPTION) passes false.
      ctx.logout(res == JOptionPane.YES_OPTION);
      showToken();
    } catch (LoginException ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
    }
  }

  private void showToken() {
    // Re-reads the subject rather than the field, so the display matches the state after logout;
    // String.valueOf shows "null" when no token is held.
    this.token = mySubject.getAppToken();
    info.setText(String.valueOf(this.token));
  }
}
