package cern.accsoft.security.rba;

/**
 * Types of RBA tokens, indexed as the {@link ExtraFields} TTYPE_* values.
 */
public enum TokenType {
    /** Application token. */
    APPLICATION,
    /** Master token. */
    MASTER,
    /** Local master token. */
    LOCAL_MASTER;

    /**
     * The type of the given ExtraFields TTYPE_* index.
     */
    public static TokenType fromIndex(int index) {
        switch (index) {
        case ExtraFields.TTYPE_APPLICATION:
            return APPLICATION;
        case ExtraFields.TTYPE_MASTER:
            return MASTER;
        case ExtraFields.TTYPE_LOCAL_MASTER:
            return LOCAL_MASTER;
        default:
            throw new IllegalArgumentException("Unknown token type: " + index);
        }
    }

    /**
     * Whether this is a master token type (MASTER or LOCAL_MASTER)
     */
    public boolean isMaster() {
        return this != APPLICATION;
    }

    /**
     * Whether this is the application token type
     */
    public boolean isApplication() {
        return this == APPLICATION;
    }
}
