package cern.accsoft.security.rba;

import cern.accsoft.security.rba.spi.AppPrincipalImpl;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.LocationPrincipalImpl;
import cern.accsoft.security.rba.spi.UserPrincipalImpl;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;

import rbaserver.RBAServer;

/**
 * Test helpers: the RBA server stand-in of the test JVM and tokens signed with its key.
 */
public final class TestSupport {

    private static RBAServer server;
    private static String serverData;

    private TestSupport() {
    }

    /**
     * Starts the stand-in with the given data file, in place of one running with other data.
     */
    public static synchronized void startServer(String dataFile) throws Exception {
        if (server != null && dataFile.equals(serverData)) {
            return;
        }
        if (server != null) {
            server.stop();
        }
        server = new RBAServer(dataFile);
        serverData = dataFile;
        new File(Configuration.getInstance().getTokenCache()).getParentFile().mkdirs();
    }

    /**
     * Starts the stand-in with its default data.
     */
    public static void startServer() throws Exception {
        startServer(RBAServer.DEFAULT_DATA);
    }

    /**
     * The private key of the stand-in, whose certificate is in rba-pub.key.
     */
    public static PrivateKey serverKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream("stubs/rba-server.jks");
        try {
            ks.load(in, "rbaserver".toCharArray());
        } finally {
            in.close();
        }
        return (PrivateKey) ks.getKey("rba", "rbaserver".toCharArray());
    }

    /**
     * A token of user "uname" at this host, signed with the stand-in's key.
     */
    public static RBAToken token(TokenFormat format, int lifetime, ExtraFields extra, Role... roles)
            throws Exception {
        return new RBAToken(format, lifetime, new AppPrincipalImpl("app", true, 5),
                new LocationPrincipalImpl("here", InetAddress.getLocalHost(), false),
                new UserPrincipalImpl("uname", roles), serverKey(), extra);
    }
}
