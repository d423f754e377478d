/*
 * Obtains an application token without credentials by sending an existing token to the server as
 * origin. It first accepts an application token already in shared state or a valid one on the
 * subject. Otherwise it asks the handler for application settings, loads the cached master token
 * in SSO mode, picks a master token or a still renewable expired application token, lets the
 * handler choose roles when enabled, and requests a new combined token. With no origin it returns
 * false so other modules can try.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.RoleUtils;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequest;
import cern.accsoft.security.rba.login.ServerRequestException;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Login module that obtains an application token from an existing master
 * token or from a still renewable expired application token.
 *
 */
public class SSOLoginModule extends AbstractRBALoginModule {

    private static final Log LOGGER = LogFactory.getLog(SSOLoginModule.class);

    @Override
    public boolean login() throws LoginException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("RBAC: Attempting SSO login ...");
        }
        // Only an application token short-cuts here; a master token alone means a new application
        // token is still requested from it.
        if (getSharedState().get(SHARED_STATE_APPLICATION_TOKEN) != null) {
            return true;
        }
        if (getRbaSubject().hasValidAppToken()) {
            // Set directly rather than through storeToken, so it is not published in shared state,
            // but commit still puts it back on the subject.
            token = getRbaSubject().getAppToken();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Valid application token already exists");
            }
            return true;
        }

        Map<RequestParameter, Object> params = new LinkedHashMap<RequestParameter, Object>();
        ApplicationCallback ac = new ApplicationCallback();

        try {
            getCallbackHandler().handle(new Callback[] { ac });

            // The cache is read only in SSO mode; otherwise a master token must already be in
            // shared state or on the subject.
            if (ac.isUseSSO()) {
                loadMasterToken();
            }
            RBAToken origin = findRenewableToken();
            if (null == origin) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("No master or renewable token found");
                }
                return false;
            }
            Role[] roles = null;
            // Roles are offered only when the origin is a master token; a renewable application
            // token as origin gets no role picker.
            if (ac.isRolePickerEnabled() && origin.getType().isMaster()) {
                RolesCallback rc = new RolesCallback();
                Role[] allRoles = origin.getExtra().getRolesHint();
                // An empty array replaces a missing roles hint, so the handler never receives
                // null.
                rc.setAvailableRoles(allRoles == null ? new Role[0] : allRoles);
                rc.setSessionStart(origin.getAuthTime());
                getCallbackHandler().handle(new Callback[] { rc });
                // If the handler leaves the callback unset, roles stays null and no ROLE parameter
                // is sent.
                if (rc.isSet()) {
                    roles = rc.getSelectedRoles();
                }
            }

            // Checked after the role picker, so the picker can run before the login fails for a
            // missing name.
            if (!ac.isSet()) {
                throw new Exception("Missing application name");
            }
            params.put(RequestParameter.TOKEN_FORMAT, TokenFormat.COMBINED.name());
            params.put(RequestParameter.APPLICATION, ac.getName());
            params.put(RequestParameter.LIFETIME, ac.getLifetime());
            // The origin token's encoded bytes are sent Base64 encoded, matching the Base64 reply
            // format.
            byte[] originBytes = Base64.encodeBase64(origin.getEncoded());
            params.put(RequestParameter.ORIGIN, originBytes);
            if (roles != null) {
                if (roles.length == 0) {
                    // An empty selection sends "+", so the request differs from the case where no
                    // selection was made and ROLE is left out.
                    params.put(RequestParameter.ROLE, "+");
                } else {
                    params.put(RequestParameter.ROLE, RoleUtils.getRoleNames(roles));
                }
            }

            ServerRequest request = new ServerRequestImpl();
            byte[] response = request.requestServer(params);
            RBAToken receivedToken = new RBAToken(TokenFormat.COMBINED, Base64.decodeBase64(response));
            storeToken(receivedToken);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("RBAC: SSO login succeeded");
            }
            return true;

        } catch (LoginException ex) {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw ex;
        } catch (ServerRequestException ex) {
            LOGGER.error("Server request failed", ex);
            LoginException lx = new LoginException("Server request: " + ex.getMessage());
            lx.initCause(ex);
            throw lx;
        } catch (Exception ex) {
            LOGGER.error("Login failed", ex);
            LoginException lx = new LoginException("Login failed: " + ex.getMessage());
            lx.initCause(ex);
            throw lx;
        }
    }

    /**
     * Loads at most once per shared state: the cache is stored before loading, so even a failed
     * load is not retried. A successful load publishes the subject's master token in shared state;
     * an IO error is logged and login goes on with whatever tokens exist.
     */
    private void loadMasterToken() {
        TokenCache cache = (TokenCache) getSharedState().get(SHARED_STATE_TOKEN_CACHE);
        if (cache == null) {
            cache = new TokenCache(getRbaSubject());
            getSharedState().put(SHARED_STATE_TOKEN_CACHE, cache);
            try {
                if (cache.load()) {
                    getSharedState().put(SHARED_STATE_MASTER_TOKEN, getRbaSubject().getMasterToken());
                }
            } catch (IOException ex) {
                LOGGER.error("Can't load cached master token", ex);
            }
        }
    }

    /**
     * Prefers a master token over a renewable one. An expired application token counts only if its
     * renewTill lies strictly after now: renewTill one minute ahead makes it renewable, one minute
     * past does not. Returns null when neither exists.
     */
    private RBAToken findRenewableToken() {
        RBAToken master = getMasterToken();
        RBAToken renewable = null;
        RBAToken expToken = getRbaSubject().getExpiredAppToken();
        if (expToken != null && expToken.getExtra() != null) {
            Date renew = expToken.getExtra().getRenewTill();
            if (renew != null && renew.getTime() > System.currentTimeMillis()) {
                renewable = expToken;
            }
        }

        RBAToken origin = null;
        if (master != null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Master token found");
            }
            origin = master;
        } else if (renewable != null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Renewable token found");
            }
            origin = renewable;
        }
        return origin;
    }
}
