/*
 * Drives LoginDialog the way a user would: an RBALoginContext logs in on another thread through
 * the dialog's callback handler while the test, once the dialog shows, fills in the fields and
 * clicks a button. Ok must log in with the typed user name and, if no lifetimes were passed to the
 * dialog's constructor, an application lifetime of 480 minutes. Cancel must fail the login and
 * mark the dialog cancelled. With lifetimes passed in, the timing spinners must start at those
 * values and their edited values must set the lifetimes of the master and application tokens.
 */
package cern.accsoft.security.rba.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TestSupport;
import cern.accsoft.security.rba.spi.login.TokenCache;

import java.awt.Frame;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.Test;

public class LoginDialogTest {

    /** Logs in through the dialog's handler while the user types the credentials and presses the button. */
    private static RBALoginContext login(final LoginDialog dialog, final String password, final String button,
            final Runnable more) throws Exception {
        final RBALoginContext ctx = new RBALoginContext(LoginPolicy.EXPLICIT, dialog.getCallbackHandler());
        // The login runs through TestSupport.later so the test thread stays free to act on the
        // dialog while the login waits for it.
        Future<Void> login = TestSupport.later(() -> {
            ctx.login();
            return null;
        });
        TestSupport.whenShown(dialog, () -> {
            // The first text field and first password field take the user name and password; more
            // runs before the click so a test can change other controls.
            TestSupport.find(dialog, JTextField.class, null).get(0).setText("uname");
            TestSupport.find(dialog, JPasswordField.class, null).get(0).setText(password);
            more.run();
            TestSupport.find(dialog, JButton.class, button).get(0).doClick();
        });
        try {
            // A login failure arrives wrapped in ExecutionException; rethrowing the cause lets
            // callers catch LoginException directly, as the Cancel test does.
            login.get();
        } catch (ExecutionException ex) {
            throw (Exception) ex.getCause();
        }
        return ctx;
    }

    private static long minutes(RBAToken token) {
        // Lifetime in whole minutes, truncated: 480 minutes is 28,800,000 ms between auth time and
        // end time.
        return (token.getEndTime().getTime() - token.getAuthTime().getTime()) / 60000L;
    }

    @Test
    public void okLogsInWithWhatWasTyped() throws Exception {
        TestSupport.startServer();
        LoginDialog dialog = new LoginDialog((Frame) null, "DialogApp", false);
        RBAToken token = login(dialog, "pwd", "Ok", () -> {
        }).getRBASubject().getAppToken();
        assertEquals("uname", token.getUser().getName());
        assertEquals("DialogApp", token.getApplication().getName());
        // No lifetimes were passed to this dialog's constructor, and the application token lasts
        // 480 minutes.
        assertEquals(480, minutes(token));
    }

    @Test
    public void cancelFailsTheLogin() throws Exception {
        // without the typed credentials only a known location would be let in
        TestSupport.startServerWithoutLocations();
        LoginDialog dialog = new LoginDialog((Frame) null, "DialogApp", false);
        try {
            login(dialog, "pwd", "Cancel", () -> {
            });
            fail("logged in after Cancel");
        } catch (LoginException ex) {
            // isCancelled being set is what separates a Cancel from any other refused login.
            assertTrue(dialog.isCancelled());
        }
    }

    @Test
    public void theTimingSpinnersStartAtTheGivenLifetimesAndServeWhatIsTyped() throws Exception {
        TestSupport.startServer();
        // The spinners come as days, hours and minutes, first for the master lifetime (2000) and
        // then for the application lifetime (100).
        final LoginDialog dialog = new LoginDialog((Frame) null, "DialogApp", true, 100, 2000);
        // Filled inside the dialog callback before any spinner changes, so it records the starting
        // values.
        final int[] shown = new int[6];
        RBALoginContext ctx = login(dialog, "pwd", "Ok", () -> {
            List<JSpinner> spinners = TestSupport.find(dialog, JSpinner.class, null);
            for (int i = 0; i < 6; i++) {
                shown[i] = (Integer) spinners.get(i).getValue();
            }
            // master: 2 days; application: 2 hours 30 minutes
            spinners.get(0).setValue(2);
            spinners.get(1).setValue(0);
            spinners.get(2).setValue(0);
            spinners.get(4).setValue(2);
            spinners.get(5).setValue(30);
            TestSupport.find(dialog, JCheckBox.class, null).get(0).doClick();
        });
        // Clears any master token this login cached, so later logins in the same run cannot pick
        // it up.
        TokenCache.clear();
        // 2000 minutes are 1 day 9 hours 20 minutes; 100 minutes are 1 hour 40 minutes
        assertEquals("[1, 9, 20, 0, 1, 40]", java.util.Arrays.toString(shown));
        // Two days of 1440 minutes make 2880; hours and minutes set to 0 add nothing.
        assertEquals(2880, minutes(ctx.getRBASubject().getMasterToken()));
        // The days spinner for the application, index 3, stays at 0, so 2 hours and 30 minutes
        // give 150.
        assertEquals(150, minutes(ctx.getRBASubject().getAppToken()));
    }
}
