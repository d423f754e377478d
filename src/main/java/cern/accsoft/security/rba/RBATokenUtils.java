/*
 * Converts RBA token fields to and from the Serializer text format and splits raw token bytes into
 * their parts. An encoded token is the UTF-8 serialized body, then a signature, then the signature
 * length as a 4-byte little-endian int. decodeToken checks the overall size, cuts the signature
 * and body from the tail, and reads each named field back. serializeToken writes the same keys
 * that decodeToken reads, with extra fields nested as a second serialized string stored as a byte
 * array. extractNewToken strips a combined-format wrapper, and sign produces SHA1withRSA
 * signatures over a body.
 */
package cern.accsoft.security.rba;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.spi.RoleImpl;
import cern.cmw.serializer.Serializer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for the RBA token operations.
 */
public abstract class RBATokenUtils {

    /**
     * Used only for debug output of serialized strings; each use is guarded by isDebugEnabled, so
     * the string concatenation is skipped when debug is off.
     */
    private static final Log LOGGER = LogFactory.getLog(RBATokenUtils.class);

    /** Name of the charset used to encode Strings. */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * Exact signature length in bytes that decoding accepts; extractSignatureSize rejects any
     * other stored length.
     */
    private static final int SIGNATURE_SIZE = 64;

    /**
     * Width of the trailing little-endian int that holds the signature length.
     */
    private static final int SIGNATURE_LENGTH_SIZE = 4;

    /**
     * Width of every encoded int, including the old-token size in a combined token; toInt accepts
     * only arrays of exactly this length.
     */
    private static final int TOKEN_LENGTH_SIZE = 4;

    /** Prefix to be put in front of combined format token. */
    private static final String COMBINED_TOKEN_PREFIX = TokenFormat.COMBINED.name();

    // Serialization fields
    private static final String SERIAL_ID = "SerialId";

    /**
     * These field-name constants are the keys shared by the serialize and decode methods, so
     * renaming one stops tokens written under the previous key from being read.
     */
    private static final String AUTHENTICATION_TIME = "AuthenticationTime";

    private static final String EXPIRATION_TIME = "ExpirationTime";

    private static final String APPLICATION_NAME = "ApplicationName";

    private static final String APPLICATION_CRITICAL = "ApplicationCritical";

    private static final String APPLICATION_TIMEOUT = "ApplicationTimeout";

    private static final String LOCATION_NAME = "LocationName";

    private static final String LOCATION_ADDRESS = "LocationAddress";

    private static final String LOCATION_AUTH_REQ = "LocationAuthReq";

    private static final String USERNAME = "UserName";

    private static final String ROLES = "Roles";

    private static final String EXTRA_FIELDS = "ExtraFields";

    private static final String TOKEN_TYPE = "TokenType";

    private static final String ROLES_HINT = "RolesHint";

    /**
     * Written as an int array parallel to ROLES_HINT; decodeExtraFields builds hint roles only
     * when both arrays exist and have equal lengths.
     */
    private static final String ROLES_EXPIRATION = "RolesExpiration";

    /**
     * Stored as epoch milliseconds from Date.getTime, and only when a renew-till date is set.
     */
    private static final String RENEW_TILL = "RenewTill";

    /**
     * The private constructor on an abstract class means the utility cannot be instantiated or
     * subclassed from other classes.
     */
    private RBATokenUtils() {

    }

    public static byte[] getBytes(final String input) {
        // Null input yields an empty array rather than failing, so an absent string encodes as
        // zero bytes.
        if (input == null) {
            return new byte[0];
        }
        try {
            return input.getBytes(CHARSET_NAME);
        } catch (final UnsupportedEncodingException exc) {
            // Should never happen
            throw new RuntimeException(exc);
        }
    }

    /**
     * Encodes an int in 4 bytes, least significant first; for example, 64 becomes {64, 0, 0, 0}.
     * This is the inverse of toInt.
     */
    public static byte[] getBytes(final int input) {
        final ByteBuffer bBuf = ByteBuffer.allocate(TOKEN_LENGTH_SIZE);
        bBuf.order(ByteOrder.LITTLE_ENDIAN);
        bBuf.putInt(input);
        return bBuf.array();
    }

    public static String toString(final byte[] encoded) {
        // Null and empty arrays both map to null, so a zero-length body or extra-fields blob gives
        // no string.
        if (encoded == null || encoded.length == 0) {
            return null;
        }
        try {
            return new String(encoded, CHARSET_NAME);
        } catch (UnsupportedEncodingException exc) {
            throw new RuntimeException("Could not convert bytes into String using charset: " + CHARSET_NAME, exc);
        }
    }

    public static int toInt(final byte[] encoded) {
        Assert.notNull(encoded, "Encoded byte array is null");
        // Rejects anything but exactly 4 bytes, so the little-endian read never runs short and
        // never ignores trailing bytes.
        Assert.isTrue(encoded.length == TOKEN_LENGTH_SIZE, "encoded byte array length = " + encoded.length
                + ", but must be = " + TOKEN_LENGTH_SIZE);

        final ByteBuffer bBuf = ByteBuffer.wrap(encoded);
        bBuf.order(ByteOrder.LITTLE_ENDIAN);

        return bBuf.getInt();
    }

    /**
     * Layout of a combined token: the prefix "COMBINED" (8 bytes), a 4-byte little-endian
     * old-token size, the old token, then the new token. For a 300-byte input with an old size of
     * 100, the new token is 300 − 8 − 4 − 100 = 188 bytes, copied from offset 112. Input without
     * the prefix is returned unchanged.
     */
    public static byte[] extractNewToken(final byte[] combinedToken) {
        RBATokenUtils.assertTokenBytes(combinedToken);
        final byte[] newToken;
        if (isCombinedFormat(combinedToken)) {
            int prefixLength = COMBINED_TOKEN_PREFIX.length();
            byte[] oldTokenSizeBytes = new byte[TOKEN_LENGTH_SIZE];
            System.arraycopy(combinedToken, prefixLength, oldTokenSizeBytes, 0, oldTokenSizeBytes.length);
            int oldTokenSize = toInt(oldTokenSizeBytes);
            final int maxOldTokenSize = combinedToken.length - prefixLength - oldTokenSizeBytes.length;
            // Bounds the stored size so that a corrupt or negative value cannot make the new-token
            // length negative or push the copy past the end of the array.
            Assert.isTrue(oldTokenSize >= 0 && oldTokenSize <= maxOldTokenSize, "Extracted oldTokenSize["
                    + oldTokenSize + "] must be between 0 and " + maxOldTokenSize);
            newToken = new byte[combinedToken.length - prefixLength - oldTokenSizeBytes.length - oldTokenSize];
            System.arraycopy(combinedToken, prefixLength + oldTokenSizeBytes.length + oldTokenSize, newToken, 0,
                    newToken.length);
        } else {
            newToken = combinedToken;
        }
        // The extracted new token must itself pass the length check, so a combined token with too
        // short a tail is rejected here.
        RBATokenUtils.assertTokenBytes(newToken);
        return newToken;
    }

    public static byte[] sign(final PrivateKey privateKey, final byte[] body) {
        try {
            // The signature algorithm is fixed. Any GeneralSecurityException, such as one caused
            // by an unsuitable key, surfaces as a RuntimeException.
            final Signature sign = Signature.getInstance("SHA1withRSA");
            sign.initSign(privateKey);
            sign.update(body);
            return sign.sign();
        } catch (final GeneralSecurityException gse) {
            throw new RuntimeException("Security exception while signing the token: " + gse.getMessage(), gse);
        }
    }

    /**
     * Appends the token's fields to a serializer supplied by the caller, which produces the final
     * string. Extra fields go into a separate Serializer, whose output is turned into UTF-8 bytes
     * and stored as a byte array; decodeExtraFields reverses this.
     */
    public static void serializeToken(final Serializer serializer, final RBAToken.RBATokenWrapper fields) {
        serializer.append(SERIAL_ID, fields.getSerialId());
        serializer.append(AUTHENTICATION_TIME, fields.getAuthenticationTime());
        serializer.append(EXPIRATION_TIME, fields.getExpirationTime());

        serializer.append(APPLICATION_NAME, fields.getApplicationName());
        serializer.append(APPLICATION_CRITICAL, fields.isApplicationCritical());
        serializer.append(APPLICATION_TIMEOUT, fields.getApplicationTimeout());

        serializer.append(LOCATION_NAME, fields.getLocationName());
        serializer.appendArray(LOCATION_ADDRESS, fields.getLocationAddress());
        serializer.append(LOCATION_AUTH_REQ, fields.isLocationAuthReq());

        serializer.append(USERNAME, fields.getUserName());
        // Only role names are written, and decodeToken recreates roles from the names alone.
        serializer.appendArray(ROLES, RoleUtils.getRoleNames(fields.getRoles()));
        // EXTRA_FIELDS is omitted when there are none; decodeToken checks exists before reading
        // it.
        if (fields.getExtraFields() != null) {
            final Serializer extraFieldsSerializer = new Serializer();
            serializeExtraFields(extraFieldsSerializer, fields.getExtraFields());
            serializer.appendArray(EXTRA_FIELDS, getBytes(extraFieldsSerializer.serialize()));
        }// end if
    }

    /**
     * Writes the token type, parallel role-name and lifetime arrays taken from the roles hint, and
     * the renew-till time in milliseconds when one is present.
     */
    public static void serializeExtraFields(final Serializer serializer, final ExtraFields.ExtraFieldsWrapper fields) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("serializeExtraFields(): TokenType[" + fields.getTokenType() + "], RolesHint["
                    + fields.getRolesHint() + "], RenewTill[" + fields.getRenewTill() + "]");
        }// end if
        serializer.append(TOKEN_TYPE, fields.getTokenType());
        serializer.appendArray(ROLES_HINT, RoleUtils.getRoleNames(fields.getRolesHint()));
        serializer.appendArray(ROLES_EXPIRATION, RoleUtils.getRoleLifetimes(fields.getRolesHint()));
        if (fields.getRenewTill() != null) {
            serializer.append(RENEW_TILL, fields.getRenewTill().getTime());
        }// end if
    }

    /**
     * Splits the raw token, parses the UTF-8 body with Serializer, and builds a wrapper whose
     * first argument is null and whose last is the body length. The signature is only extracted
     * and carried in the wrapper. For example, a 200-byte token yields a 132-byte body, a
     * signature at bytes 132 to 195, and the length field at bytes 196 to 199.
     */
    public static RBAToken.RBATokenWrapper decodeToken(final byte[] encodedToken) {
        RBATokenUtils.assertTokenBytes(encodedToken);

        // Both extractions re-read and check the trailing length, so a size other than 64 fails
        // before any parsing.
        final byte[] signature = extractSignature(encodedToken);
        final byte[] body = extractBody(encodedToken);

        final String encodedBodyStr = toString(body);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Encoded body: [" + encodedBodyStr + "]");
        }// end if

        final Serializer decoder = new Serializer(encodedBodyStr);
        final int serialId = decoder.getInt(SERIAL_ID);

        final int authenticationTime = decoder.getInt(AUTHENTICATION_TIME);
        final int expirationTime = decoder.getInt(EXPIRATION_TIME);

        final String applicationName = decoder.getString(APPLICATION_NAME);
        final boolean applicationCritical = decoder.getBool(APPLICATION_CRITICAL);
        final int applicationTimeout = decoder.getInt(APPLICATION_TIMEOUT);

        final String locationName = decoder.getString(LOCATION_NAME);
        final byte[] locationAddress = decoder.getByteArray(LOCATION_ADDRESS);
        final boolean locationAuthReq = decoder.getBool(LOCATION_AUTH_REQ);

        final String userName = decoder.getString(USERNAME);
        final String[] roles = decoder.getStringArray(ROLES);
        ExtraFields.ExtraFieldsWrapper extraFields = null;
        // For tokens without extra fields, extraFields stays null.
        if (decoder.exists(EXTRA_FIELDS)) {
            extraFields = decodeExtraFields(decoder.getByteArray(EXTRA_FIELDS));
        }// end if
        return new RBAToken.RBATokenWrapper(null, serialId, authenticationTime,
                expirationTime, applicationName, applicationCritical, applicationTimeout, locationName,
                locationAddress, locationAuthReq, userName, RoleUtils.createRoles(roles), signature, extraFields,
                body.length);
    }

    /**
     * Returns null for null or empty input. Missing role-hint arrays, or arrays of unequal length,
     * leave rolesHint null rather than failing, and a missing renew-till leaves that date null.
     */
    public static ExtraFields.ExtraFieldsWrapper decodeExtraFields(final byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            return null;
        }// end if
        final String encodedStr = toString(encoded);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Encoded ExtraFields: [" + encodedStr + "]");
        }// end if
        final Serializer decoder = new Serializer(encodedStr);

        // The token type is the one extra field read unconditionally; the keys below are optional.
        final byte tokenType = decoder.getByte(TOKEN_TYPE);
        String[] rolesNames = null;
        if (decoder.exists(ROLES_HINT)) {
            rolesNames = decoder.getStringArray(ROLES_HINT);
        }// end if
        int[] rolesExpiration = null;
        if (decoder.exists(ROLES_EXPIRATION)) {
            rolesExpiration = decoder.getIntArray(ROLES_EXPIRATION);
        }// end if
        Role[] rolesHint = null;
        if (rolesNames != null && rolesExpiration != null && rolesNames.length == rolesExpiration.length) {
            rolesHint = new Role[rolesNames.length];
            for (int i = 0; i < rolesHint.length; i++) {
                rolesHint[i] = new RoleImpl(rolesNames[i], rolesExpiration[i]);
            }// end for
        }// end if

        Date renewTill = null;
        if (decoder.exists(RENEW_TILL)) {
            renewTill = new Date(decoder.getLong(RENEW_TILL));
        }// end if
        return new ExtraFields.ExtraFieldsWrapper(tokenType, rolesHint, renewTill);
    }

    /**
     * Package-private check that the first eight bytes, decoded as UTF-8 and upper-cased, equal
     * "COMBINED", so matching ignores case. The length assertion guarantees the array is long
     * enough for the prefix copy.
     */
    static boolean isCombinedFormat(final byte[] encodedToken) {
        RBATokenUtils.assertTokenBytes(encodedToken);
        final byte[] combinedPrefix = new byte[COMBINED_TOKEN_PREFIX.length()];
        System.arraycopy(encodedToken, 0, combinedPrefix, 0, combinedPrefix.length);
        // A conversion failure leaves the empty string, which never equals the prefix, so the
        // token is treated as not combined.
        String prefixStr = "";
        try {
            prefixStr = toString(combinedPrefix);
        } catch (RuntimeException exc) {
            // keep the empty prefix: not a combined token
        }// end try-catch
        return COMBINED_TOKEN_PREFIX.equals(prefixStr.toUpperCase());
    }

    /**
     * Requires more than 68 bytes: 64 for the signature, 4 for the length field, and at least one
     * byte of body.
     */
    private static void assertTokenBytes(final byte[] encodedToken) {
        Assert.isTrue(encodedToken != null, "Encoded token byte array is null.");
        Assert.isTrue(encodedToken.length > SIGNATURE_SIZE + SIGNATURE_LENGTH_SIZE,
                "Encoded token is too short: " + encodedToken.length + " bytes, must be > "
                        + (SIGNATURE_SIZE + SIGNATURE_LENGTH_SIZE));
    }

    /**
     * The body is everything before the signature and its length field; for a 100-byte token, it
     * is the first 32 bytes.
     */
    private static byte[] extractBody(final byte[] encodedToken) {
        // Extract the size of the signature from the last 4 bytes of the encoded token
        int signatureSize = extractSignatureSize(encodedToken);
        // Extract the message content from the encoded token
        byte[] body = new byte[encodedToken.length - SIGNATURE_LENGTH_SIZE - signatureSize];
        System.arraycopy(encodedToken, 0, body, 0, body.length);
        return body;
    }

    /**
     * Copies the 64 bytes that sit just before the trailing length field.
     */
    private static byte[] extractSignature(final byte[] encodedToken) {
        // Extract the size of the signature from the last 4 bytes of the encoded token
        int signatureSize = extractSignatureSize(encodedToken);
        // Extract the signature from the encoded token
        byte[] signature = new byte[signatureSize];
        System.arraycopy(encodedToken, encodedToken.length - SIGNATURE_LENGTH_SIZE - signature.length, signature, 0,
                signature.length);
        return signature;
    }

    /**
     * Reads the last 4 bytes as a little-endian int and accepts only 64.
     */
    private static int extractSignatureSize(final byte[] encodedToken) {
        // Extract the size of the signature from the last 4 bytes of the encoded token
        byte[] signatureSizeBytes = new byte[SIGNATURE_LENGTH_SIZE];
        System.arraycopy(encodedToken, encodedToken.length - signatureSizeBytes.length, signatureSizeBytes, 0,
                signatureSizeBytes.length);
        int signatureSize = toInt(signatureSizeBytes);
        Assert.isTrue(signatureSize == SIGNATURE_SIZE, "Extracted signatureSize[" + signatureSize
                + "] != SIGNATURE_SIZE[" + SIGNATURE_SIZE + "]");
        return signatureSize;
    }
}
