/*
 * Shows a modal Swing login form and exposes an inner callback handler that answers login
 * callbacks from it. The handler's name and password getters call popupDialog, which runs
 * initDialog. In state RESET it refills the fields and blocks while the dialog is shown until Ok
 * or Cancel records OK or CANCEL; in OK or CANCEL it just reports that outcome, so one prompt
 * serves both getters. The handler's reset returns the state to RESET and clears the password.
 * With fullOption the form adds a master-token cache checkbox and lifetime spinners that the
 * lifetime getters read.
 */
package cern.accsoft.security.rba.login;

import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LoginDialog extends JDialog implements ActionListener {

   private static final long serialVersionUID = -1177960427961830756L;

   private static final String TITLE = "RBA Login";

   private static final String ABOUT_SSO = "If you select the \"Cache the Master Token\" checkbox, the system\n" + 
                                           "will obtain a Master RBA token, which will be stored in a file at\n" + 
                                           "your home directory. It can be used by other applications for the\n" + 
                                           "RBA authentication without asking you the password over again.\n" + 
                                           "As all other RBA tokens, the Master token will be valid only for\n" +
                                           "a limited period of time. Yet, it can't be authomatically renewed.";
   
   /**
    * INITIAL holds only until the constructor's initDialog; RESET means the next prompt request
    * shows the dialog; OK and CANCEL record the last outcome and keep being reported until reset.
    */
   private enum DialogState {
      OK, INITIAL, RESET, CANCEL
   };
   
   /**
    * Starts VOID and becomes NICE in the first initDialog; only NICE lets the getters return the
    * field contents.
    */
   private enum DialogMode {
      VOID, NICE
   };

   private final JTextField userName = new JTextField();

   private final String appName;

   private final JPasswordField passwd = new JPasswordField();

   private final JButton buOk = new JButton("Ok");

   private final JButton buCancel = new JButton("Cancel");
   
   private final JButton buExpand = new JButton();

   private final JLabel userLabel = new JLabel("User Name:");
   
   /**
    * Returned by getCallbackHandler; its SSO flag is the one the checkbox reads on each prompt and
    * writes on each click.
    */
   private final AbstractCallbackHandler handler = new DialogCallbackHandler(); 
   
   private final JCheckBox sso = new JCheckBox();
   
   private final JLabel ssoMore = new JLabel("(more...)");
   
   private final JPanel tPanel = new JPanel(new GridBagLayout());

   private final JPanel mPanel = new JPanel(new GridBagLayout());
   
   /**
    * The m spinners feed the master-token lifetime and the t spinners the application-token
    * lifetime; their models cap input at 99 days, 23 hours and 59 minutes.
    */
   private final JSpinner mDay = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
   
   private final JSpinner tDay = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
   
   private final JSpinner mHrs = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));

   private final JSpinner tHrs = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));

   private final JSpinner mMin = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));

   private final JSpinner tMin = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));

   private final RolePicker rolePicker;

   private DialogMode mode = DialogMode.VOID;
   
   private DialogState state = DialogState.INITIAL;
   
   /**
    * Last non-null choice from the role picker, reused as the next preselection; Ok clears it.
    */
   private Role[] savedRoles = null;
   
   /**
    * Set only by the two buttons; closing the window another way leaves it unchanged, while state
    * stays at the CANCEL preset by initDialog.
    */
   private boolean cancelled = false;
   
   /**
    * When false, the checkbox, timing panels and expand button are not laid out, and the lifetimes
    * come straight from the constructor values.
    */
   private final boolean fullOption; 
   
   /**
    * Minutes; a negative value means the default, both when filling the spinners and when
    * fullOption is false.
    */
   private final int initTokenLifetime; 
   
   private final int initSSOLifetime;   

   public LoginDialog(Dialog owner, String appName) {
      this(owner, appName, true);
   }

   public LoginDialog(Frame owner, String appName) {
      this(owner, appName, true);
   }

   public LoginDialog(Dialog owner, String appName, boolean fullOption) {
      this(owner, appName, fullOption, Constants.DEFAULT_TOKEN_LIFETIME, Constants.DEFAULT_SSO_LIFETIME);
   }

   public LoginDialog(Frame owner, String appName, boolean fullOption) {
      this(owner, appName, fullOption, Constants.DEFAULT_TOKEN_LIFETIME, Constants.DEFAULT_SSO_LIFETIME);
   }

   public LoginDialog(Dialog owner, String appName, boolean fullOption, 
         int tokenLifetime, int ssoLifetime) {
      // The role picker shares this dialog's owner. initComponents must run before initDialog,
      // which fills the components it builds.
      super(owner, TITLE + " - " + appName, true);
      this.appName = appName;
      this.rolePicker = new RolePicker(owner);
      this.fullOption = fullOption;
      this.initTokenLifetime = tokenLifetime;
      this.initSSOLifetime = ssoLifetime;
      initComponents();
      initDialog();
   }

   public LoginDialog(Frame owner, String appName, boolean fullOption, 
         int tokenLifetime, int ssoLifetime) {
      super(owner, TITLE + " - " + appName, true);
      this.appName = appName;
      this.rolePicker = new RolePicker(owner);
      this.fullOption = fullOption;
      this.initTokenLifetime = tokenLifetime;
      this.initSSOLifetime = ssoLifetime;
      initComponents();
      initDialog();
   }
   
   public AbstractCallbackHandler getCallbackHandler() {
      return handler;
   }

   @Override
   public void setVisible(boolean v) {
      // Centres only on the hidden-to-visible transition: a 400-pixel-wide dialog on a 1920-pixel
      // screen goes to x = 760.
      if (!isVisible() && v) {
         Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
         setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
      }
      
      super.setVisible(v);
   }

   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();

      if (src == buOk) {
         // Clearing savedRoles makes the next role prompt start again from the callback's own
         // selection.
         savedRoles = null;
         state = DialogState.OK;
         cancelled = false;
         // Hiding the modal dialog returns control to the setVisible(true) call in initDialog,
         // which then sees the state just set.
         setVisible(false);
      } else if (src == buCancel) {
         // CANCEL keeps popupDialog returning false, so both getters yield null until reset sets
         // RESET.
         state = DialogState.CANCEL;
         cancelled = true;
         setVisible(false);
      } else if (src == buExpand) {
         setTimingVisible(!tPanel.isVisible());
      } else if (src == sso) {
         // The checkbox writes straight into the handler, so the next application callback carries
         // the choice.
         handler.setUseSSO(sso.isSelected());
      }
   }

   private void initComponents() {
      setResizable(false);
      // Enter triggers Ok, but only while checkData keeps it enabled.
      getRootPane().setDefaultButton(buOk);
      buOk.addActionListener(this);
      buCancel.addActionListener(this);
      buExpand.addActionListener(this);
      sso.addActionListener(this);
      
      JPanel actions = new JPanel(new GridBagLayout());
      actions.add(buOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 3), 0, 0));
      actions.add(buCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 3, 0, 0), 0, 0));
      
      // Timing rows are built only with fullOption; otherwise both panels stay empty and are never
      // added to the dialog.
      if (fullOption) {
         mPanel.add(new JLabel("Master Token Shall Be Valid For:"),
               new GridBagConstraints(0, 0, 6, 1, 0.0, 0.0,
                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                     new Insets(0, 0, 3, 0), 0, 0));
         mPanel.add(mDay, new GridBagConstraints(0, 1, 1, 1, 0.3, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                     3, 12, 0, 3), 0, 0));
         mPanel.add(new JLabel("days"), new GridBagConstraints(1, 1, 1, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                     3, 3, 0, 6), 0, 0));
         mPanel.add(mHrs, new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                     3, 6, 0, 3), 0, 0));
         mPanel.add(new JLabel("hours"), new GridBagConstraints(3, 1, 1, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                     3, 3, 0, 6), 0, 0));
         mPanel.add(mMin, new GridBagConstraints(4, 1, 1, 1, 0.3, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                     3, 6, 0, 3), 0, 0));
         mPanel.add(new JLabel("minutes"), new GridBagConstraints(5, 1, 1, 1,
               0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(3, 3, 0, 0), 0, 0));

         tPanel.add(new JLabel("Application Token Shall Be Valid For:"),
               new GridBagConstraints(0, 0, 6, 1, 0.0, 0.0,
                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                     new Insets(0, 0, 3, 0), 0, 0));
         tPanel.add(tDay, new GridBagConstraints(0, 1, 1, 1, 0.3, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                     3, 12, 0, 3), 0, 0));
         tPanel.add(new JLabel("days"), new GridBagConstraints(1, 1, 1, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                     3, 3, 0, 6), 0, 0));
         tPanel.add(tHrs, new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                     3, 6, 0, 3), 0, 0));
         tPanel.add(new JLabel("hours"), new GridBagConstraints(3, 1, 1, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                     3, 3, 0, 6), 0, 0));
         tPanel.add(tMin, new GridBagConstraints(4, 1, 1, 1, 0.3, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                     3, 6, 0, 3), 0, 0));
         tPanel.add(new JLabel("minutes"), new GridBagConstraints(5, 1, 1, 1,
               0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(3, 3, 0, 0), 0, 0));
      }

      // Content grid rows: 2 user, 3 password, 4 cache checkbox, 5 and 6 master and application
      // timing, 7 expand button with Ok and Cancel, 8 a 200-pixel strut that keeps the field
      // column from shrinking.
      getContentPane().setLayout(new GridBagLayout());
      
      getContentPane().add(userLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,
                  12, 6, 6), 0, 0));
      getContentPane().add(userName, new GridBagConstraints(1, 2, 1, 1, 1.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 6, 3), 0, 0));
      getContentPane().add(new JLabel("Password:"),
            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(6, 12, 6, 6), 0, 0));
      getContentPane().add(passwd, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6,
                  6, 6, 3), 0, 0));

      if (fullOption) {
         getContentPane().add(new JLabel("Cache The Master Token:"),
               new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                     new Insets(6, 12, 6, 6), 0, 0));
         getContentPane().add(sso, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6,
                     6, 3), 0, 0));
         getContentPane().add(ssoMore, new GridBagConstraints(2, 4, 1, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
                     3, 0, 12), 0, 0));
         getContentPane().add(mPanel, new GridBagConstraints(0, 5, 3, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,
                     60, 6, 12), 0, 0));
         getContentPane().add(tPanel, new GridBagConstraints(0, 6, 3, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,
                     60, 6, 12), 0, 0));
         getContentPane().add(buExpand, new GridBagConstraints(0, 7, 1, 1, 0.0,
               0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                     12, 12, 12, 12), 0, 0));
      }
      getContentPane().add(actions, new GridBagConstraints(1, 7, 2, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 12,
                  12, 12), 0, 0));
      getContentPane().add(Box.createHorizontalStrut(200), new GridBagConstraints(1,
            8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      // The user name is prefilled from the configuration, so focus goes to the password each time
      // the dialog is shown.
      addComponentListener(new ComponentAdapter() {
         @Override
         public void componentShown(ComponentEvent e) {
            passwd.requestFocus();
         }
      });
      // Any edit in either field re-runs checkData, keeping Ok's enabled state in step with the
      // input.
      DocumentListener dl = new DocumentListener() {

         @Override
         public void changedUpdate(DocumentEvent e) {
            checkData();
         }

         @Override
         public void insertUpdate(DocumentEvent e) {
            checkData();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            checkData();
         }
      };
      userName.getDocument().addDocumentListener(dl);
      passwd.getDocument().addDocumentListener(dl);
      // The label behaves like a link: clicking shows the cache explanation, and hovering turns it
      // blue.
      ssoMore.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            JOptionPane.showMessageDialog(LoginDialog.this, ABOUT_SSO, 
                  "RBA Single Sign-On Info", JOptionPane.INFORMATION_MESSAGE);
         }
         @Override
         public void mouseEntered(MouseEvent e) {
            ssoMore.setForeground(Color.BLUE);
         }
         @Override
         public void mouseExited(MouseEvent e) {
            ssoMore.setForeground(Color.BLACK);
         }
      });
      // Keeps the master-lifetime spinners enabled only while caching is selected.
      sso.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent e) {
            setMasterTimingEnabled(sso.isSelected());
         }
      });
   }

   /**
    * Does work only in INITIAL or RESET; in OK or CANCEL it changes nothing, so popupDialog
    * repeats the last outcome.
    */
   private void initDialog() {
      if (state == DialogState.RESET || state == DialogState.INITIAL) {
         mode = DialogMode.NICE;
         // The user name and checkbox are refreshed from the configuration and the handler on
         // every prompt, discarding edits from the previous one; the password stays until reset
         // clears it.
         userName.setText(Configuration.getInstance().getUsername());
         sso.setSelected(handler.getUseSSO());
         // The constructor's lifetimes, a negative one falling back as in getTokenLifetime and
         // getSSOLifetime: 480 minutes splits into 0 days, 8 hours, 0 minutes.
         int t = (this.initTokenLifetime >= 0) ? this.initTokenLifetime : Constants.DEFAULT_TOKEN_LIFETIME;
         tMin.setValue(t % 60);
         t /= 60;
         tHrs.setValue(t % 24);
         t /= 24;
         tDay.setValue(t);
         t = (this.initSSOLifetime >= 0) ? this.initSSOLifetime : Constants.DEFAULT_SSO_LIFETIME;
         mMin.setValue(t % 60);
         t /= 60;
         mHrs.setValue(t % 24);
         t /= 24;
         mDay.setValue(t);
         // After filling the fields, Ok and the master spinners are re-evaluated, and the timing
         // panels start collapsed.
         checkData();
         setMasterTimingEnabled(sso.isSelected());
         setTimingVisible(false);
         // From the constructor the dialog only moves to RESET without showing. From RESET it
         // presets CANCEL, so closing without a button counts as cancel, then blocks in the modal
         // setVisible until a button sets the outcome.
         if (this.state == DialogState.INITIAL) {
            this.state = DialogState.RESET;
         } else {
            this.state = DialogState.CANCEL;
            setVisible(true);
         }
      }
   }

   private void setMasterTimingEnabled(boolean val) {
      // Toggles every child of the master panel, labels included.
      int n = mPanel.getComponentCount();
      for (int i = 0; i < n; i++) {
        Component c = mPanel.getComponent(i);
        c.setEnabled(val);
      }
   }

   private void setTimingVisible(boolean val) {
      mPanel.setVisible(val);
      tPanel.setVisible(val);
      buExpand.setText(val ? "Hide Timing" : "Show Timing");
      // pack resizes the dialog to fit the shown or hidden panels.
      pack();
   }
   
   private void checkData() {
      // Ok needs a non-empty password, and a non-empty user name unless that field is disabled.
      boolean f = passwd.getPassword().length > 0 &&
         (!userName.isEnabled() || userName.getText().length() > 0);
      buOk.setEnabled(f);
   }

   /**
    * Synchronized, so while one prompt is open a second thread calling in waits for the lock
    * instead of running initDialog at the same time.
    */
   private synchronized boolean popupDialog() {
      initDialog();
      return this.state == DialogState.OK;
   }

   private int getTokenLifetime() {
      // Without fullOption there are no spinners on screen, so the constructor value is used, a
      // negative one falling back to the default.
      if (!this.fullOption) {
         return (this.initTokenLifetime >= 0) ? this.initTokenLifetime : Constants.DEFAULT_TOKEN_LIFETIME;
      }
      
      try {
         // commitEdit pushes text typed but not yet committed into the spinner value; on a parse
         // error the last valid value stays.
         tDay.commitEdit();
         tHrs.commitEdit();
         tMin.commitEdit();
      } catch (ParseException ex) {
         // ignore
      }
      // Total minutes, at least 2: 1 day 2 hours 30 minutes gives 1440 + 120 + 30 = 1590, and all
      // zeros gives 2.
      return Math.max(2, ((Integer) tDay.getValue()).intValue() * 24 * 60
            + ((Integer) tHrs.getValue()).intValue() * 60
            + ((Integer) tMin.getValue()).intValue());
   }
   
   private int getSSOLifetime() {
      if (!this.fullOption) {
         return (this.initSSOLifetime >= 0) ? this.initSSOLifetime : Constants.DEFAULT_SSO_LIFETIME;
      }
      
      try {
         mDay.commitEdit();
         mHrs.commitEdit();
         mMin.commitEdit();
      } catch (ParseException ex) {
         // ignore
      }
      // Same sum for the master token; the largest setting, 99 days 23 hours 59 minutes, gives
      // 143999.
      return Math.max(2, ((Integer) mDay.getValue()).intValue() * 24 * 60
            + ((Integer) mHrs.getValue()).intValue() * 60
            + ((Integer) mMin.getValue()).intValue());
   }
   
   /**
    * Answers callbacks from the enclosing dialog's fields and state, reading them at the moment
    * each getter is called.
    */
   class DialogCallbackHandler extends AbstractCallbackHandler {
      
      @Override
      protected String getApplicationName() {
         return appName;
      }

      @Override
      protected String getUserName() {
         // The first of the two getters called after a reset shows the dialog; the other finds
         // state OK or CANCEL and reuses that result without showing it again.
         if (popupDialog()) {
            return mode == DialogMode.NICE ? userName.getText() : null;
         } else {
            return null;
         }
      }

      @Override
      protected char[] getUserPassword() {
         if (popupDialog()) {
            return mode == DialogMode.NICE ? passwd.getPassword() : null;
         } else {
            return null;
         }
      }

      @Override
      protected int getTokenLifetime() {
         return LoginDialog.this.getTokenLifetime();
      }
      
      @Override
      protected int getSSOLifetime() {
         return LoginDialog.this.getSSOLifetime();
      }
      
      @Override
      protected Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart) {
         // Preselection order: the last picked roles, then the callback's own selection, then
         // every non-critical available role.
         Role[] roles = savedRoles;
         if (roles == null) {
            roles = selectedRoles;
         }
         if (roles == null) {
            // initially unselect the critical (MCS) roles
            roles = getNonMCSRoles(availableRoles);
         }
         // A null result is returned as is and leaves savedRoles unchanged; a non-null one is
         // stored as a copy of the array, so later changes to the returned array do not alter it.
         Role[] pickedRoles = rolePicker.showDialog(sessionStart, availableRoles, roles);
         if (pickedRoles != null) {
            savedRoles = pickedRoles.clone();
         }
         return pickedRoles;
      }

      @Override
      protected void reset() {
         // RESET makes the next name or password request show the dialog again; the emptied
         // password field keeps Ok disabled until a new one is typed.
         state = DialogState.RESET;
         passwd.setText("");
      }
      
      private Role[] getNonMCSRoles(Role[] availableRoles) {
         // Null entries and critical roles are dropped and the rest keep their order: available
         // [A, critical B, null, C] gives [A, C].
         List<Role> result = new ArrayList<Role>();
         for (Role role : availableRoles) {
            if (role != null && !role.isCritical()) {
               result.add(role);
            }
         }
         return result.toArray(new Role[result.size()]);
      }
   }

}
