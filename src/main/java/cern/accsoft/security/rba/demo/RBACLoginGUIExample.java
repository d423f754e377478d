/*
 * Swing window for logging in, logging out and opening a control panel, with a read-only text area
 * that shows the current application token. The constructor builds a dialog-backed login context
 * with the LOCATION policy and a control panel bound to that context's subject, so both share one
 * subject. Each button handler calls login() or logout() or shows the panel, and login and logout
 * both refresh the text area through showToken. The static block sets rbac.test.setup before any
 * instance exists.
 */
package cern.accsoft.security.rba.demo;

import cern.accsoft.security.rba.RBAControlPanel;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.login.LoginDialog;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;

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
 * Example of the use of the RBA client.
 *
 */
public class RBACLoginGUIExample extends JFrame {

    private final LoginDialog logDia;
    private final RBALoginContext ctx;
    private final RBAControlPanel cpanel;

    private final JButton buLogin;
    private final JButton buLogout;
    private final JButton buControl;
    private final JTextArea info;


    private RBACLoginGUIExample() {

        this.logDia = new LoginDialog(this, "RBAC Example");
        this.buLogin = new JButton("Login");
        this.buLogout = new JButton("Logout");
        this.buControl = new JButton("Control Panel");
        this.info = new JTextArea();

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("RBAC Example");


        try {
            // A LoginException during setup is wrapped as a RuntimeException, so the window is
            // never shown when the client cannot be configured.
            ctx = new RBALoginContext(LoginPolicy.LOCATION, logDia.getCallbackHandler());
            cpanel = new RBAControlPanel(this, ctx.getRBASubject());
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

        info.setEditable(false);
        info.setOpaque(false);
        info.setLineWrap(true);


        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(buLogin, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(12, 12, 6, 12), 0, 0));
        getContentPane().add(buLogout, new GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 12, 6, 12), 0, 0));
        getContentPane().add(buControl, new GridBagConstraints(
                0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(6, 12, 6, 12), 0, 0));
        // Only the text area takes vertical weight and fills both ways, with 300 by 100 pixels of
        // internal padding, so it absorbs any resize.
        getContentPane().add(info, new GridBagConstraints(
                0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(6, 12, 12, 6), 300, 100));
        pack();

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
        setVisible(true);
    }


    public static void main(String[] args) {
        new RBACLoginGUIExample();
    }


    /**
     * This is how it is done: call login() explicitly on the RBALoginContext
     */
    private void login() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Both buttons stay disabled and the wait cursor shows while login runs. The finally block
        // restores them whether login succeeds or throws.
        buLogin.setEnabled(false);
        buLogout.setEnabled(false);
        try {
            ctx.login();
            showToken();
        } catch (LoginException ex) {
            // A failed login is shown with the exception class name as the dialog title and its
            // message as the text, and the token area keeps its previous content.
            JOptionPane.showMessageDialog(
                    this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
        } finally {
            setCursor(Cursor.getDefaultCursor());
            buLogin.setEnabled(true);
            buLogout.setEnabled(true);
        }
    }


    /**
     * This is how it is done: call logout() explicitly on the RBALoginContext
     */
    private void logout() {
        try {
            int res = JOptionPane.showConfirmDialog(
                    this, "Remove any cached tokens, too?", "Cache Clean-Up", JOptionPane.YES_NO_OPTION);
            // Answering Yes passes true and also removes cached tokens; No or closing the prompt
            // passes false.
            ctx.logout(res == JOptionPane.YES_OPTION);
            showToken();
        } catch (LoginException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
        }
    }


    private void showToken() {
        RBAToken t = ctx.getRBASubject().getAppToken();
        // String.valueOf shows "null" when the subject holds no token.
        info.setText(String.valueOf(t));
    }

    static {
        // Runs at class initialisation, before main creates the window and the login context, so
        // the property is already set when they are built.
        System.setProperty("rbac.test.setup", "true");
    }
}
