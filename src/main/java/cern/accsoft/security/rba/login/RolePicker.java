/*
 * Modal Swing dialog that lets the user tick roles from a list of check boxes and returns the
 * choice. showDialog rebuilds the boxes from the given roles, disables roles whose lifetime has
 * passed since the session start, and sets a token-age label. It then blocks while the dialog is
 * visible; the five buttons, all handled by actionPerformed, edit the boxes or close the dialog.
 * Critical-role boxes keep at most one critical role checked by unchecking the others. One
 * instance can be reused, since each call clears the old boxes and stores the new starting
 * selection for Revert.
 */
package cern.accsoft.security.rba.login;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.spi.RoleImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class RolePicker extends JDialog implements ActionListener {

    private static final long serialVersionUID = 6595211849509269545L;

    private static final String TITLE = "RBAC Role Picker";
    /**
     * Foreground for the labels of critical roles.
     */
    private static final Color CRITICAL_ROLE_COLOR = new Color(0x00c00000);

    private final JButton buOk = new JButton("Done");
    private final JButton buCancel = new JButton("Cancel");
    private final JButton buAll = new JButton("All");
    private final JButton buReset = new JButton("Clear");
    private final JButton buRevert = new JButton("Revert");
    private final JPanel rolePanel = new JPanel();
    private final JLabel timeMemo = new JLabel();

    /**
     * Copy of the selectedRoles given to the latest showDialog call; Revert compares box labels
     * against it.
     */
    private Role[] originalSelection;
    /**
     * Set by Done and cleared by Cancel and before showing, so closing the window any other way
     * counts as a cancel.
     */
    private boolean stateOk = false;

    /**
     * Constructor.
     * @param owner The owner dialog
     */
    public RolePicker(Dialog owner) {
        // The final true makes the dialog modal, which is what lets showDialog block until it is
        // hidden.
        super(owner, TITLE, true);
        initComponents();
    }

    /**
     * Constructor.
     * @param owner The owner frame
     */
    public RolePicker(Frame owner) {
        super(owner, TITLE, true);
        initComponents();
    }

    /**
     * 
     * @param sessionStart
     *            the date and time when login session has been created
     * @param allRoles
     *            all possible roles
     * @param selectedRoles
     *            roles that must be selected
     * @return the list of selected roles
     */
    public Role[] showDialog(Date sessionStart, Role[] allRoles, Role[] selectedRoles) {
        // Find center location
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers on the size set by pack() in initComponents, e.g. a 1920x1080 screen and a
        // 300x350 dialog give (810, 365).
        Point p = new Point((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
        return showDialog(sessionStart, p, allRoles, selectedRoles);
    }

    /**
     * 
     * @param sessionStart
     *            the date and time when login session has been created
     * @param location
     *            location on the screen where dialog will be shown 
     * @param allRoles
     *            all possible roles
     * @param selectedRoles
     *            roles that must be selected
     * @return the list of selected roles
     */
    public Role[] showDialog(Date sessionStart, Point location, Role[] allRoles, Role[] selectedRoles) {
        // Nothing to pick: returns null without showing anything, the same value as a cancel.
        if ((allRoles == null) || (allRoles.length == 0)) {
            return null;
        }

        Assert.notNull(sessionStart);

        // selectedRoles must not be null. It is copied, so later changes to the caller's array do
        // not affect Revert.
        originalSelection = Arrays.copyOf(selectedRoles, selectedRoles.length);

        // Clean up previous roles (if any)
        for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
            // Removing every child lets one dialog be reused across calls, as the demo in main
            // does.
            rolePanel.remove(rolePanel.getComponent(i));
        }

        // List.contains uses Role.equals, so a role starts checked only if it equals an entry of
        // selectedRoles.
        List<Role> selectedRolesList = Arrays.asList(selectedRoles);
        // Add check boxes representing all possible roles
        for (Role role : allRoles) {
            // Each box applies its initial selection while it is being built, before it joins the
            // panel. RoleCheckBox.init can override that selection for expired or critical roles.
            rolePanel.add(new RoleCheckBox(sessionStart, role, selectedRolesList.contains(role)));
        }

        // Prepare time memo
        long deltaSecs = (System.currentTimeMillis() - sessionStart.getTime()) / 1000L;
        // Example: a session started 3725 seconds ago gives 62 minutes and 1 hour, shown as "Token
        // created 1 hour(s) 2 minutes ago".
        long deltaMins = deltaSecs / 60L;
        long deltaHours = deltaMins / 60L;

        // Under one minute the label stays empty.
        timeMemo.setText("");
        if (deltaHours != 0L || deltaMins != 0L) {
            StringBuilder builder = new StringBuilder("Token created ");
            if (deltaHours > 0L) {
                builder.append(deltaHours).append(" hour(s) ");
            }
            // The hours part is left out when it is zero, e.g. 45 minutes gives "Token created 45
            // minutes ago".
            builder.append(deltaMins % 60L).append(" minutes ago");
            timeMemo.setText(builder.toString());
        }

        stateOk = false;
        setLocation(location);
        // Blocks here, because the dialog is modal, until Done or Cancel hides it or the window is
        // closed.
        setVisible(true);

        if (stateOk) {
            // Return (OK) a list of selected roles
            Set<Role> resultRoles = new LinkedHashSet<Role>();
            // Boxes are read last to first and the set keeps that order, so checking all of [a, b,
            // c] returns [c, b, a]. Expired boxes are disabled and never checked, so they never
            // appear.
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                if (comp instanceof RoleCheckBox) {
                    if (((RoleCheckBox) comp).isSelected()) {
                        resultRoles.add(((RoleCheckBox) comp).getRole());
                    }
                }
            }
            return resultRoles.toArray(new Role[resultRoles.size()]);
        }

        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by identity, since all five share this listener.
        Object src = e.getSource();
        if (src == buOk) {
            stateOk = true;
            setVisible(false);
        } else if (src == buCancel) {
            stateOk = false;
            setVisible(false);
        } else if (src == buReset) {
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                if (comp instanceof RoleCheckBox) {
                    ((RoleCheckBox) comp).setSelected(false);
                }
            }
        } else if (src == buAll) {
            // Expired, disabled roles are skipped. Each critical box unchecks the other critical
            // boxes when it is checked, and the loop runs last to first, so the first critical
            // role in panel order is the one left checked.
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                if (comp instanceof RoleCheckBox) {
                    if (((RoleCheckBox) comp).isEnabled()) {
                        ((RoleCheckBox) comp).setSelected(true);
                    }
                }
            }
        } else if (src == buRevert) {
            // Disabled boxes keep their state. Restoring a critical role unchecks other critical
            // roles, so if the original selection had several, only the first in panel order stays
            // checked.
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                if (comp instanceof RoleCheckBox) {
                    // Revert matches by label through inOriginal, not by the Role object.
                    if (((RoleCheckBox) comp).isEnabled()) {
                        ((RoleCheckBox) comp).setSelected(inOriginal(((RoleCheckBox) comp).getText()));
                    }
                }
            }
        } 
    }

    /**
     * Called once from each constructor. It wires every button to actionPerformed and lays out the
     * heading, the scrolling role list, the age label and the button panel in one column. It then
     * packs, so showDialog can center on the packed size.
     */
    private void initComponents() {
        setResizable(true);
        // Pressing Enter triggers Done.
        getRootPane().setDefaultButton(buOk);
        
        buOk.addActionListener(this);
        buCancel.addActionListener(this);
        buAll.addActionListener(this);
        buReset.addActionListener(this);
        buRevert.addActionListener(this);

        rolePanel.setBackground(Color.WHITE);
        rolePanel.setLayout(new BoxLayout(rolePanel, BoxLayout.Y_AXIS));

        // Scrolls vertically only; long role names get no horizontal bar.
        JScrollPane scroll = new JScrollPane(rolePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize(new Dimension(250, 250));

        // Done is not in this list, so it keeps the default margin; it sits alone as the
        // full-width button in the second row.
        JButton[] list = new JButton[] {buReset, buRevert, buCancel, buAll};
        for (JButton but : list) {
            but.setMargin(new Insets(2, 2, 2, 2));
        }

        // Create the panel with actions
        int gap = 3;
        JPanel actions = new JPanel(new GridBagLayout());
        actions.add(buReset, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(gap, gap, gap, gap), 0, 0));
        actions.add(buRevert, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(gap, gap, gap, gap), 0, 0));
        actions.add(buAll, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(gap, gap, gap, gap), 0, 0));
        actions.add(buCancel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(gap, gap, gap, gap), 0, 0));
        actions.add(buOk, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(6, 6, 6, 6), 0, 0));

        // Create content panel
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(new JLabel("Select Roles You Want To Use:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 6, 6), 0, 0));
        getContentPane().add(scroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(6, 12, 6, 12), 0, 0));
        timeMemo.setAlignmentX(Component.CENTER_ALIGNMENT);
        getContentPane().add(timeMemo, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        getContentPane().add(actions, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        pack();
    }

    /**
     * True if the text is the name of an original role.
     */
    private boolean inOriginal(String text) {
        // Compares the label with role names, not Role objects, so two roles with the same name
        // are treated alike.
        for (Role r : originalSelection) {
            if (text.equals(r.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check box bound to one role. For a critical role it listens to its own model to keep at most
     * one critical role checked.
     */
    private class RoleCheckBox extends JCheckBox implements ItemListener {

        private static final long serialVersionUID = 2158983086298006219L;

        private final Role role;
        private final Date sessionStart;

        /**
         * 
         * @param sessionStart
         * @param role
         *            role encapsulated by this component
         * @param selected
         *            indicates whether component has to be selected
         */
        RoleCheckBox(Date sessionStart, Role role, boolean selected) {
            super(role.getName());

            this.role = role;
            this.sessionStart = sessionStart;

            init(selected);
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Acts only when this box becomes checked, unchecking every other checked critical
            // box. Those unchecks trigger nothing further, because the handler ignores
            // deselection.
            if (isSelected()) {
                for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                    Component comp = rolePanel.getComponent(i);
                    if (comp instanceof RoleCheckBox) {
                        if (comp != this) {
                            if (((RoleCheckBox) comp).getRole().isCritical()) {
                                if (((RoleCheckBox) comp).isSelected()) {
                                    ((RoleCheckBox) comp).setSelected(false);
                                }
                            }
                        }
                    }
                }
            }
        }

        private void init(boolean selected) {
            setOpaque(false);
            setText(role.getName());
            // Only critical boxes get the listener, so checking a non-critical role never changes
            // other boxes.
            if (role.isCritical()) {
                setForeground(CRITICAL_ROLE_COLOR);
                // Added before setSelected below, so an initially checked critical role already
                // unchecks critical boxes added earlier. Among several initially checked critical
                // roles, the last in allRoles order wins.
                this.getModel().addItemListener(this);
            }
            
            if (role.isLifetimeDefined()) {
                // Whole minutes since session start. Example: a lifetime of 2 and a session 3
                // minutes old give 2 <= 3, so the box is disabled and unchecked even if the caller
                // listed it as selected.
                long deltaMinutes = (System.currentTimeMillis() - sessionStart.getTime()) / 1000L / 60L;
                if (role.getLifetime() <= deltaMinutes) {
                    setEnabled(false);
                    selected = false;
                }
            }
            
            setSelected(selected);
        }

        private Role getRole() {
            return role;
        }

    }

    /**
     * main method.
     * @param args command line args 
     */
    public static void main(String[] args) {

        try {

            final Date tokenCreation = new Date();

            final JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            
            final JButton showIt = new JButton("Show Role Picker");

            showIt.addActionListener(new ActionListener() {
                // The picker and roles are built once and reused. Each result is fed back as the
                // next starting selection; after a cancel the result is null, so the next click
                // starts again from the initial selection.
                private RolePicker rp = new RolePicker(frame);
                private Role role1 = new RoleImpl("role1", 120);
                private Role role2 = new RoleImpl("role2", 20);
                private Role role3 = new RoleImpl("role3", 2);
                private Role role4 = new RoleImpl("role4", 120);
                private Role role5 = new RoleImpl("role5", 5);
                private Role role6 = new RoleImpl("role6", 120);
                private Role mcsRole1 = new RoleImpl("MCS-role1", 10);
                private Role mcsRole2 = new RoleImpl("MCS-role2", 10);
                private Role[] res = null;
                private Role[] allRoles = new Role[] {role1, role2, role3, role4, role5, role6, mcsRole1, mcsRole2};

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (res == null) {
                        res = rp.showDialog(tokenCreation, allRoles, new Role[] {role1, role3, role4, mcsRole1});
                    } else {
                        res = rp.showDialog(tokenCreation, allRoles, res);
                    }
                    System.out.println("==" + Arrays.toString(res) + " at " + new Date());
                }
            });

            frame.getContentPane().add(showIt);
            frame.pack();
            frame.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
