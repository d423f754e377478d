package cern.accsoft.security.rba;

import cern.accsoft.security.rba.spi.AppPrincipalImpl;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.LocationPrincipalImpl;
import cern.accsoft.security.rba.spi.UserPrincipalImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import rbaserver.RBAServer;

/**
 * Test helpers: the RBA server stand-in of the test JVM, tokens signed with its key, and finding and driving
 * the components of a screen.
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
     * Starts the stand-in with its default data less the locations, so that no login goes without a password.
     */
    public static void startServerWithoutLocations() throws Exception {
        File data = new File(System.getProperty("java.io.tmpdir"), "rba-server-no-locations.properties");
        StringBuilder lines = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(RBAServer.DEFAULT_DATA), StandardCharsets.ISO_8859_1)) {
            lines.append(line.startsWith("location.") ? "" : line + "\n");
        }
        Files.write(data.toPath(), lines.toString().getBytes(StandardCharsets.ISO_8859_1));
        startServer(data.getPath());
    }

    /**
     * The components of the type in the container's tree, in the order of the tree, whose text (if they have one)
     * is the one given (if one is).
     */
    public static <T extends Component> List<T> find(Container container, Class<T> type, String text) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type, text));
            }
        }
        return found;
    }

    /**
     * Waits until the window shows, then runs the action on the event dispatch thread; where the action fails,
     * the window is hidden, so that a modal caller goes on.
     */
    public static void whenShown(final Window window, final Runnable action) throws Exception {
        for (int i = 0; i < 200 && !window.isShowing(); i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } finally {
                window.setVisible(false);
            }
        });
    }

    /**
     * Runs the task on the event dispatch thread, as the screens' callers do, without waiting for it.
     */
    public static <V> Future<V> later(Callable<V> task) {
        FutureTask<V> future = new FutureTask<V>(task);
        SwingUtilities.invokeLater(future);
        return future;
    }

    /**
     * A token of user "uname" at this host, signed with the stand-in's key.
     */
    public static RBAToken token(TokenFormat format, int lifetime, ExtraFields extra, Role... roles)
            throws Exception {
        return new RBAToken(format, lifetime, new AppPrincipalImpl("app", true, 5),
                new LocationPrincipalImpl("here", InetAddress.getLocalHost(), false),
                new UserPrincipalImpl("uname", roles), RBAServer.signingKey(), extra);
    }
}
