/*
 * Drives the RBA control panel on a logged-in subject. An explicit login against the test RBA
 * server gives the subject an application token and a master token. The panel is shown through the
 * event dispatch thread, and its buttons are clicked once it shows. The test then checks two
 * things: renewing replaces the application token but keeps its renew-till time and 60-minute
 * span, and deleting the second row removes the master token.
 */
package cern.accsoft.security.rba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cern.accsoft.security.rba.login.DefaultCallbackHandler;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.accsoft.security.rba.spi.login.TokenCache;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.Test;

public class RBAControlPanelTest {

    @Test
    public void showsTheTokensAndRenewsAndDeletesThem() throws Exception {
        TestSupport.startServer();
        // The handler names the application "PanelApp" and asks for a 60-minute lifetime, which
        // the final span check expects again after renewal.
        RBALoginContext ctx = new RBALoginContext(LoginPolicy.EXPLICIT, new DefaultCallbackHandler("PanelApp",
                "uname", "pwd".toCharArray(), 60, true, 120));
        ctx.login();
        TokenCache.clear();
        final RBASubject subject = ctx.getRBASubject();
        final RBAToken app = subject.getAppToken();
        final RBAControlPanel panel = new RBAControlPanel((Frame) null, subject);
        // Made visible through invokeLater without waiting, so the test thread goes on to
        // whenShown, which polls isShowing up to 200 times at 50 ms, about ten seconds.
        TestSupport.later(() -> {
            panel.setVisible(true);
            return null;
        });
        final JTable table = TestSupport.find(panel, JTable.class, null).get(0);
        // Holds the row count before renewing, after renewing and after deleting; written on the
        // event dispatch thread and read only once invokeAndWait has returned.
        final int[] rows = new int[3];
        TestSupport.whenShown(panel, () -> {
            rows[0] = table.getRowCount();
            // row 0 is the application token
            TestSupport.find(panel, JButton.class, "Renew").get(0).doClick();
            rows[1] = table.getRowCount();
            table.setRowSelectionInterval(1, 1);
            TestSupport.find(panel, JButton.class, "Delete").get(0).doClick();
            rows[2] = table.getRowCount();
            TestSupport.find(panel, JButton.class, "Close").get(0).doClick();
        });
        assertEquals("[2, 2, 1]", java.util.Arrays.toString(rows));
        RBAToken renewed = subject.getAppToken();
        assertNotEquals(app, renewed);
        assertEquals(app.getRenewTill(), renewed.getRenewTill());
        // The span in milliseconds divided by 60000 gives whole minutes, so 3,600,000 ms reads as
        // 60.
        assertEquals(60, (renewed.getEndTime().getTime() - renewed.getAuthTime().getTime()) / 60000L);
        assertSame(TokenType.APPLICATION, renewed.getType());
        assertNull(subject.getExpiredMasterToken());
    }
}
