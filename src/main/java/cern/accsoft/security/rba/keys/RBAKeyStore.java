package cern.accsoft.security.rba.keys;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Internals of key store management: the public store is loaded from a bundled resource.
 */
public class RBAKeyStore {

  public static final String KEYSTORE_TYPE = "JKS";

  public static final String PUB_KEY_PASSWD = "itrustyou";

  /**
   * Classpath location of the bundled public key store.
   */
  private static final String PUB_KEYSTORE_NAME = "cern/accsoft/security/rba/keys/rba-pub.key";

  /**
   * One lock guards both caches. getPublicKeys calls getPublicKeyStore while holding it, which
   * works because Java monitors are reentrant.
   */
  private static final Object pubKeyLock = new Object();

  private static KeyStore pubKeyStore = null;

  private static PublicKey[] pubKeys = null;

  public static KeyStore getPublicKeyStore() throws IOException, GeneralSecurityException {
    synchronized (pubKeyLock) {
      if (pubKeyStore == null) {
        // Load static JKS key store
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The resource is resolved through the thread's context class loader. If it is absent, a
        // FileNotFoundException is thrown and nothing is cached.
        URL u = cl.getResource(PUB_KEYSTORE_NAME);
        if (u == null) {
          throw new FileNotFoundException("Resource: " + PUB_KEYSTORE_NAME);
        }
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        InputStream is = u.openStream();
        try {
          ks.load(is, PUB_KEY_PASSWD.toCharArray());
        } finally {
          is.close();
        }
        // The cache is assigned only after a successful load, so a failed load leaves it null and
        // the next call retries.
        pubKeyStore = ks;
      }
      return pubKeyStore;
    }
  }

  /**
   * Loads a key store, detecting PKCS12 or JKS format from its leading magic bytes.
   * 
   * @param keystore location of the key store
   * @param passwd key store password
   * @return the loaded key store
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public static KeyStore newKeyStore(URL keystore, char[] passwd) throws IOException, GeneralSecurityException {
    // The pushback capacity equals the 4 header bytes, so all of them can be unread afterwards.
    PushbackInputStream pis = new PushbackInputStream(keystore.openStream(), 4);

    try {
      byte[] magic = new byte[4];
      int n = 0;
      // read may return fewer bytes than asked, so the loop repeats until 4 bytes are in. A stream
      // shorter than 4 bytes ends in EOFException.
      for (int i = 0; i < 4; i += n) {
        n = pis.read(magic, i, 4 - i);
        if (n == -1)
          throw new EOFException();
      }

      String storeType;
      if (magic[0] == 48) // DER sequence tag
        storeType = "PKCS12";
      else if ((magic[0] == -2) && (magic[1] == -19) && (magic[2] == -2) && (magic[3] == -19))
        storeType = KEYSTORE_TYPE;
      else
        throw new KeyStoreException("Unrecognized store type");

      // The header is pushed back so that KeyStore.load reads the stream from its first byte.
      pis.unread(magic);

      KeyStore ks = KeyStore.getInstance(storeType);
      ks.load(pis, passwd);
      return ks;
    } finally {
      // Closing the pushback stream also closes the stream opened from the URL.
      pis.close();
    }
  }

  /**
   * Retrieves Public Keys of the public keystore.
   * 
   * @return array of public keys
   */
  public static PublicKey[] getPublicKeys() throws IOException, GeneralSecurityException {
    synchronized (pubKeyLock) {
      if (pubKeys == null) {
        KeyStore store = getPublicKeyStore();

        List<PublicKey> keyList = new ArrayList<PublicKey>();
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
          String alias = aliases.nextElement();
          // Only certificate entries contribute keys. Any other entry type is skipped.
          if (store.isCertificateEntry(alias)) {
            keyList.add(store.getCertificate(alias).getPublicKey());
          }
        }

        // A store without certificate entries is rejected. pubKeys stays null, so the next call
        // rebuilds the list.
        if (keyList.isEmpty()) {
          throw new KeyManagementException("Public keys not found");
        }
        pubKeys = new PublicKey[keyList.size()];
        keyList.toArray(pubKeys);
      }

      // A copy is returned so callers cannot replace entries in the cached array. The key objects
      // themselves are shared.
      return pubKeys.clone();
    }
  }

}
