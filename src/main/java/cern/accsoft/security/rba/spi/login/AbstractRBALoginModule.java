/*
 * Shared base for JAAS login modules that obtain an RBA token. Subclasses implement login() and
 * pass a received token to storeToken, which keeps it pending and also publishes it in the
 * shared-state map under a master or application key, so later modules in the same login see it.
 * commit() moves the pending token onto the wrapped subject, drops expired tokens and saves the
 * token cache if one is in shared state. abort() and logout() empty the shared map and the pending
 * token. initialize must run first, since every other method uses the subject, handler and map it
 * sets.
 */
package cern.accsoft.security.rba.spi.login;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.spi.RBASubjectImpl;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class offering some useful methods for subclasses.
 *
 */
public abstract class AbstractRBALoginModule implements LoginModule {

    private static final Log LOGGER = LogFactory.getLog(AbstractRBALoginModule.class);

    /**
     * Keys into the shared-state map; modules in one login context read and write the same map, so
     * these keys are how they pass tokens and the cache to each other.
     */
    protected static final String SHARED_STATE_TOKEN_CACHE = "token-cache";
    protected static final String SHARED_STATE_APPLICATION_TOKEN = "application-token";

    protected static final String SHARED_STATE_MASTER_TOKEN = "master-token";

    protected static final String SHARED_STATE_ROLE_PICKER_CANCELLED = "role-picker-cancelled";

    private RBASubject rbaSubject;
    private CallbackHandler handler;
    private Map<String, Object> sharedState;
    /**
     * Token obtained by this module's login and not yet committed; commit and abort set it back to
     * null.
     */
    protected RBAToken token;

    @Override
    public void initialize(final Subject subject, final CallbackHandler handler, final Map<String, ?> sharedState,
            final Map<String, ?> options) {
        Assert.notNull(subject);
        Assert.notNull(handler);
        Assert.notNull(sharedState);
        Assert.notNull(options);
        this.rbaSubject = new RBASubjectImpl(subject);
        this.handler = handler;
        // Unchecked cast so that subclasses can put tokens and the cache into the map the login
        // context supplies.
        this.sharedState = (Map<String, Object>) sharedState;
    }

    @Override
    public boolean commit() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("commit() START ...");
        }
        // Runs before the null check, so the published application token is removed and the
        // handler is told to reset whether or not this module has a token.
        resetCallback();
        if (token == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("commit() token null, END");
            }
            // False tells the login context that this module takes no part in the commit.
            return false;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Obtained " + token.getType().name() + " token: #0x"
                    + Integer.toHexString(token.getSerialId()));
        }
        // Same master-or-application rule as storeToken decides which slot on the subject the
        // token fills.
        if (token.getType().isMaster()) {
            rbaSubject.setMasterToken(token);
        } else {
            rbaSubject.setAppToken(token);
        }
        rbaSubject.clearExpiredTokens();
        // Clearing the pending token means a second commit without a new login returns false.
        token = null;
        saveMasterToken();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("commit() END");
        }
        return true;
    }

    @Override
    public boolean abort() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Login aborted");
        }
        resetCallback();
        // Empties the whole map, including tokens and the cache put there by other modules.
        sharedState.clear();
        token = null;
        return true;
    }

    @Override
    public boolean logout() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Explicit logout");
        }
        sharedState.clear();
        token = null;
        // Unlike abort, logout also drops the tokens already held by the subject.
        rbaSubject.clear();
        return true;
    }

    protected void storeToken(final RBAToken newToken) {
        // The assert only checks when assertions are enabled; a null here otherwise fails on the
        // next line.
        assert newToken != null;
        this.token = newToken;
        if (token.getType().isMaster()) {
            sharedState.put(SHARED_STATE_MASTER_TOKEN, token);
        } else {
            sharedState.put(SHARED_STATE_APPLICATION_TOKEN, token);
        }
    }

    protected RBAToken getAppToken() {
        // A token published by a module earlier in this login wins over the one already on the
        // subject; null when neither exists.
        RBAToken result = (RBAToken) sharedState.get(SHARED_STATE_APPLICATION_TOKEN);
        if (result == null) {
            result = rbaSubject.getAppToken();
        }
        return result;
    }

    protected RBAToken getMasterToken() {
        RBAToken result = (RBAToken) sharedState.get(SHARED_STATE_MASTER_TOKEN);
        if (result == null) {
            result = rbaSubject.getMasterToken();
        }
        return result;
    }

    protected RBASubject getRbaSubject() {
        return rbaSubject;
    }

    protected Map<String, Object> getSharedState() {
        return sharedState;
    }

    protected CallbackHandler getCallbackHandler() {
        return handler;
    }

    private void resetCallback() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("resetCallback() START ...");
        }
        sharedState.remove(SHARED_STATE_APPLICATION_TOKEN);
        try {
            // Handler exceptions are swallowed, so a handler that cannot handle ResetCallback does
            // not stop commit or abort.
            handler.handle(new Callback[] { new ResetCallback() });
        } catch (Exception ex) {
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("resetCallback() END");
        }
    }

    private void saveMasterToken() {
        // The cache is present only if some module stored it under this key, as SSOLoginModule
        // does in SSO mode; a save failure is logged and commit still succeeds.
        TokenCache cache = (TokenCache) sharedState.get(SHARED_STATE_TOKEN_CACHE);
        if (cache != null) {
            try {
                cache.save();
            } catch (IOException ex) {
                LOGGER.error("Can't save cached MASTER token", ex);
            }
        }
    }
}
