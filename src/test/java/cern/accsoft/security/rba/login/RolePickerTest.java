/*
 * Runs RolePicker.showDialog on another thread with five roles, a session start 25 minutes back
 * and a preselection. Once the dialog shows, the test clicks check boxes and buttons and records
 * which boxes are ticked. Done returns the ticked roles, and Cancel returns null and hides the
 * dialog.
 */
package cern.accsoft.security.rba.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.TestSupport;
import cern.accsoft.security.rba.spi.RoleImpl;

import java.awt.Frame;
import java.util.Date;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.Test;

public class RolePickerTest {

    /**
     * With the session started 25 minutes back, a lifetime of 120 is still running while the 20 of
     * EXPIRED has run out.
     */
    private static final Role ROLE1 = new RoleImpl("role1", 120);
    private static final Role ROLE10 = new RoleImpl("role10", 120);
    private static final Role EXPIRED = new RoleImpl("role2", 20);
    /**
     * The two MCS roles are the critical ones, and only one of them may stay ticked.
     */
    private static final Role MCS_A = new RoleImpl("MCS-a");
    private static final Role MCS_B = new RoleImpl("MCS-b");
    /**
     * The boxes appear in the order of ALL, as the ticked strings show.
     */
    private static final Role[] ALL = { ROLE1, ROLE10, EXPIRED, MCS_A, MCS_B };

    private final RolePicker picker = new RolePicker((Frame) null);

    private Future<Role[]> show(final Role... selected) {
        // the session started 25 minutes ago: the 20-minute role has expired
        final Date start = new Date(System.currentTimeMillis() - 25 * 60000L);
        // Runs through TestSupport.later so the test thread can click while showDialog waits.
        return TestSupport.later(() -> picker.showDialog(start, ALL, selected));
    }

    private JCheckBox box(String name) {
        return TestSupport.find(picker, JCheckBox.class, name).get(0);
    }

    private void click(String button) {
        TestSupport.find(picker, JButton.class, button).get(0).doClick();
    }

    /** The names of the ticked boxes, in display order. */
    private String ticked() {
        StringBuilder names = new StringBuilder();
        for (JCheckBox box : TestSupport.find(picker, JCheckBox.class, null)) {
            // Each ticked box adds its label and a space; trim drops the last space, which gives
            // "" when nothing is ticked.
            names.append(box.isSelected() ? box.getText() + " " : "");
        }
        return names.toString().trim();
    }

    @Test
    public void preselectsTicksOneCriticalRoleAndReturnsTheTickedOnes() throws Exception {
        Future<Role[]> result = show(ROLE1, EXPIRED, MCS_A, MCS_B);
        final String[] seen = new String[5];
        TestSupport.whenShown(picker, () -> {
            // the expired role is disabled and unticked; of the two critical roles the last stays ticked
            seen[0] = ticked();
            seen[1] = String.valueOf(box("role2").isEnabled());
            // Ticking MCS-a unticks MCS-b, so still only one critical role is ticked.
            box("MCS-a").doClick();
            seen[2] = ticked();
            // All ticks role1, role10 and one critical role, MCS-a, but not the disabled expired
            // role.
            click("All");
            seen[3] = ticked();
            click("Clear");
            seen[4] = ticked();
            click("Revert");
            // Done hands the ticked roles back through the future; the expected array puts MCS_A
            // before ROLE1, which is not the display order.
            click("Done");
        });
        assertEquals("role1 MCS-b", seen[0]);
        assertEquals("false", seen[1]);
        assertEquals("role1 MCS-a", seen[2]);
        assertEquals("role1 role10 MCS-a", seen[3]);
        assertEquals("", seen[4]);
        // Revert ticks the original roles by their exact names: not role10
        assertArrayEquals(new Role[] { MCS_A, ROLE1 }, result.get());
    }

    @Test
    public void cancelReturnsNull() throws Exception {
        Future<Role[]> result = show(ROLE1);
        // Cancel ends the dialog with null, and afterwards the dialog is no longer showing.
        TestSupport.whenShown(picker, () -> click("Cancel"));
        assertNull(result.get());
        assertFalse(picker.isShowing());
    }
}
