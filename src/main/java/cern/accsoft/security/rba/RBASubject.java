package cern.accsoft.security.rba;

import javax.security.auth.Subject;

/**
 * Keeps the application and master RBA tokens of a JAAS Subject.
 */
public interface RBASubject {

    /** The valid application token, or null */
    RBAToken getAppToken();

    /** The application token, valid or expired, or null */
    RBAToken getExpiredAppToken();

    /** The valid master token, or null */
    RBAToken getMasterToken();

    /** The master token, valid or expired, or null */
    RBAToken getExpiredMasterToken();

    /** Whether a valid application token is kept */
    boolean hasValidAppToken();

    /** Whether a valid master token is kept */
    boolean hasValidMasterToken();

    /** Replaces the application token; null removes it */
    void setAppToken(RBAToken token);

    /** Replaces the master token; null removes it */
    void setMasterToken(RBAToken token);

    /** Removes all tokens and principals */
    void clear();

    /** Removes the application token */
    void clearAppToken();

    /** Removes the master token */
    void clearMasterToken();

    /** Removes the tokens that are no longer valid */
    void clearExpiredTokens();

    /** The JAAS Subject that keeps the tokens */
    Subject getSubject();
}
