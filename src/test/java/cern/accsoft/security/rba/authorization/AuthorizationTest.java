/*
 * Checks, against a test server restarted before each test, that access decisions depend on the
 * token's role and validity, through AccessChecker, MCS and the authorization service that
 * ServiceLocator returns. Two combined-format tokens with lifetime 5 are rebuilt for each test,
 * one holding only Operator and one holding only MCS-Tester. A token built with lifetime 0 is
 * treated as expired and refused. Further tests cover access-map requests ending in
 * AccessException, and MCS signing, verification and public-key lookup, with the exceptions for
 * tokens or names that no MCS role covers.
 */
package cern.accsoft.security.rba.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.security.rba.MCS;
import cern.accsoft.security.rba.MCSException;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TestSupport;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.spi.AuthorizationService;
import cern.accsoft.security.rba.spi.RoleImpl;
import cern.accsoft.security.rba.spi.ServiceLocator;

import org.junit.Before;
import org.junit.Test;

public class AuthorizationTest {

    private RBAToken operator;
    private RBAToken tester;

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer();
        // The third argument, null, leaves out extra fields, and lifetime 5 rather than 0 keeps
        // the token valid during the test.
        operator = TestSupport.token(TokenFormat.COMBINED, 5, null, new RoleImpl("Operator"));
        tester = TestSupport.token(TokenFormat.COMBINED, 5, null, new RoleImpl("MCS-Tester"));
    }

    @Test
    public void accessCheckerAllowsThePermittedRolesOnly() throws Exception {
        AccessChecker checker = new AccessChecker();
        // With a device name the set rule for MCS_Test2_B admits MCS-Tester and refuses Operator.
        assertTrue(checker.isAuthorized(tester, "MCS_Test2", "MCS_Test2_B", "PropAllButBools", "set"));
        assertFalse(checker.isAuthorized(operator, "MCS_Test2", "MCS_Test2_B", "PropAllButBools", "set"));
        // the class-wide rule
        assertTrue(checker.isAuthorized(operator, "MCS_Test2", "PropAllButBools", "get"));
        // The class-level get rule is the reverse of the device-level set rule, so admission for
        // one operation says nothing about the other.
        assertFalse(checker.isAuthorized(tester, "MCS_Test2", "PropAllButBools", "get"));
        // an expired token
        RBAToken expired = TestSupport.token(TokenFormat.COMBINED, 0, null, new RoleImpl("MCS-Tester"));
        // Same role and request as the first assertion, which passed, so the refusal comes from
        // the zero lifetime alone.
        assertFalse(checker.isAuthorized(expired, "MCS_Test2", "MCS_Test2_B", "PropAllButBools", "set"));
    }

    @Test
    public void mcsIsAuthorizedChecksTheSetOperation() throws Exception {
        MCS mcs = new MCS();
        // isAuthorized takes no operation here, and its answers match AccessChecker's set answers
        // above for the same two tokens.
        assertTrue(mcs.isAuthorized(tester, "MCS_Test2", "MCS_Test2_B", "PropAllButBools"));
        assertFalse(mcs.isAuthorized(operator, "MCS_Test2", "MCS_Test2_B", "PropAllButBools"));
    }

    @Test
    public void authorizationServiceChecksAndBuildsMaps() throws Exception {
        // The service gives the same answers as AccessChecker for Operator: class-level get
        // allowed, device-level set refused.
        AuthorizationService service = ServiceLocator.getAuthorizationService();
        assertTrue(service.isAuthorized(operator, "MCS_Test2", "PropAllButBools", "get"));
        assertFalse(service.isAuthorized(operator, "MCS_Test2", "MCS_Test2_B", "PropAllButBools", "set"));
        // makeMap takes the command by its string name; passing the map as the assertion message
        // prints all of it if a check fails.
        String map = service.makeMap(operator, AccessMapCommand.MAPS_FOR_CLASS.getName(), "MCS_Test2");
        assertTrue(map, map.startsWith("makeMapsForClass MCS_Test2: 3 entries\n"));
        // Entries are written class/device/property operation, and this map, built with Operator's
        // token, still lists the set entry Operator was just refused.
        assertTrue(map, map.contains("MCS_Test2/MCS_Test2_B/PropAllButBools set"));
    }

    /**
     * Passes only if makeMap throws AccessException; any other exception propagates and fails the
     * test, and a normal return reaches fail(), whose AssertionError the catch does not take.
     */
    private static void assertMapRefused(RBAToken token, String command) {
        try {
            ServiceLocator.getAuthorizationService().makeMap(token, command, "MCS_Test2");
            fail("map built for " + command);
        } catch (AccessException ex) {
            // expected
        }
    }

    @Test
    public void refusedMapRequestsEndInAccessException() throws Exception {
        // 400: an unknown command
        assertMapRefused(operator, "makeMapsForNothing");
        // 401: an expired token
        assertMapRefused(TestSupport.token(TokenFormat.COMBINED, 0, null, new RoleImpl("Operator")),
                AccessMapCommand.MAPS_FOR_CLASS.getName());
    }

    @Test
    public void mcsSignaturesVerifyWithTheRolesKey() throws Exception {
        MCS mcs = new MCS();
        // Flipping the first byte below yields a message of the same length but different content.
        byte[] message = "set InterlockSetting=1".getBytes("UTF-8");
        // The token's single role is MCS-Tester, and the signature must verify with the public key
        // looked up under that role name.
        byte[] signature = mcs.sign(tester, message);
        assertTrue(mcs.verify(message, signature, mcs.getMCSPublicKey("MCS-Tester")));
        // With one byte changed the same signature must fail, so verification depends on the
        // message content and not only on the key.
        message[0] = 'S';
        assertFalse(mcs.verify(message, signature, mcs.getMCSPublicKey("MCS-Tester")));
        // A key can also be looked up by class, device and property; for these names the result
        // equals the MCS-Tester key.
        assertEquals(mcs.getMCSPublicKey("MCS-Tester"), mcs.getMCSPublicKey("BPTLOG", "BPGCNGS",
                "InterlockSetting"));
    }

    @Test
    public void mcsRefusesTokensAndNamesWithoutAnMCSRole() throws Exception {
        MCS mcs = new MCS();
        // A token with two roles is refused with IllegalArgumentException, unlike the single-role
        // cases below, which end in MCSException.
        RBAToken twoRoles = TestSupport.token(TokenFormat.COMBINED, 5, null, new RoleImpl("MCS-Tester"),
                new RoleImpl("Operator"));
        try {
            mcs.sign(twoRoles, new byte[1]);
            fail("signed for a token with two roles");
        } catch (IllegalArgumentException ex) {
            // expected
        }
        try {
            // Operator is a single role, so the refusal here is only because it is not an MCS
            // role.
            mcs.sign(operator, new byte[1]);
            fail("signed for a role that isn't an MCS role");
        } catch (MCSException ex) {
            // expected: 402
        }
        try {
            // These names have device-level rules above, yet no MCS role guards them, so key
            // lookup throws instead of returning.
            mcs.getMCSPublicKey("MCS_Test2", "MCS_Test2_B", "PropAllButBools");
            fail("a key for a property that no MCS role guards");
        } catch (MCSException ex) {
            // expected: 402
        }
    }
}
