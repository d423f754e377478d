/*
 * Requests a token without user credentials, sending only application name, token type, lifetime
 * and local account name. It returns true at once when a master or application token already
 * exists, and otherwise stores the decoded server reply for commit. A failed server request is
 * only logged and returns false, so the login context can go on with other modules; any other
 * failure, such as a missing application name, still throws LoginException.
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
 * requests a token without user credentials.
 *
 */
public class PingLoginModule extends AbstractRBALoginModule {

    private static final Log LOGGER = LogFactory.getLog(PingLoginModule.class);

    @Override
    public boolean login() throws LoginException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("RBAC: Attempting ping login ...");
        }
        if (getMasterToken() != null || getAppToken() != null) {
            return true;
        }

        Map<RequestParameter, Object> params = new LinkedHashMap<RequestParameter, Object>();
        ApplicationCallback ac = new ApplicationCallback();
        try {
            getCallbackHandler().handle(new Callback[] { ac });
            // The name is required even in SSO mode, and unlike the explicit login it is sent as
            // given rather than replaced.
            if (!ac.isSet()) {
                throw new Exception("Missing application name");
            }
            params.put(RequestParameter.TOKEN_FORMAT, TokenFormat.COMBINED.name());
            params.put(RequestParameter.APPLICATION, ac.getName());
            // SSO mode takes precedence: role picker or local SSO only selects a local master
            // token when SSO is off, and with none of them no TOKEN_TYPE is sent.
            if (ac.isUseSSO()) {
                params.put(RequestParameter.TOKEN_TYPE, ExtraFields.TTYPE_MASTER);
            } else if (ac.isRolePickerEnabled() || ac.isUseLocalSSO()) {
                params.put(RequestParameter.TOKEN_TYPE, ExtraFields.TTYPE_LOCAL_MASTER);
            }
            params.put(RequestParameter.LIFETIME, ac.getLifetime());
            params.put(RequestParameter.ACCOUNT_NAME, Configuration.getInstance().getUsername());

            ServerRequest request = new ServerRequestImpl();
            byte[] response = request.requestServer(params);
            RBAToken receivedToken = new RBAToken(TokenFormat.COMBINED, Base64.decodeBase64(response));
            storeToken(receivedToken);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("RBAC: Ping login succeeded");
            }
            return true;
        } catch (ServerRequestException ex) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Server request failed", ex);
            }
            // False means this module is ignored rather than failing the whole login.
            return false;
        } catch (Exception ex) {
            LOGGER.error("Login failed", ex);
            LoginException lx = new LoginException("Login failed: " + ex.getMessage());
            lx.initCause(ex);
            throw lx;
        }
    }
}
