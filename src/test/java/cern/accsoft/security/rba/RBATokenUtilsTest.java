/*
 * Checks the byte-level token helpers. extractNewToken must return the trailing TEXT token of an
 * encoding and refuse sizes that don't fit. decodeToken must refuse a signature size it doesn't
 * expect. verifyCriticalRoles must accept one critical role but refuse two.
 */
package cern.accsoft.security.rba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import cern.accsoft.security.rba.spi.RoleImpl;

import java.util.Arrays;

import org.junit.Test;

public class RBATokenUtilsTest {

    /**
     * Passes only when IllegalArgumentException is thrown; returning normally fails the test, and
     * any other exception propagates.
     */
    private static void assertRefused(byte[] encoded) {
        try {
            RBATokenUtils.extractNewToken(encoded);
            fail("accepted " + encoded.length + " bytes");
        } catch (IllegalArgumentException ex) {
            // expected
        }
    }

    @Test
    public void extractNewTokenTakesTheTextPartAndChecksSizes() throws Exception {
        byte[] text = TestSupport.token(TokenFormat.TEXT, 5, null).getEncoded();
        byte[] combined = TestSupport.token(TokenFormat.COMBINED, 5, null).getEncoded();
        // A TEXT encoding comes back whole.
        assertArrayEquals(text, RBATokenUtils.extractNewToken(text));
        byte[] extracted = RBATokenUtils.extractNewToken(combined);
        // For a COMBINED encoding, the result must be exactly the tail of the encoding, and it
        // decodes as a TEXT token.
        assertArrayEquals(Arrays.copyOfRange(combined, combined.length - extracted.length, combined.length),
                extracted);
        new RBAToken(TokenFormat.TEXT, extracted);

        // no longer than the signature and its size
        assertRefused(new byte[68]);
        // an old-token size beyond the bytes there are
        byte[] bad = combined.clone();
        // The four bytes at offset 8, read as the old-token size, are overwritten with the full
        // encoding length.
        System.arraycopy(RBATokenUtils.getBytes(combined.length), 0, bad, 8, 4);
        assertRefused(bad);
        // an old-token size that leaves too little for the new token
        System.arraycopy(RBATokenUtils.getBytes(combined.length - 12), 0, bad, 8, 4);
        assertRefused(bad);
    }

    @Test
    public void decodeTokenRefusesASignatureOfAnotherSize() throws Exception {
        byte[] text = TestSupport.token(TokenFormat.TEXT, 5, null).getEncoded();
        // The last four bytes hold the signature size; 63 is written there in place of the real
        // size.
        System.arraycopy(RBATokenUtils.getBytes(63), 0, text, text.length - 4, 4);
        try {
            RBATokenUtils.decodeToken(text);
            fail("a 63-byte signature size was accepted");
        } catch (IllegalArgumentException ex) {
            // expected
        }
    }

    @Test
    public void verifyCriticalRolesAllowsOneCriticalRole() {
        // One critical role alongside a non-critical one passes, and so does a null array.
        RoleUtils.verifyCriticalRoles(new Role[] { new RoleImpl("Operator"), new RoleImpl("MCS-A") });
        RoleUtils.verifyCriticalRoles(null);
        try {
            // Two critical roles are refused even when a non-critical role sits between them.
            RoleUtils.verifyCriticalRoles(new Role[] { new RoleImpl("MCS-A"), new RoleImpl("Operator"),
                    new RoleImpl("MCS-B") });
            fail("two critical roles were accepted");
        } catch (IllegalArgumentException ex) {
            // expected
        }
    }
}
