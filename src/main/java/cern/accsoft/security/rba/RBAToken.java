package cern.accsoft.security.rba;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.keys.RBAKeyStore;
import cern.accsoft.security.rba.orb.SignatureTypeHelper;
import cern.accsoft.security.rba.orb.TokenFields;
import cern.accsoft.security.rba.orb.TokenFieldsHelper;
import cern.accsoft.security.rba.spi.AppPrincipalImpl;
import cern.accsoft.security.rba.spi.LocationPrincipalImpl;
import cern.accsoft.security.rba.spi.ServiceLocator;
import cern.accsoft.security.rba.spi.UserPrincipalImpl;
import cern.accsoft.security.rba.spi.exec.ExecutionService;
import cern.cmw.serializer.Serializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jacorb.config.JacORBConfiguration;
import org.jacorb.orb.BufferManager;
import org.jacorb.orb.CDRInputStream;
import org.jacorb.orb.CDROutputStream;

/**
 * RBAToken is an encoded form of token. It content can be accessed via plain JavaBean getters implemented by this
 * class. However you can't modify values of this fields in order to preserve it contents, after it was decoded
 * initially.
 * <p>
 * Moreover, RBA token scopes the validity of {@link TokenExpirationListener}s: upon expiration, notifications are
 * fired to listeners registered with an RBAToken and the RBAToken object itself is responsible for keeping track of
 * the listeners and managing the {@link #getEndTime()} events. This implies:
 * <li> registering a listener with a token that is already expired is not allowed
 * <li> clients should register token expiration listeners only for non-master tokens (aka application tokens)
 * <p>
 * The <code>tokenExpired()</code> callbacks are submitted to the execution service, so they run asynchronously.
 * Errors thrown by a callback are only logged.
 */
public final class RBAToken implements Serializable {
    private static final long serialVersionUID = -376146868388891764L;

    private static final Random random = new SecureRandom(); // used to generate serialId
    private static final Log LOGGER = LogFactory.getLog(RBAToken.class);

    /**
     * Event that the listeners are notified with happens when the token expiration time occurs, plus this parameter. The
     * event is fired a little beyond the expiration because {@link #isValid()} is sensitive to the millisecond.
     */
    private static final long EXPIRATION_TIMER_DELAY = 100; // milliseconds

    // Property 'decoded' may be restored via deserialization too, so don't save it.
    private byte[] encoded;
    private TokenFormat tokenFormat = TokenFormat.BINARY;
    private transient int bodySize;
    private transient int serialId;
    private transient Date authTime, endTime;
    private transient AppPrincipal app;
    private transient LocationPrincipal loc;
    private transient UserPrincipal user;
    private transient byte[] signature;
    private transient boolean decoded = false;
    private transient ExtraFields extra;
    private transient TokenType tokenType;
    private transient Set<TokenExpirationListener> listeners;
    private transient Timer expirationTimer;

    /**
     * Static initialization block that configures the codec...
     */
    static {
        try {
            BufferManager.configure(JacORBConfiguration.getConfiguration(null, null, false));
        } catch (Exception ex) {
            throw new RuntimeException("Can initialize RBATokenCodec", ex);
        }
    }

    /**
     * This constructor is used to create new tokens
     *
     * @param tokenFormat - the format of this token
     * @param lifeTime - token live time in minutes
     * @param app - application security principal
     * @param loc - location security principal
     * @param user - user security principal
     * @param sigKey - private key to sign token
     */
    public RBAToken(TokenFormat tokenFormat, int lifeTime, AppPrincipal app, LocationPrincipal loc, UserPrincipal user,
            PrivateKey sigKey) {
        this(tokenFormat, lifeTime, app, loc, user, sigKey, null);
    }

    /**
     * This constructor is used to create new tokens
     *
     * @param tokenFormat - the format to encode the token
     * @param lifeTime - token live time in minutes
     * @param app - application security principal
     * @param loc - location security principal
     * @param user - user security principal
     * @param sigKey - private key to sign token
     * @param extra - Java Bean that keeps some additional fields
     */
    public RBAToken(TokenFormat tokenFormat, int lifeTime, AppPrincipal app, LocationPrincipal loc, UserPrincipal user,
            PrivateKey sigKey, ExtraFields extra) {
        Assert.notNull(tokenFormat, "TokenFormat is null.");
        Assert.notNull(app, "AppPrincipal is null.");
        Assert.notNull(loc, "LocationPrincipal is null.");
        Assert.notNull(user, "UserPrincipal is null.");
        Assert.notNull(sigKey, "PrivateKey is null.");

        this.tokenFormat = tokenFormat;

        long t0 = System.currentTimeMillis() / 1000;
        long t1 = lifeTime >= 0 ? t0 + (lifeTime * 60L) : 0xffffffffL; // Infinite token has MAXINT expTime

        this.serialId = random.nextInt();
        this.authTime = new Date(t0 * 1000);
        this.endTime = new Date(t1 * 1000);
        this.app = app;
        this.loc = loc;
        this.user = user;
        this.extra = extra;
        this.tokenType = (extra == null) ? TokenType.APPLICATION : TokenType.fromIndex(extra.getTokenType());
        this.listeners = new LinkedHashSet<TokenExpirationListener>();

        this.encoded = encode(sigKey);
    }

    /**
     * This constructor is used to decode valid credentials
     */
    public RBAToken(TokenFormat tokenFormat, byte[] encoded) throws TokenFormatException {
        this(tokenFormat, encoded, 0, encoded.length);
    }

    /**
     * This constructor is used to decode valid credentials
     */
    public RBAToken(TokenFormat tokenFormat, byte[] encoded, int off, int len) throws TokenFormatException {
        Assert.notNull(tokenFormat, "TokenFormat is null.");
        Assert.isTrue(encoded != null && encoded.length > 0, "Encoded byte array is null/empty.");

        this.tokenFormat = tokenFormat;
        this.encoded = new byte[len];
        System.arraycopy(encoded, off, this.encoded, 0, len);
        decodeAndVerify();
    }

    /**
     * Searches in the current access control context for the authenticated subject RBA token, then checks this token
     * for validity (see {@link #isValid()}).
     */
    @Deprecated
    public static RBAToken getCredentials() {
        return getCredentials(0);
    }

    /**
     * Searches in the current access control context for the authenticated subject RBA token, then checks this token
     * for validity (see {@link #isValid(int)}).
     *
     * @param timeFrame - minimum time in seconds for that token must be valid
     */
    @Deprecated
    public static RBAToken getCredentials(int timeFrame) {
        Subject subj = Subject.getSubject(AccessController.getContext());
        return (subj == null) ? null : getCredentials(subj, timeFrame);
    }

    /**
     * Searches in the subject's credentials for the RBA token, then checks this token for validity (see
     * {@link #isValid()}).
     *
     * @param subj - the subject whose credentials we should search
     */
    @Deprecated
    public static RBAToken getCredentials(Subject subj) {
        return getCredentials(subj, 0);
    }

    /**
     * Searches in the subject's credentials for the RBA token, then checks this token for validity (see
     * {@link #isValid(int)}).
     *
     * @param subj - the subject whose credentials we should search
     * @param timeFrame - minimum time in seconds for that token must be valid
     */
    @Deprecated
    public static RBAToken getCredentials(Subject subj, int timeFrame) {
        Set<RBAToken> tokens = subj.getPrivateCredentials(RBAToken.class);
        for (RBAToken token : tokens) {
            if (TokenType.APPLICATION == token.getType() && token.isValid(timeFrame)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Return {@link TokenType} of this token. Tokens without extra fields are of type {@link TokenType#APPLICATION}.
     */
    public TokenType getType() {
        return tokenType;
    }

    /**
     * Token serial id
     */
    public int getSerialId() {
        return serialId;
    }

    /**
     * Time, when token authentication was performed
     */
    public Date getAuthTime() {
        return (Date) authTime.clone();
    }

    /**
     * Token expiration time
     */
    public Date getEndTime() {
        return (Date) endTime.clone();
    }

    /**
     * Last moment that an application token can be renewed till. By default this equals to {@link #getEndTime()}. You
     * may define a 'renew till' value using {@link ExtraFields} when you create the token.
     */
    public Date getRenewTill() {
        if (extra != null && extra.getRenewTill() != null) {
            return (Date) extra.getRenewTill().clone();
        }
        return getEndTime();
    }

    /**
     * Application principal
     */
    public AppPrincipal getApplication() {
        return app;
    }

    /**
     * Location principal
     */
    public LocationPrincipal getLocation() {
        return loc;
    }

    /**
     * User principal
     */
    public UserPrincipal getUser() {
        return user;
    }

    /**
     * Extra fields that are defined in this token
     */
    public ExtraFields getExtra() {
        return extra;
    }

    /**
     * Encoded token itself
     */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    /**
     * Check whether token still valid.
     */
    public boolean isValid() {
        return isValid(0);
    }

    /**
     * Check whether token still valid.
     */
    public boolean isValid(int timeFrame) {
        return endTime.getTime() > (System.currentTimeMillis() + timeFrame * 1000L);
    }

    /**
     * Verify, that token was signed with the passed public key keys[].
     *
     * @param keys - the array of public keys whose one must match
     */
    public boolean verify(PublicKey[] keys) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA1withRSA");
        byte[] body = getBody();

        for (int i = 0; i < keys.length; i++) {
            s.initVerify(keys[i]);
            s.update(body);
            if (s.verify(signature)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return serialId;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RBAToken) && (((RBAToken) o).serialId == serialId);
    }

    /**
     * Token expiration callbacks registration is only allowed for non-master tokens.
     */
    public void addExpirationListener(TokenExpirationListener listener) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addExpirationListener() START ...");
        }
        if (tokenType.isMaster()) {
            throw new IllegalStateException("Can't register token expiration listener for a master token");
        }
        if (!isValid()) {
            throw new IllegalStateException("Can't register token expiration listener, token is already expired");
        }
        synchronized (listeners) {
            listeners.add(listener);
            if (expirationTimer == null) {
                expirationTimer = new Timer("RBATokenExpirationTimer", true);
                expirationTimer.schedule(new TimerTask() {
                    public void run() {
                        fireExpirationListeners();
                    }
                }, new Date(endTime.getTime() + EXPIRATION_TIMER_DELAY));
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("addExpirationListener() END");
        }
    }

    public void removeExpirationListener(TokenExpirationListener listener) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeExpirationListener() START ...");
        }
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.isEmpty() && expirationTimer != null) {
                expirationTimer.cancel();
                expirationTimer.purge();
                expirationTimer = null;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeExpirationListener() END");
        }
    }

    public void removeExpirationListeners() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeExpirationListeners() START ...");
            LOGGER.debug("removeExpirationListeners() " + toString());
        }
        synchronized (listeners) {
            listeners.clear();
            if (expirationTimer != null) {
                expirationTimer.cancel();
                expirationTimer.purge();
                expirationTimer = null;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("removeExpirationListeners() END");
        }
    }

    @Override
    public String toString() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'@'HH:mm:ss");

        return "RBAToken[" + "serial=0x" + Long.toHexString(serialId & 0xffffffffL) + ";" + "authTime="
                + dateFormat.format(authTime) + ";" + "endTime=" + dateFormat.format(endTime) + ";" + "application="
                + app + ";" + "location=" + loc + ";" + "user=" + user + ";" + "extra=" + extra + "]";
    }

    private static int getBodyPaddingSize(int bodySize) {
        switch (bodySize % 4) {
        case 1:
            return 3;
        case 2:
            return 2;
        case 3:
            return 1;
        default:
            return 0;
        }
    }

    private byte[] encode(PrivateKey sigKey) {
        switch (tokenFormat) {
        case BINARY:
            return encodeUsingJacorb(sigKey);
        case TEXT:
            return encodeUsingSerializer(sigKey);
        case COMBINED:
            return encodeCombined(sigKey);
        default:
            throw new RuntimeException("TokenFormat value[" + tokenFormat + "] can't be handled.");
        }
    }

    private byte[] encodeUsingJacorb(PrivateKey sigKey) {
        CDROutputStream out = new CDROutputStream();

        try {
            TokenFields body = new TokenFields(serialId, (int) (authTime.getTime() / 1000),
                    (int) (endTime.getTime() / 1000), app.getName(), app.isCritical(),
                    app.getTimeout().intValue(), loc.getName(), loc.getAddress().getAddress(), loc.isAuthRequired(),
                    user.getName(), RoleUtils.getRoleNames(user.getRoles()),
                    (extra == null) ? new byte[0] : extra.getEncoded());

            TokenFieldsHelper.write(out, body);
            bodySize = out.size();

            // The body part of the token structure is padded to a 4-byte boundary
            // (CDR encapsulation marshaling) to stay compatible with the jacorb decoding.
            {
                int paddingSize = getBodyPaddingSize(bodySize);
                for (int i = 0; i < paddingSize; i++) {
                    out.write_boolean(false);
                }
                bodySize += paddingSize;
            }

            byte[] bodyEnc = out.getBufferCopy();
            signature = RBATokenUtils.sign(sigKey, bodyEnc);
            SignatureTypeHelper.write(out, signature);
            encoded = out.getBufferCopy();
            return encoded;
        } finally {
            out.close();
        }
    }

    private byte[] encodeUsingSerializer(PrivateKey sigKey) {
        RBATokenWrapper tokenFields = createWrapper();
        Serializer tokenSerializer = new Serializer();
        RBATokenUtils.serializeToken(tokenSerializer, tokenFields);
        String serializedBody = tokenSerializer.serialize();
        byte[] body = RBATokenUtils.getBytes(serializedBody);
        bodySize = body.length;
        signature = RBATokenUtils.sign(sigKey, body);
        byte[] signatureSize = RBATokenUtils.getBytes(signature.length);
        encoded = new byte[body.length + signature.length + signatureSize.length];
        System.arraycopy(body, 0, encoded, 0, body.length);
        System.arraycopy(signature, 0, encoded, body.length, signature.length);
        System.arraycopy(signatureSize, 0, encoded, body.length + signature.length, signatureSize.length);

        return encoded;
    }

    private byte[] encodeCombined(PrivateKey sigKey) {
        byte[] encJacorb = encodeUsingJacorb(sigKey);
        byte[] encJacorbSize = RBATokenUtils.getBytes(encJacorb.length);
        byte[] encSerial = encodeUsingSerializer(sigKey);
        byte[] combinedPrefix = RBATokenUtils.getBytes(TokenFormat.COMBINED.name());

        byte[] enc = new byte[combinedPrefix.length + encJacorbSize.length + encJacorb.length + encSerial.length];
        System.arraycopy(combinedPrefix, 0, enc, 0, combinedPrefix.length);
        System.arraycopy(encJacorbSize, 0, enc, combinedPrefix.length, encJacorbSize.length);
        System.arraycopy(encJacorb, 0, enc, combinedPrefix.length + encJacorbSize.length, encJacorb.length);
        System.arraycopy(encSerial, 0, enc, combinedPrefix.length + encJacorbSize.length + encJacorb.length,
                encSerial.length);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("encodeCombined(): encodedJacorbSize[" + encJacorb.length + "], encodedSerializerSize["
                    + encSerial.length + "], encodedSize[" + enc.length + "].");
        }
        return enc;
    }

    private void decode() throws TokenFormatException {
        switch (tokenFormat) {
        case BINARY:
            decodeUsingJacorb();
            break;
        case TEXT:
            decodeUsingSerializer();
            break;
        case COMBINED:
            decodeCombined();
            break;
        default:
            throw new RuntimeException("TokenFormat value[" + tokenFormat + "] can't be handled.");
        }
    }

    private void decodeUsingJacorb() throws TokenFormatException {
        if (decoded) {
            throw new IllegalStateException("Token already decoded!");
        }

        // jacorb decoding is serialized across threads by locking on a class of this package
        synchronized (TokenFieldsHelper.class) {
            decoded = true;
            CDRInputStream inp = new CDRInputStream(null, encoded.clone());

            try {
                TokenFields body = TokenFieldsHelper.read(inp);

                serialId = body.SerialId;
                authTime = new Date(body.AuthenticationTime * 1000L);
                endTime = new Date(body.ExpirationTime * 1000L);
                app = new AppPrincipalImpl(body.ApplicationName, body.ApplicationCritical, body.ApplicationTimeout);
                loc = new LocationPrincipalImpl(body.LocationName, InetAddress.getByAddress(body.LocationAddress),
                        body.LocationAuthReq);
                user = new UserPrincipalImpl(body.UserName, RoleUtils.createRoles(body.Roles));

                if (body.extraFields.length == 0) {
                    extra = null;
                } else {
                    extra = new ExtraFields(body.extraFields);
                }

                // The body part of the token structure is padded to a 4-byte boundary
                // (CDR encapsulation marshaling).
                bodySize = encoded.length - inp.available();
                switch (bodySize % 4) {
                case 1:
                    bodySize++;
                case 2:
                    bodySize++;
                case 3:
                    bodySize++;
                }

                signature = SignatureTypeHelper.read(inp);
            } catch (Exception ex) {
                throw new TokenFormatException("Invalid token format", ex);
            } finally {
                try {
                    inp.close();
                } catch (Exception ex) {
                } // ignored
            }
        }
    }

    private void decodeUsingSerializer() {
        decodeUsingSerializerImpl(encoded);
    }

    private void decodeUsingSerializerImpl(byte[] encodedToken) {
        if (decoded) {
            throw new IllegalStateException("Token already decoded");
        }

        RBATokenWrapper fields = RBATokenUtils.decodeToken(encodedToken);
        decoded = true;
        serialId = fields.getSerialId();
        authTime = new Date(fields.getAuthenticationTime() * 1000L);
        endTime = new Date(fields.getExpirationTime() * 1000L);
        app = new AppPrincipalImpl(fields.getApplicationName(), fields.isApplicationCritical(),
                fields.getApplicationTimeout());
        try {
            loc = new LocationPrincipalImpl(fields.getLocationName(),
                    InetAddress.getByAddress(fields.getLocationAddress()), fields.isLocationAuthReq());
        } catch (UnknownHostException exc) {
            throw new RuntimeException("Unknown host: [" + fields.getLocationAddress() + "]");
        }
        user = new UserPrincipalImpl(fields.getUserName(), fields.getRoles());
        bodySize = fields.getBodySize();
        signature = fields.getSignature();
        extra = null;
        if (fields.getExtraFields() != null) {
            ExtraFields.ExtraFieldsWrapper extraWrapper = fields.getExtraFields();
            extra = new ExtraFields(extraWrapper.getTokenType(), extraWrapper.getRolesHint(),
                    extraWrapper.getRenewTill());
        }
    }

    private void decodeCombined() {
        byte[] newToken = encoded;
        if (RBATokenUtils.isCombinedFormat(encoded)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Decoding token in COMBINED format.");
            }
            newToken = RBATokenUtils.extractNewToken(encoded);
        }
        decodeUsingSerializerImpl(newToken);
    }

    private void fireExpirationListeners() {
        ensureTokenExpired();
        // we shouldn't hold a lock to listeners collection while firing expiration notifications
        // because the action is performed asynchronously (and thus we never know when it is completed)
        Set<TokenExpirationListener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new LinkedHashSet<TokenExpirationListener>(listeners);
            listeners.clear();
            if (expirationTimer != null) {
                expirationTimer.cancel();
                expirationTimer.purge();
                expirationTimer = null;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Calling token expiration listeners");
        }
        ExecutionService service = ServiceLocator.getExecutionService();
        for (final TokenExpirationListener listener : listenersCopy) {
            service.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    try {
                        listener.tokenExpired();
                    } catch (Throwable ex) {
                        LOGGER.error("Error calling token expiration listener", ex);
                    }
                    return null;
                }
            });
        }
    }

    private void ensureTokenExpired() {
        if (isValid()) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("About to fire expiration notifications but token is still valid: " + toString());
            }
            try {
                Thread.sleep(EXPIRATION_TIMER_DELAY);
            } catch (InterruptedException exc) {
                LOGGER.error(exc);
            }
            if (isValid()) {
                throw new IllegalStateException("Waited for token to expire but it is still valid");
            }
        }
    }

    private void readObject(ObjectInputStream inp) throws IOException, ClassNotFoundException {
        inp.defaultReadObject();
        // the token is taken on the same terms as by the decoding constructor
        decodeAndVerify();
    }

    /**
     * Decodes the encoded token, checks its signature against the RBA servers' public keys and sets up the fields
     * that follow from it.
     */
    private void decodeAndVerify() throws TokenFormatException {
        decode();

        try {
            if (!verify(RBAKeyStore.getPublicKeys())) {
                throw new SignatureException("Token signature does not match any known public key");
            }
        } catch (Exception ex) {
            throw new TokenFormatException(ex);
        }

        this.tokenType = (extra == null) ? TokenType.APPLICATION : TokenType.fromIndex(extra.getTokenType());
        this.listeners = new LinkedHashSet<TokenExpirationListener>();
    }

    private byte[] getBody() {
        byte[] body = new byte[bodySize];
        byte[] encodedToken;
        if (tokenFormat == TokenFormat.BINARY || tokenFormat == TokenFormat.TEXT) {
            encodedToken = encoded;
        } else {
            encodedToken = RBATokenUtils.extractNewToken(encoded);
        }
        System.arraycopy(encodedToken, 0, body, 0, bodySize);
        return body;
    }

    private RBATokenWrapper createWrapper() {
        return new RBATokenWrapper(tokenFormat, serialId, (int) (authTime.getTime() / 1000),
                (int) (endTime.getTime() / 1000), app.getName(), app.isCritical(), app.getTimeout().intValue(),
                loc.getName(), loc.getAddress().getAddress(), loc.isAuthRequired(), user.getName(), user.getRoles(),
                extra != null ? extra.createWrapper() : null);
    }

    static final class RBATokenWrapper {
        private final TokenFormat tokenFormat;
        private final int serialId;
        private final int authenticationTime;
        private final int expirationTime;
        private final String applicationName;
        private final boolean applicationCritical;
        private final int applicationTimeout;
        private final String locationName;
        private final byte[] locationAddress;
        private final boolean locationAuthReq;
        private final String userName;
        private final Role[] roles;
        private final byte[] signature;
        private final ExtraFields.ExtraFieldsWrapper extraFields;
        private final int bodySize;

        private RBATokenWrapper(TokenFormat tokenFormat, int serialId, int authenticationTime, int expirationTime,
                String applicationName, boolean applicationCritical, int applicationTimeout, String locationName,
                byte[] locationAddress, boolean locationAuthReq, String userName, Role[] roles,
                ExtraFields.ExtraFieldsWrapper extraFields) {
            this(tokenFormat, serialId, authenticationTime, expirationTime, applicationName, applicationCritical,
                    applicationTimeout, locationName, locationAddress, locationAuthReq, userName, roles, null,
                    extraFields, Integer.MIN_VALUE);
        }

        RBATokenWrapper(TokenFormat tokenFormat, int serialId, int authenticationTime, int expirationTime,
                String applicationName, boolean applicationCritical, int applicationTimeout, String locationName,
                byte[] locationAddress, boolean locationAuthReq, String userName, Role[] roles, byte[] signature,
                ExtraFields.ExtraFieldsWrapper extraFields, int bodySize) {
            this.tokenFormat = tokenFormat;
            this.serialId = serialId;
            this.authenticationTime = authenticationTime;
            this.expirationTime = expirationTime;
            this.applicationName = applicationName;
            this.applicationCritical = applicationCritical;
            this.applicationTimeout = applicationTimeout;
            this.locationName = locationName;
            this.locationAddress = locationAddress;
            this.locationAuthReq = locationAuthReq;
            this.userName = userName;
            this.roles = roles;
            this.signature = signature;
            this.extraFields = extraFields;
            this.bodySize = bodySize;
        }

        TokenFormat getTokenFormat() {
            return tokenFormat;
        }

        int getSerialId() {
            return serialId;
        }

        int getAuthenticationTime() {
            return authenticationTime;
        }

        int getExpirationTime() {
            return expirationTime;
        }

        String getApplicationName() {
            return applicationName;
        }

        boolean isApplicationCritical() {
            return applicationCritical;
        }

        int getApplicationTimeout() {
            return applicationTimeout;
        }

        String getLocationName() {
            return locationName;
        }

        byte[] getLocationAddress() {
            return locationAddress;
        }

        boolean isLocationAuthReq() {
            return locationAuthReq;
        }

        String getUserName() {
            return userName;
        }

        Role[] getRoles() {
            return roles;
        }

        byte[] getSignature() {
            return signature;
        }

        ExtraFields.ExtraFieldsWrapper getExtraFields() {
            return extraFields;
        }

        int getBodySize() {
            return bodySize;
        }
    }

}
