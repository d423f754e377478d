/*
 * Stores master and application RBA tokens as private credentials of a JAAS Subject, and stores
 * each token's user as a principal. The getters scan the credentials by token type, optionally
 * skipping invalid tokens. The setters remove any token of the same type before adding the new
 * one. The clear methods detach expiration listeners before they drop tokens.
 * getPrivateCredentials(Class) returns a copy, so loops can remove from the live set safely.
 */
package cern.accsoft.security.rba.spi;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;

import java.security.AccessController;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The default implementation of the {@link RBASubject}.
 *
 */
public class RBASubjectImpl implements RBASubject {
    private static final Log LOGGER = LogFactory.getLog(RBASubjectImpl.class);

    private final Subject subject;

    /**
     * Default constructor.
     */
    public RBASubjectImpl() {
        // Uses the Subject bound to the current access control context, or a new empty Subject
        // when none is bound.
        this(obtainSubject());
    }

    /**
     * @param subject the JAAS Subject.
     */
    public RBASubjectImpl(Subject subject) {
        this.subject = subject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RBAToken getAppToken() {
        return getToken(false, true);
    }

    @Override
    public RBAToken getExpiredAppToken() {
        // The "expired" getters skip the validity filter, so they return a matching token whether
        // or not it is still valid.
        return getToken(false, false);
    }

    @Override
    public RBAToken getMasterToken() {
        return getToken(true, true);
    }

    @Override
    public RBAToken getExpiredMasterToken() {
        return getToken(true, false);
    }

    @Override
    public boolean hasValidAppToken() {
        RBAToken token = getAppToken();
        // False both when no application token is stored and when the stored one is no longer
        // valid.
        return (token != null && token.isValid());
    }

    @Override
    public boolean hasValidMasterToken() {
        RBAToken token = getMasterToken();
        return (token != null && token.isValid());
    }

    @Override
    public void setAppToken(RBAToken token) {
        setToken(token, false);
    }

    @Override
    public void setMasterToken(RBAToken token) {
        setToken(token, true);
    }

    @Override
    public void clear() {
        // Listeners are detached first so that removed tokens no longer notify anyone on expiry.
        Set<RBAToken> tokens = getSubject().getPrivateCredentials(RBAToken.class);
        for (RBAToken token : tokens) {
            token.removeExpirationListeners();
        }

        getSubject().getPrivateCredentials().removeAll(tokens);
        // Every principal is cleared, including any not added by this class.
        getSubject().getPrincipals().clear();
    }

    @Override
    public void clearAppToken() {
        // The unfiltered getter is used so that an already invalid token also gets its listeners
        // detached.
        RBAToken token = getExpiredAppToken();
        if (token != null) {
            token.removeExpirationListeners();
        }

        setAppToken(null);
    }

    @Override
    public void clearMasterToken() {
        // Unlike clearAppToken, this does not detach the master token's expiration listeners.
        setMasterToken(null);
    }

    @Override
    public void clearExpiredTokens() {
        Set<RBAToken> tokens = getSubject().getPrivateCredentials(RBAToken.class);
        for (RBAToken token : tokens) {
            if (!token.isValid()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("clearExpiredTokens() clearing expired token " + token);
                }
                token.removeExpirationListeners();
                getSubject().getPrivateCredentials().remove(token);
            }
        }
    }

    @Override
    public Subject getSubject() {
        return subject;
    }

    /**
     * @return the JAAS Subject from the current AccessController's context.
     */
    private static Subject obtainSubject() {
        // Subject.getSubject returns null when no Subject is bound, which is the case the fallback
        // covers.
        Subject subj = Subject.getSubject(AccessController.getContext());
        return subj == null ? new Subject() : subj;
    }

    /**
     * Retrieves the required token currently stored into the subject private credentials.
     */
    private RBAToken getToken(boolean getMaster, boolean valid) {
        // The first match in the set's iteration order is returned, so if several tokens of one
        // type were present, which one comes back is not fixed.
        Set<RBAToken> tokens = getSubject().getPrivateCredentials(RBAToken.class);
        for (RBAToken token : tokens) {
            if (valid && !token.isValid()) {
                continue;
            }
            if (getMaster && token.getType().isMaster()) {
                return token;
            }
            if (!getMaster && token.getType().isApplication()) {
                return token;
            }
        }
        return null;
    }

    /**
     * Sets the provided token into the subject, replacing if necessary an existing one of the same type.
     */
    private void setToken(RBAToken newToken, boolean isMaster) {
        if (newToken != null) {
            // Precondition: a non-null token must match the slot being set, a master token for
            // master and an application token for application.
            Assert.isTrue((isMaster && newToken.getType().isMaster()) || ((!isMaster && newToken.getType()
                    .isApplication())));
        }

        Set<RBAToken> tokens = getSubject().getPrivateCredentials(RBAToken.class);
        for (RBAToken currToken : tokens) {
            if (isMaster && currToken.getType().isMaster()) {
                getSubject().getPrivateCredentials().remove(currToken);
            } else if (!isMaster && currToken.getType().isApplication()) {
                getSubject().getPrivateCredentials().remove(currToken);
            }
        }

        // If there are no more tokens, remove all principals
        if (getSubject().getPrivateCredentials(RBAToken.class).isEmpty()) {
            getSubject().getPrincipals().clear();
        }

        // Add new token and corresponding user if it is not null
        if (newToken != null) {
            getSubject().getPrivateCredentials().add(newToken);
            // Principals form a set, so adding the same user again for a second token does not
            // duplicate it.
            getSubject().getPrincipals().add(newToken.getUser());
        }
    }

}
