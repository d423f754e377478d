package cern.accsoft.security.rba.spi.login;

import cern.accsoft.security.rba.RBASubject;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.TokenType;
import cern.accsoft.security.rba.keys.RBAKeyStore;
import cern.accsoft.security.rba.spi.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Centralised collection of access tokens. Tokens are stored in the token cache file given by the configuration.
 * <p>
 * Only {@link cern.accsoft.security.rba.TokenType#MASTER} tokens are cached
 */

public class TokenCache {

    // maximum file length prevents out of memory error for the case of invalid file
    // and speeds up reading
    private static final int MAX_FILE_SIZE = 32 * 1024;

    private static final Log LOGGER = LogFactory.getLog(TokenCache.class);

    private final RBASubject rbaSubject;

    /**
     * Constructor.
     * 
     * @param subj associated subject
     */
    TokenCache(RBASubject subj) {
        rbaSubject = subj;
    }

    /**
     * Remove the token cache, if possible.
     */
    public static void clear() {
        File f = new File(Configuration.getInstance().getTokenCache());
        if (!f.exists()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Token cache doesn't exist");
            }
            return;
        }
        if (!f.delete()) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Can't delete token cache: " + Configuration.getInstance().getTokenCache());
            }
            return;
        }
    }

    /**
     * Load the token from cache. The token must be cached before on the same machine. If the token can be loaded and
     * it is verified properly, the master token is replaced in the RBASubject object used as the token carrier.
     * 
     * @return true if the token was successfully read
     * @throws IOException if token cannot be loaded due to the I/O error
     */
    boolean load() throws IOException {
        File f = new File(Configuration.getInstance().getTokenCache());
        if (!f.exists()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Token cache doesn't exist");
            }
            return false;
        }
        if (!f.canRead()) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Token cache " + Configuration.getInstance().getTokenCache() + " is not readable");
            }
            return false;
        }
        long len = f.length();
        if (len < 32) {
            throw new IOException(
                    "Token cache file '" + Configuration.getInstance().getTokenCache() + "' is invalid, "
                            + "file length < 32");
        } else if (len > MAX_FILE_SIZE) {
            throw new IOException("Illegal cache file '" + Configuration.getInstance().getTokenCache()
                    + "' length: " + len);
        }
        byte[] encoded = new byte[(int) len];
        int n = 0;
        FileInputStream inp = new FileInputStream(f);
        try {
            int i;
            do {
                i = inp.read(encoded, n, (int) len - n);
                if (i > 0) {
                    n += i;
                }
            } while (i >= 0 && n < len);
        } finally {
            inp.close();
        }
        RBAToken token = new RBAToken(TokenFormat.COMBINED, encoded, 0, n);
        if (token.getType() != TokenType.MASTER) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Incorrect cached token type: " + token.getType().name());
            }
            return false;
        }
        if (!token.getLocation().getAddress().equals(InetAddress.getLocalHost())) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Cached token location '" + token.getLocation().getAddress()
                        + "' is different from the current local host '" + InetAddress.getLocalHost() + "'");
            }
            return false;
        }
        if (!token.isValid()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Cached token has expired");
            }
            return false;
        }
        String id = Integer.toHexString(token.getSerialId());
        try {
            if (token.verify(RBAKeyStore.getPublicKeys())) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Token " + token.getType().name() + " #0x" + id + " is loaded from cache");
                }
                rbaSubject.setMasterToken(token);
                return true;
            } else {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Cached token " + token.getType().name() + " #0x" + id + " can't be verified");
                }
                return false;
            }
        } catch (GeneralSecurityException ex) {
            IOException ioe = new IOException("Token verification failed");
            ioe.initCause(ex);
            throw ioe;
        }
    }

    /**
     * Store a master token in cache.
     * 
     * @throws IOException if caching can not be done because of an I/O error
     */
    void save() throws IOException {
        RBAToken token = rbaSubject.getMasterToken();
        if (token == null || token.getType() != TokenType.MASTER) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Nothing to save in cache");
            }
            return;
        }
        File f = new File(Configuration.getInstance().getTokenCache());
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(token.getEncoded());
            String id = Integer.toHexString(token.getSerialId());
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Token " + token.getType().name() + " #0x" + id + " is saved in cache");
            }
        } finally {
            out.close();
        }
    }
}
