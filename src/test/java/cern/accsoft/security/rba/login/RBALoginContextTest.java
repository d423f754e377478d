/*
 * Runs RBALoginContext logins against a test server restarted before each test, under the
 * EXPLICIT, LOCATION and DEFAULT policies and under a deprecated context name. User uname with
 * password pwd holds the three roles in UNAME_ROLES. The tests check the token type, application
 * and user names, roles and renewal time. They also check that a cached master token serves a
 * later login without credentials, that the role picker limits the application token's roles, that
 * an expired application token is renewed, and that an origin token signed with an unknown key is
 * refused.
 */
package cern.accsoft.security.rba.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.security.rba.ExtraFields;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.RoleUtils;
import cern.accsoft.security.rba.TestSupport;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.TokenType;
import cern.accsoft.security.rba.spi.AppPrincipalImpl;
import cern.accsoft.security.rba.spi.AuthenticationService;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.LocationPrincipalImpl;
import cern.accsoft.security.rba.spi.RBASubjectImpl;
import cern.accsoft.security.rba.spi.ServiceLocator;
import cern.accsoft.security.rba.spi.UserPrincipalImpl;
import cern.accsoft.security.rba.spi.login.TokenCache;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;

public class RBALoginContextTest {

    /**
     * The roles the server grants uname, in the order roleNames returns them; the tests compare
     * arrays, so the order matters.
     */
    private static final String[] UNAME_ROLES = { "Operator", "Expert", "MCS-Tester" };

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Logs in under the given policy and returns only the application token; the context is
     * dropped.
     */
    private static RBAToken login(LoginPolicy policy, AbstractCallbackHandler handler) throws LoginException {
        RBALoginContext ctx = new RBALoginContext(policy, handler);
        ctx.login();
        return ctx.getRBASubject().getAppToken();
    }

    private static String[] roleNames(RBAToken token) {
        return RoleUtils.getRoleNames(token.getUser().getRoles());
    }

    @Test
    public void explicitLoginGivesAnApplicationTokenWithTheUsersRoles() throws Exception {
        RBAToken token = login(LoginPolicy.EXPLICIT, new DefaultCallbackHandler("ExplicitApp", "uname",
                "pwd".toCharArray()));
        assertSame(TokenType.APPLICATION, token.getType());
        assertEquals("ExplicitApp", token.getApplication().getName());
        assertEquals("uname", token.getUser().getName());
        assertArrayEquals(UNAME_ROLES, roleNames(token));
        // The renewal limit lies past the end time, so the token can still be renewed after it
        // expires.
        assertTrue(token.getRenewTill().after(token.getEndTime()));
    }

    @Test
    public void aWrongPasswordEndsInLoginException() throws Exception {
        try {
            login(LoginPolicy.EXPLICIT, new DefaultCallbackHandler("ExplicitApp", "uname", "bad".toCharArray()));
            fail("logged in with a wrong password");
        } catch (LoginException ex) {
            // The message shows that the server's refusal reaches the caller as a LoginException.
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Server request"));
        }
    }

    @Test
    public void locationLoginNeedsAListedLocation() throws Exception {
        // No user name or password: the token names the user from Configuration and holds Operator
        // and Expert, without MCS-Tester.
        DefaultCallbackHandler handler = new DefaultCallbackHandler("PingApp", null, null);
        RBAToken token = login(LoginPolicy.LOCATION, handler);
        assertEquals(Configuration.getInstance().getUsername(), token.getUser().getName());
        assertArrayEquals(new String[] { "Operator", "Expert" }, roleNames(token));

        // Replaces the server started in @Before, so the same handler now fails for the rest of
        // this test.
        TestSupport.startServerWithoutLocations();
        try {
            login(LoginPolicy.LOCATION, handler);
            fail("logged in from a location that isn't listed");
        } catch (LoginException ex) {
            // expected
        }
    }

    @Test
    public void ssoMasterTokenIsCachedAndServesTheNextLogin() throws Exception {
        // Starts from an empty cache, so the first login must use the password.
        TokenCache.clear();
        File cache = new File(Configuration.getInstance().getTokenCache());
        // With these extra handler arguments the DEFAULT login also yields a MASTER token and
        // writes the cache file, as the assertions below show.
        RBALoginContext first = new RBALoginContext(LoginPolicy.DEFAULT, new DefaultCallbackHandler("SSOApp",
                "uname", "pwd".toCharArray(), 480, true, 1440));
        first.login();
        assertSame(TokenType.MASTER, first.getRBASubject().getMasterToken().getType());
        assertEquals("SSOApp", first.getRBASubject().getAppToken().getApplication().getName());
        assertTrue(cache.exists());

        // Without credentials the second login can succeed only through the cached master token,
        // and it gets the first login's user and roles under its own application name.
        DefaultCallbackHandler noPassword = new DefaultCallbackHandler("SSOApp2", null, null, 480, true, 1440);
        RBALoginContext second = new RBALoginContext(LoginPolicy.DEFAULT, noPassword);
        second.login();
        RBAToken token = second.getRBASubject().getAppToken();
        assertEquals("uname", token.getUser().getName());
        assertEquals("SSOApp2", token.getApplication().getName());
        assertArrayEquals(UNAME_ROLES, roleNames(token));

        // logout() drops only this context's application token and keeps the cache file;
        // logout(true) on the first context deletes the file.
        second.logout();
        assertNull(second.getRBASubject().getAppToken());
        assertTrue(cache.exists());
        first.logout(true);
        assertFalse(cache.exists());
    }

    @Test
    public void rolePickerOffersTheUsersRolesAndTheTokenHoldsThosePicked() throws Exception {
        // A one-element array lets the anonymous handler pass the offered roles back to the test.
        final Role[][] offered = new Role[1][];
        DefaultCallbackHandler handler = new DefaultCallbackHandler("PickerApp", "uname", "pwd".toCharArray()) {
            @Override
            protected Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart) {
                offered[0] = availableRoles;
                // Picks the second offered role, Expert, so the application token holds only that
                // role.
                return new Role[] { availableRoles[1] };
            }
        };
        // With the picker on, the master token is LOCAL_MASTER, all three roles are offered, and
        // Expert comes with lifetime 60.
        handler.setRolePickerEnabled(true);
        RBALoginContext ctx = new RBALoginContext(LoginPolicy.EXPLICIT, handler);
        ctx.login();
        assertSame(TokenType.LOCAL_MASTER, ctx.getRBASubject().getMasterToken().getType());
        assertArrayEquals(UNAME_ROLES, RoleUtils.getRoleNames(offered[0]));
        assertEquals(60, offered[0][1].getLifetime());
        assertArrayEquals(new String[] { "Expert" }, roleNames(ctx.getRBASubject().getAppToken()));
    }

    @Test
    public void anAuthenticatedTokenIsRenewedBySSOLoginAfterItExpires() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // Authenticates directly through the authentication service, without RBALoginContext, and
        // asks for lifetime 0, so the token is already invalid but still renewable.
        params.put(AuthenticationService.PARAM_TOKEN_FORMAT, TokenFormat.COMBINED.name());
        params.put(AuthenticationService.PARAM_APPLICATION, "RenewApp");
        params.put(AuthenticationService.PARAM_LIFETIME, 0);
        params.put(AuthenticationService.PARAM_USER_NAME, "uname");
        params.put(AuthenticationService.PARAM_PASSWORD, "pwd");
        String[] servers = Configuration.getInstance().getRemoteServers().toArray(new String[0]);
        RBAToken expired = ServiceLocator.getAuthenticationService().authenticate(servers, params);
        assertFalse(expired.isValid());
        // Renewal is still possible because renewTill lies ahead of now.
        assertTrue(expired.getRenewTill().after(new Date()));

        RBASubjectImpl subject = new RBASubjectImpl();
        subject.setAppToken(expired);
        // The subject that holds the expired token is passed in, so the login renews it even
        // though the handler has no credentials.
        RBALoginContext ctx = new RBALoginContext(LoginPolicy.DEFAULT, subject, new DefaultCallbackHandler(
                "RenewApp", null, null));
        ctx.login();
        RBAToken renewed = subject.getAppToken();
        assertNotEquals(expired, renewed);
        assertEquals("uname", renewed.getUser().getName());
        assertArrayEquals(UNAME_ROLES, roleNames(renewed));
        // The renewed token keeps the user, roles and renewal limit of the expired one, and
        // getExpiredAppToken afterwards returns the renewed token itself.
        assertEquals(expired.getRenewTill(), renewed.getRenewTill());
        assertSame(renewed, subject.getExpiredAppToken());
    }

    @Test
    public void anOriginWithAForeignSignatureIsRefused() throws Exception {
        // A fresh 512-bit RSA key pair, unknown to the server, signs the master token below.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        RBAToken master = new RBAToken(TokenFormat.COMBINED, 60, new AppPrincipalImpl("SSO", false, 0),
                new LocationPrincipalImpl("here", InetAddress.getLocalHost(), false), new UserPrincipalImpl("uname",
                        new Role[0]), gen.generateKeyPair().getPrivate(), new ExtraFields(ExtraFields.TTYPE_MASTER,
                        null, null));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(AuthenticationService.PARAM_APPLICATION, "ForeignApp");
        params.put(AuthenticationService.PARAM_LIFETIME, 5);
        // The foreign token, Base64-encoded, goes in as the origin and no user name or password is
        // given; the server's refusal surfaces as ServerRequestException.
        params.put(AuthenticationService.PARAM_ORIGIN, Base64.encodeBase64(master.getEncoded()));
        String[] servers = Configuration.getInstance().getRemoteServers().toArray(new String[0]);
        try {
            ServiceLocator.getAuthenticationService().authenticate(servers, params);
            fail("a foreign origin token was accepted");
        } catch (ServerRequestException ex) {
            // expected
        }
    }

    @Test
    public void aDeprecatedContextNameLogsInThroughOther() throws Exception {
        // The deprecated constructor takes a context name; getContextName keeps it as given, and
        // the login still succeeds for the handler's application.
        @SuppressWarnings("deprecation")
        RBALoginContext ctx = new RBALoginContext("client", new DefaultCallbackHandler("OtherApp", "uname",
                "pwd".toCharArray()));
        ctx.login();
        assertEquals("client", ctx.getContextName());
        assertEquals("OtherApp", ctx.getRBASubject().getAppToken().getApplication().getName());
    }
}
