/*
 * Checks RBAToken encoding, signature checks, listeners and credential lookup. Tokens built by
 * TestSupport.token and signed with the test server's key are decoded in each TokenFormat and
 * compared field by field. Encodings and Java-serialized streams with one altered byte must fail
 * with TokenFormatException. Expiration listeners are accepted only on valid application tokens
 * and must run away from the timer thread. getCredentials must find the application token of a
 * subject.
 */
package cern.accsoft.security.rba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.security.rba.keys.RBAKeyStore;
import cern.accsoft.security.rba.spi.RBASubjectImpl;
import cern.accsoft.security.rba.spi.RoleImpl;
import cern.cmw.serializer.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.junit.Test;

import rbaserver.RBAServer;

public class RBATokenTest {

    /**
     * Milliseconds are cut to a whole second before the hour is added, so equality can hold after
     * a decode that keeps seconds only; 12,345,678 ms becomes 12,345,000, then 15,945,000.
     */
    private static final Date RENEW_TILL = new Date(System.currentTimeMillis() / 1000 * 1000 + 3600000);

    /**
     * A 60-minute master token whose roles hint carries lifetimes of 20 and 30 minutes, while the
     * user's own roles carry none.
     */
    private static RBAToken masterToken(TokenFormat format) throws Exception {
        ExtraFields extra = new ExtraFields(ExtraFields.TTYPE_MASTER,
                new Role[] { new RoleImpl("Operator", 20), new RoleImpl("MCS-Tester", 30) }, RENEW_TILL);
        return TestSupport.token(format, 60, extra, new RoleImpl("Operator"), new RoleImpl("MCS-Tester"));
    }

    /**
     * The application, location and user values expected here are the fixed ones that
     * TestSupport.token writes into every token. The last check verifies the signature against the
     * public keys.
     */
    private static void assertSameFields(RBAToken expected, RBAToken decoded) throws Exception {
        assertEquals(expected.getSerialId(), decoded.getSerialId());
        assertEquals(expected.getAuthTime(), decoded.getAuthTime());
        assertEquals(expected.getEndTime(), decoded.getEndTime());
        assertEquals("app", decoded.getApplication().getName());
        assertTrue(decoded.getApplication().isCritical());
        assertEquals(Integer.valueOf(5), decoded.getApplication().getTimeout());
        assertEquals("here", decoded.getLocation().getName());
        assertEquals(InetAddress.getLocalHost(), decoded.getLocation().getAddress());
        assertFalse(decoded.getLocation().isAuthRequired());
        assertEquals("uname", decoded.getUser().getName());
        assertArrayEquals(new String[] { "Operator", "MCS-Tester" }, RoleUtils.getRoleNames(decoded.getUser()
                .getRoles()));
        assertSame(TokenType.MASTER, decoded.getType());
        assertArrayEquals(new String[] { "Operator", "MCS-Tester" }, RoleUtils.getRoleNames(decoded.getExtra()
                .getRolesHint()));
        assertEquals(RENEW_TILL, decoded.getRenewTill());
        assertTrue(decoded.verify(RBAKeyStore.getPublicKeys()));
    }

    @Test
    public void decodesWhatItEncodesInEveryFormat() throws Exception {
        for (TokenFormat format : TokenFormat.values()) {
            RBAToken token = masterToken(format);
            assertSameFields(token, new RBAToken(format, token.getEncoded()));
        }
        // the text form keeps the roles' lifetimes in the hint
        RBAToken text = new RBAToken(TokenFormat.TEXT, masterToken(TokenFormat.TEXT).getEncoded());
        assertArrayEquals(new int[] { 20, 30 }, RoleUtils.getRoleLifetimes(text.getExtra().getRolesHint()));
    }

    @Test
    public void refusesATokenWithOneChangedByte() throws Exception {
        for (TokenFormat format : TokenFormat.values()) {
            byte[] encoded = masterToken(format).getEncoded();
            // the last copy of the user name lies in the signed body that the format decodes
            int at = new String(encoded, "ISO-8859-1").lastIndexOf("uname");
            // Turning the lowercase 'u' into 'U' changes one signed byte. Every format must then
            // throw TokenFormatException; any other exception escapes and fails the test.
            encoded[at] = 'U';
            try {
                new RBAToken(format, encoded);
                fail(format + " token with a changed byte was accepted");
            } catch (TokenFormatException ex) {
                // expected
            }
        }
    }

    @Test
    public void survivesJavaSerialization() throws Exception {
        RBAToken token = masterToken(TokenFormat.COMBINED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(token);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertSameFields(token, (RBAToken) in.readObject());
        // read back with a changed byte, the token is refused as by the decoding constructor
        byte[] stream = bytes.toByteArray();
        // The same one-byte change is made in the serialized stream, and readObject must throw
        // TokenFormatException, not hand back a token.
        stream[new String(stream, "ISO-8859-1").lastIndexOf("uname")] = 'U';
        try {
            new ObjectInputStream(new ByteArrayInputStream(stream)).readObject();
            fail("a serialized token with a changed byte was accepted");
        } catch (TokenFormatException ex) {
            // expected
        }
    }

    @Test
    public void acceptsExpirationListenersOnlyOnValidApplicationTokens() throws Exception {
        TokenExpirationListener listener = new TokenExpirationListener() {
            public void tokenExpired() {
            }
        };
        // Both the master token and the zero-minute application token without extra fields must be
        // refused with IllegalStateException; the 5-minute application token below is accepted.
        for (RBAToken token : new RBAToken[] { masterToken(TokenFormat.BINARY),
                TestSupport.token(TokenFormat.BINARY, 0, null) }) {
            try {
                token.addExpirationListener(listener);
                fail("listener accepted on " + token);
            } catch (IllegalStateException ex) {
                // expected
            }
        }
        TestSupport.token(TokenFormat.BINARY, 5, null).addExpirationListener(listener);
    }

    @Test
    public void expirationListenersFireThroughTheExecutionService() throws Exception {
        // a TEXT token that expires in two seconds, as the encoder lays it out: body, signature, signature size
        int now = (int) (System.currentTimeMillis() / 1000);
        Serializer serializer = new Serializer();
        // Auth and end times are given in seconds, two apart, so the token expires about two
        // seconds after it is built; no roles are given.
        RBATokenUtils.serializeToken(serializer, new RBAToken.RBATokenWrapper(TokenFormat.TEXT, 1, now, now + 2,
                "app", false, 0, "here", InetAddress.getLocalHost().getAddress(), false, "uname", new Role[0], null,
                null, 0));
        byte[] body = RBATokenUtils.getBytes(serializer.serialize());
        byte[] signature = RBATokenUtils.sign(RBAServer.signingKey(), body);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        encoded.write(body);
        encoded.write(signature);
        // The 4-byte signature size comes last, after the body and the signature, which is where
        // decodeToken reads it.
        encoded.write(RBATokenUtils.getBytes(signature.length));
        RBAToken token = new RBAToken(TokenFormat.TEXT, encoded.toByteArray());

        final BlockingQueue<String> fired = new LinkedBlockingQueue<String>();
        token.addExpirationListener(() -> fired.add(Thread.currentThread().getName()));
        // Waits up to ten seconds for the two-second token to fire, so a listener that never runs
        // fails the test instead of hanging it.
        String thread = fired.poll(10, TimeUnit.SECONDS);
        assertFalse(token.isValid());
        assertNotNull(thread);
        // The listener must not run on the thread named "RBATokenExpirationTimer"; the recorded
        // name comes from the thread that actually ran it.
        assertNotEquals("RBATokenExpirationTimer", thread);
    }

    @Test
    public void getCredentialsFindsTheValidApplicationToken() throws Exception {
        final RBASubject subject = new RBASubjectImpl(new Subject());
        final RBAToken app = TestSupport.token(TokenFormat.COMBINED, 5, null);
        subject.setMasterToken(masterToken(TokenFormat.COMBINED));
        subject.setAppToken(app);
        // With both tokens in the subject, the application token comes back, not the master token.
        assertSame(app, RBAToken.getCredentials(subject.getSubject()));
        // With 600 as the second argument, nothing comes back, although the 5-minute application
        // token is valid and the master token is there.
        assertNull(RBAToken.getCredentials(subject.getSubject(), 600));
        // The no-argument form finds the subject that Subject.doAs binds to the current access
        // control context.
        assertSame(app, Subject.doAs(subject.getSubject(), new PrivilegedAction<RBAToken>() {
            public RBAToken run() {
                return RBAToken.getCredentials();
            }
        }));
    }
}
