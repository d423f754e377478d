package cern.accsoft.security.rba.demo;

import cern.accsoft.security.rba.MCS;
import cern.accsoft.security.rba.login.LoginDialog;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;

import java.security.PublicKey;

import javax.security.auth.login.LoginException;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example of how to obtain an MCS public key
 */
public class MCSExample2 {

  /**
   * Example of how to obtain the public key
   */
  public static void main(String[] args) throws Exception {
    try {

      // show login dialog
      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setTitle("MCS");
      final RBALoginContext ctx = new RBALoginContext(
          LoginPolicy.EXPLICIT, new LoginDialog(frame, "mcs").getCallbackHandler());
      frame.pack();
      frame.setVisible(true);
      // invokeLater does not wait, so main goes on to fetch the key while login is still pending.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try {
            ctx.login();
          } catch (LoginException e) {
            e.printStackTrace();
          }
        }
      });


      // obtain MCS public key
      MCS mcs = new MCS();


      // - obtain MCS public key for a device and signal
      PublicKey key = mcs.getMCSPublicKey("BPTLOG", "BPGCNGS", "InterlockSetting");

      // Login and the key request run independently; this prints the key even if the login later
      // fails.
      System.out.println(key);

    } catch (Exception ex) {
      // Failures are printed, so main ends normally.
      ex.printStackTrace();
    }

  }

}
