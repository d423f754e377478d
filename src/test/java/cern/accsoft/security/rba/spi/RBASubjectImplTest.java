/*
 * Checks how RBASubjectImpl keeps tokens in a wrapped Subject: one application and one master
 * token as private credentials, a new application token replacing the old one, expired tokens kept
 * apart, and principals removed once both tokens are cleared.
 */
package cern.accsoft.security.rba.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cern.accsoft.security.rba.ExtraFields;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TestSupport;
import cern.accsoft.security.rba.TokenFormat;

import javax.security.auth.Subject;

import org.junit.Test;

public class RBASubjectImplTest {

    @Test
    public void keepsOneApplicationAndOneMasterToken() throws Exception {
        RBASubjectImpl subject = new RBASubjectImpl(new Subject());
        RBAToken master = TestSupport.token(TokenFormat.BINARY, 60,
                new ExtraFields(ExtraFields.TTYPE_LOCAL_MASTER, null, null));
        RBAToken app = TestSupport.token(TokenFormat.BINARY, 5, null);
        RBAToken newApp = TestSupport.token(TokenFormat.BINARY, 5, null);
        subject.setMasterToken(master);
        subject.setAppToken(app);
        subject.setAppToken(newApp);
        assertSame(master, subject.getMasterToken());
        assertSame(newApp, subject.getAppToken());
        // After app is replaced by newApp two credentials remain, master and newApp, so the old
        // application token was removed.
        assertEquals(2, subject.getSubject().getPrivateCredentials(RBAToken.class).size());
        // Only one principal is present, though two tokens are held.
        assertEquals(1, subject.getSubject().getPrincipals().size());

        subject.clearAppToken();
        // Clearing a valid application token does not move it into the expired slot.
        assertNull(subject.getExpiredAppToken());
        assertSame(master, subject.getMasterToken());
        subject.clearMasterToken();
        // The principals are empty only once the master token is cleared as well.
        assertTrue(subject.getSubject().getPrincipals().isEmpty());
    }

    @Test
    public void setsApartExpiredTokens() throws Exception {
        RBASubjectImpl subject = new RBASubjectImpl(new Subject());
        RBAToken expired = TestSupport.token(TokenFormat.BINARY, 0, null);
        // A token built with lifetime 0 goes to the expired slot instead, so getAppToken returns
        // null.
        subject.setAppToken(expired);
        assertNull(subject.getAppToken());
        assertSame(expired, subject.getExpiredAppToken());
        subject.clearExpiredTokens();
        assertNull(subject.getExpiredAppToken());
    }
}
