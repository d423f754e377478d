package cern.accsoft.security.rba.demo;

import cern.accsoft.security.rba.RBAControlPanel;
import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.LoginDialog;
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

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * This is an example in which the reference implementation and RBAC facilities provided in this package are used
 * together to create a simple secure GUI component.
 */
public class RenewExample extends JFrame {

  /**
   * Main method: simply instantiates the Frame.
   * 
   * @param args arguments are completely ignored.
   */
  public static void main(String[] args) {
    new RenewExample();
  }

  /**
   * Enables the RBAC test setup.
   */
  static {
    // Set in a static block so the property is in place when the class initialises, before main
    // constructs any RBA object.
    System.setProperty("rbac.test.setup", "true");
  }

  /**
   * Standard login dialog, which comes as a part of the framework providing login callbacks.
   */
  private final LoginDialog logDia = new LoginDialog(this, "RBAC Renew Example");

  /**
   * RBA Subject provides means for trust storage: simply put, tokens after login will be put here.
   */
  private final RBASubject mySubject = new RBASubjectImpl();

  /**
   * LoginContext performing the JAAS/RBAC login process.
   */
  private final RBALoginContext ctx;

  /**
   * The control panel is built over the same subject as ctx, so both work on the tokens that login
   * stores there.
   */
  private final RBAControlPanel cpanel = new RBAControlPanel(this, mySubject);

  private final JButton buLogin = new JButton("Login");

  private final JButton buLogout = new JButton("Logout");

  private final JButton buControl = new JButton("Control Panel");

  private final JButton buRenew = new JButton("Renew Token");

  private final JTextArea info = new JTextArea();

  private RenewExample() {

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    setTitle("RBAC Renew Example");

    try {
      ctx = new RBALoginContext(mySubject, logDia.getCallbackHandler());
    } catch (LoginException ex) {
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

    buRenew.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        relogin();
      }
    });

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
    // ipadx 300 and ipady 100 enlarge the area's minimum size. Weight 1.0 in both directions lets
    // it absorb any resizing.
    getContentPane().add(info, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH, new Insets(6, 12, 12, 6), 300, 100));
    // Row 4 places the Renew button below the info area. The info area keeps all the vertical
    // weight.
    getContentPane().add(buRenew, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));

    pack();

    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
    setVisible(true);
  }

  /**
   * Perform login actions.
   */
  private void login() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    buLogin.setEnabled(false);
    buLogout.setEnabled(false);
    try {

      // One just have to perform login and that's it !
      ctx.login();
      // The info area is refreshed only after a successful login. On failure it keeps its previous
      // text.
      showToken();
    } catch (LoginException ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
    } finally {
      setCursor(Cursor.getDefaultCursor());
      buLogin.setEnabled(true);
      buLogout.setEnabled(true);
    }
  }

  /**
   * Make Logout/Token Cache Clean-Up
   */
  private void logout() {
    try {
      int res = JOptionPane.showConfirmDialog(this, "Remove any cached tokens, too?", "Cache Clean-Up",
                                              JOptionPane.YES_NO_OPTION);
      // Only YES removes cached tokens. NO, or closing the dialog, logs out without touching the
      // cache.
      ctx.logout(res == JOptionPane.YES_OPTION);
      showToken();
    } catch (LoginException ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Renews the token by clearing the current one and logging in again.
   */
  public void relogin() {
    // The token is cleared before login runs. If that login fails, the subject holds no app token,
    // but the info area still shows the old one because showToken is skipped on failure.
    mySubject.clearAppToken();
    login();
  }

  /**
   * Shows current user token in the info box.
   */
  private void showToken() {
    RBAToken t = mySubject.getAppToken();
    // A missing token is displayed as "null".
    info.setText(String.valueOf(t));
  }
}
