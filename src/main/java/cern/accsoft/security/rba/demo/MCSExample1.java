/*
 * Swing window with two buttons that exercises login, authorization and signing. The constructor
 * builds a dialog-backed login context with the DEFAULT policy and an MCS client, wrapping any
 * setup failure in a RuntimeException. Pressing Start runs doTest on the event thread, and Logout
 * ends the session and prints the token left in the subject. doTest logs in, prints an
 * authorization check and requires exactly one role. It then signs 1024 random bytes, fetches the
 * public key for that role and verifies the signature with it.
 */
package cern.accsoft.security.rba.demo;

import cern.accsoft.security.rba.MCS;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.login.LoginDialog;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JFrame;

public class MCSExample1 extends JFrame {

  private final LoginDialog logDia;
  private final RBALoginContext ctx;
  private final MCS mcs;


  private MCSExample1() {

    this.logDia = new LoginDialog(this, "MCSExample1");

    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setTitle("MCSExample1");


    try {
      ctx = new RBALoginContext(LoginPolicy.DEFAULT, logDia.getCallbackHandler());
    } catch (LoginException ex) {
      throw new RuntimeException("RBA client is misconfigured", ex);
    }

    try {
      mcs = new MCS();
    } catch (Exception ex) {
      throw new RuntimeException("MCS is misconfigured", ex);
    }

    JButton buStart = new JButton("Start The Test");
    buStart.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doTest();
      }
    });

    JButton buLogout = new JButton("Logout");
    buLogout.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // Passing true also asks for cached tokens to be removed along with the session.
          ctx.logout(true);
          RBAToken token = ctx.getRBASubject().getAppToken();
          System.out.println("loged out, token = " + token);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });

    getContentPane().setLayout(new GridBagLayout());
    getContentPane().add(buStart, new GridBagConstraints(
        0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(19, 19, 19, 19), 0, 0));
    getContentPane().add(buLogout, new GridBagConstraints(
        0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(19, 19, 19, 19), 0, 0));
    pack();

    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the window: for a 1920-pixel-wide screen and a 400-pixel-wide frame, the left edge
    // is (1920 - 400) / 2 = 760.
    setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
    setVisible(true);
  }


  public static void main(String[] args) {
    new MCSExample1();
  }


  private void doTest() {
    try {
      System.out.println("+ MCS initialized");


      ctx.login();
      System.out.println("+ User is authenticated");


      RBAToken token = ctx.getRBASubject().getAppToken();


      // /////////////////////////////////////////
      // TEST AUTHORIZATION
      boolean ok = mcs.isAuthorized(token, "MCS_Test2", "MCS_Test2_B", "PropAllButBools");
      System.out.println("Is authorized =" + ok);
      // /////////////////////////////////////////




      Role[] roles = token.getUser().getRoles();
      System.out.println("+ Number of roles: " + roles.length);
      // More or fewer than one role aborts the test through the catch below, which prints the
      // exception.
      if (roles.length != 1)
        throw new Exception("For this example, please only have one role. You currently have " + roles.length + ".");
      Role role = token.getUser().getRoles()[0];
      System.out.println("+ User's first role is " + role);


      // 1024 bytes from SecureRandom give fresh data to sign on each run.
      byte[] sausage = new byte[1024];
      Random r = new SecureRandom();
      r.nextBytes(sausage);
      System.out.println("+ Random sausage created, " + sausage.length + " bytes");


      byte[] sig = mcs.sign(token, sausage);
      System.out.println("+ Sausage signed, " + sig.length + " bytes");


      // The key is looked up by the name of the single role checked above, so verification uses
      // that role's key.
      PublicKey pub = mcs.getMCSPublicKey(role.getName());
      System.out.println("+ Public MCS key obtained");


      boolean v = mcs.verify(sausage, sig, pub);
      System.out.println("+ The signature is" + (v ? "" : " NOT") + " verified");

      System.out.println("END OF TEST\n\n\n");

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
