package cern.accsoft.security.rba;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.authorization.AccessChecker;
import cern.accsoft.security.rba.authorization.AccessException;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequest;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.login.ServerRequestImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A facade for RBA MCS (message signing) capabilities.
 * 
 */
public class MCS {

    private static final Log LOGGER = LogFactory.getLog(MCS.class);

    private final KeyFactory keyFac;

    /**
     * Create the MCS facade and initialize the RSA key factory.
     */
    public MCS() {
        // The configuration is read only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("MCS-Client: rbac.test.setup=" + Configuration.getInstance().useTestSetup());
        }
        try {
            // RSA key factories are required on every Java SE platform, so the catch branch is not
            // expected to run.
            this.keyFac = KeyFactory.getInstance("RSA");

        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Can't initialize key generator", ex);
        }
    }

    /**
     * @deprecated use {@link #MCS()}
     **/
    @Deprecated
    public MCS(String configuration) throws MCSException {
        // The configuration argument is ignored, and this behaves exactly like the no-argument
        // constructor.
        this();
    }

    /**
     * Check user/token permission: can set value of RBA-protected control system attribute.
     * 
     * @param token
     *            user token
     * @param className
     *            device class name
     * @param deviceName
     *            device name
     * @param propertyName
     *            property name
     * @return true if access permitted
     * @throws AccessException
     *             failed to fetch access permission
     */
    public boolean isAuthorized(RBAToken token, String className, String deviceName, String propertyName)
            throws AccessException {

        AccessChecker checker = new AccessChecker();
        // Authorization here always checks the "set" action.
        return checker.isAuthorized(token, className, deviceName, propertyName, "set");
    }

    /**
     * Get a signature for a message from the RBA server.
     * 
     * @param token
     *            user's token
     * @param sausage
     *            message
     * @return signature returned by the server
     * @throws MCSException
     *             exception occurred at server
     * @throws IOException
     *             failed to contact
     */
    public byte[] sign(RBAToken token, byte[] sausage) throws MCSException, IOException {

        Assert.notNull(token, "Token is null.");
        Assert.notNull(sausage, "Sausage is null.");

        // A token with no roles or several roles is rejected before any server request is made.
        Assert.isTrue(token.getUser().getRoles().length == 1, "Token must have only 1 role.");

        // LinkedHashMap keeps the parameters in insertion order when the request iterates them.
        Map<RequestParameter, Object> params = new LinkedHashMap<RequestParameter, Object>();
        params.put(RequestParameter.SERVER_ADDR_SUFFIX, "mcs-sign");
        params.put(RequestParameter.TOKEN_FORMAT, TokenFormat.COMBINED.name());

        // The token and the message both travel Base64-encoded, and the server's reply is
        // Base64-decoded before it is returned.
        byte[] encodedToken = Base64.encodeBase64(token.getEncoded());
        params.put(RequestParameter.TOKEN, encodedToken);

        byte[] encSausage = Base64.encodeBase64(sausage);
        params.put(RequestParameter.SIGN_BUFFER, encSausage);

        // Inside this block every failure, including I/O errors from the request, is logged and
        // rethrown as MCSException.
        try {
            ServerRequest request = new ServerRequestImpl();
            byte[] encoded = request.requestServer(params);
            return Base64.decodeBase64(encoded);

        } catch (Exception ex) {
            LOGGER.error(ex);
            throw new MCSException(ex);
        }
    }

    /**
     * Verify user message signature produced by RBA server.
     * 
     * @param sausage
     *            original message
     * @param signature
     *            signature
     * @param publicKey
     *            server's public key
     * @return true if verified
     * @throws GeneralSecurityException
     *             security problem
     */
    public boolean verify(byte[] sausage, byte[] signature, PublicKey publicKey) throws GeneralSecurityException {
        // The algorithm must match the one the server signs with. A mismatch usually makes verify
        // return false rather than throw. A key that is not an RSA key raises InvalidKeyException.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        sig.update(sausage, 0, sausage.length);
        return sig.verify(signature);
    }

    /**
     * Get RBA server's digital (public key) for the property
     * 
     * @param className
     *            device class name
     * @param deviceName
     *            device name
     * @param propertyName
     *            property name
     * @return public key
     * @throws MCSException
     *             error contacting RBA server
     * @throws IOException
     *             connectivity error
     */
    public PublicKey getMCSPublicKey(String className, String deviceName, String propertyName) throws MCSException,
            IOException {

        // All three names must be non-empty, or the request is never sent.
        Assert.hasText(className, "Class name is null/empty");
        Assert.hasText(deviceName, "Device name is null/empty");
        Assert.hasText(propertyName, "Property name is null/empty");

        Map<RequestParameter, Object> params = new LinkedHashMap<RequestParameter, Object>();
        params.put(RequestParameter.SERVER_ADDR_SUFFIX, "mcs-public-key");
        params.put(RequestParameter.CLASS, className);
        params.put(RequestParameter.DEVICE, deviceName);
        params.put(RequestParameter.PROPERTY, propertyName);

        return getMCSPublicKeyImpl(params);
    }

    /**
     * Get RBA server's digital (public) key for general RBA-protected resource.
     * 
     * @param roleName
     *            RBA role name
     * @return public key
     * @throws MCSException
     *             error contacting RBAServer
     * @throws IOException
     *             I/O error
     */
    public PublicKey getMCSPublicKey(String roleName) throws MCSException, IOException {

        Assert.hasText(roleName, "Role name is null/empty");

        Map<RequestParameter, Object> params = new LinkedHashMap<RequestParameter, Object>();
        params.put(RequestParameter.SERVER_ADDR_SUFFIX, "mcs-public-key");
        params.put(RequestParameter.MCS_ROLE, roleName);

        return getMCSPublicKeyImpl(params);
    }

    /**
     * Shared path for both key lookups. The reply must be Base64 of an X.509-encoded RSA public
     * key. Malformed data ends as MCSException.
     */
    private PublicKey getMCSPublicKeyImpl(Map<RequestParameter, Object> params) throws MCSException {
        try {
            ServerRequest request = new ServerRequestImpl();
            byte[] encoded = request.requestServer(params);
            byte[] decoded = Base64.decodeBase64(encoded);

            return keyFac.generatePublic(new X509EncodedKeySpec(decoded));

        } catch (Exception ex) {
            LOGGER.error(ex);
            throw new MCSException(ex);
        }
    }

}
