package cern.accsoft.security.rba;

/**
 * Various formats in which RBATokens might be encoded.
 */
public enum TokenFormat {
    /** Binary encoding of the RBA Token. */
    BINARY,
    /** String encoding of the RBA Token. */
    TEXT,
    /** Combined format token: specific prefix + old token size + old token + new token. */
    COMBINED;
}
