/*
 * Exercises RBAKeyStore.newKeyStore, which opens a key store from a URL and must report JKS or
 * PKCS12 from the content it reads, and must refuse other content with an exception. The bundled
 * public-key store provides a certificate, which the test also copies into a fresh PKCS12 store
 * written to a temporary file.
 */
package cern.accsoft.security.rba.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.junit.Test;

public class RBAKeyStoreTest {

    /**
     * Writes the bytes to a temporary file deleted when the JVM exits and returns its URL, since
     * newKeyStore reads from a URL.
     */
    private static URL file(byte[] bytes) throws Exception {
        File f = File.createTempFile("store", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return f.toURI().toURL();
    }

    @Test
    public void newKeyStoreTellsPkcs12FromJks() throws Exception {
        URL jks = Thread.currentThread().getContextClassLoader().getResource(
                "cern/accsoft/security/rba/keys/rba-pub.key");
        KeyStore pub = RBAKeyStore.newKeyStore(jks, RBAKeyStore.PUB_KEY_PASSWD.toCharArray());
        assertEquals("JKS", pub.getType());
        assertTrue(pub.isCertificateEntry("rba"));
        // The certificate under alias rba holds the first key of getPublicKeys, so the bundled
        // store and that array agree.
        assertEquals(pub.getCertificate("rba").getPublicKey(), RBAKeyStore.getPublicKeys()[0]);

        // The PKCS12 store is built in memory, given the same certificate, and saved with password
        // secret, which is then passed to newKeyStore.
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setCertificateEntry("rba", pub.getCertificate("rba"));
        File f = File.createTempFile("store", ".p12");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        p12.store(out, "secret".toCharArray());
        out.close();
        assertEquals("PKCS12", RBAKeyStore.newKeyStore(f.toURI().toURL(), "secret".toCharArray()).getType());
    }

    @Test
    public void newKeyStoreRefusesOtherBytes() throws Exception {
        try {
            // An empty password is enough here because the content must be refused before any
            // password would matter.
            RBAKeyStore.newKeyStore(file("not a key store".getBytes()), new char[0]);
            fail("text accepted as a key store");
        } catch (KeyStoreException ex) {
            // expected
        }
        try {
            // Input that ends after two bytes surfaces as EOFException, not as the
            // KeyStoreException seen for the text above.
            RBAKeyStore.newKeyStore(file(new byte[] { 48, 1 }), new char[0]);
            fail("two bytes accepted as a key store");
        } catch (EOFException ex) {
            // expected
        }
    }
}
