/*
 * Logs in with explicit credentials: one handler call fills the user, application and SSO
 * callbacks, their values become an ordered request map, the server's Base64 reply is decoded into
 * a combined token and stored for commit. If a master or application token already exists, it
 * returns true without asking the handler. The user callback is reset in a finally block, so the
 * entered credentials are cleared on success and on failure.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.ExtraFields;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequest;
import cern.accsoft.security.rba.login.ServerRequestException;
import cern.accsoft.security.rba.spi.Configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Login module that asks the callback handler for the application name and
 * user credentials and requests a new token from the server.
 *
 */
public class ExplicitLoginModule extends AbstractRBALoginModule {

    private static final Log LOGGER = LogFactory.getLog(ExplicitLoginModule.class);

    @Override
    public boolean login() throws LoginException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("RBAC: Attempting explicit login ...");
        }
        // An existing token from an earlier module or an earlier login satisfies this module, and
        // no server request is made.
        if (getMasterToken() != null || getAppToken() != null) {
            return true;
        }

        Map<RequestParameter, Object> params = new LinkedHashMap<RequestParameter, Object>();
        ApplicationCallback ac = new ApplicationCallback();
        SSOCallback sc = new SSOCallback();
        UserCallback uc = new UserCallback();
        try {
            try {
                // All three callbacks go to the handler in a single call, user first, then
                // application, then SSO.
                getCallbackHandler().handle(new Callback[] { uc, ac, sc });
                params.put(RequestParameter.TOKEN_FORMAT, TokenFormat.COMBINED.name());
                // SSO mode asks for a master token under the fixed application name "SSO" and
                // ignores the application callback's name; otherwise that name is required, and
                // role picker or local SSO asks for a local master token, while with neither no
                // TOKEN_TYPE is sent.
                if (ac.isUseSSO()) {
                    params.put(RequestParameter.APPLICATION, "SSO");
                    params.put(RequestParameter.TOKEN_TYPE, ExtraFields.TTYPE_MASTER);
                } else {
                    if (!ac.isSet()) {
                        throw new Exception("Missing application name");
                    }
                    params.put(RequestParameter.APPLICATION, ac.getName());
                    if (ac.isRolePickerEnabled() || ac.isUseLocalSSO()) {
                        params.put(RequestParameter.TOKEN_TYPE, ExtraFields.TTYPE_LOCAL_MASTER);
                    }
                }
                // Lifetime comes from the SSO callback in SSO mode, else from the application
                // callback.
                if (ac.isUseSSO()) {
                    params.put(RequestParameter.LIFETIME, sc.getLifetime());
                } else {
                    params.put(RequestParameter.LIFETIME, ac.getLifetime());
                }
                params.put(RequestParameter.ACCOUNT_NAME, Configuration.getInstance().getUsername());
                // Credentials are added only when the user callback was set; otherwise the request
                // carries just the local account name.
                if (uc.isSet()) {
                    params.put(RequestParameter.USER_NAME, uc.getName());
                    params.put(RequestParameter.PASSWORD, uc.getPassword());
                }

                ServerRequest request = new ServerRequestImpl();
                // The reply is Base64 text, decoded before it is parsed as a combined token.
                byte[] response = request.requestServer(params);
                RBAToken receivedToken = new RBAToken(TokenFormat.COMBINED, Base64.decodeBase64(response));
                storeToken(receivedToken);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("RBAC: Explicit login succeeded");
                }
                return true;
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
        } finally {
            // Runs on every exit path so the password held by the callback is cleared.
            uc.reset();
        }
    }
}
