/*
 * Tests ServerRequestImpl against HttpServer instances on the loopback address. A request must go
 * on to another server when one cannot be reached, but must stop at the first server that refuses
 * with an HTTP error and not try the rest. A single APPLICATION parameter is the whole request
 * content.
 */
package cern.accsoft.security.rba.spi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequestException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ServerRequestImplTest {

    private static final Map<RequestParameter, Object> PARAMS = Collections.<RequestParameter, Object> singletonMap(
            RequestParameter.APPLICATION, "app");

    /** A server on loopback that answers every request with the code, counting the requests. */
    private static HttpServer server(final int code, final AtomicInteger hits) throws Exception {
        // Port 0 lets the system pick a free port; the length 2 given to sendResponseHeaders must
        // match the two-byte body "ok".
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(code, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The context at "/" matches every path, so the /rba/ path reaches the same handler.
        return "http://localhost:" + server.getAddress().getPort() + "/rba/";
    }

    @Test
    public void goesOnToTheNextServerWhenOneDoesNotAnswer() throws Exception {
        int closedPort;
        // Opening and closing a ServerSocket on port 0 gives a port where nothing listens, so
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpServer up = server(200, new AtomicInteger());
        try {
            ServerRequestImpl request = new ServerRequestImpl(Arrays.asList("http://localhost:" + closedPort
                    + "/rba/", url(up)), 5000);
            // the servers are tried in random order
            for (int i = 0; i < 10; i++) {
                // If the order were uniform, the closed port would never come first in ten rounds
                // with chance 2^-10, about 0.1%; each round must still return the working server's
                // body.
                assertEquals("ok", new String(request.requestServer(PARAMS)));
            }
        } finally {
            up.stop(0);
        }
    }

    @Test
    public void givesUpAtOnceOnARefusal() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer first = server(401, hits);
        HttpServer second = server(402, hits);
        try {
            // The two servers refuse with different codes, and hits counts requests to both
            // together.
            new ServerRequestImpl(Arrays.asList(url(first), url(second)), 5000).requestServer(PARAMS);
            fail("a refused request succeeded");
        } catch (ServerRequestException ex) {
            // One hit means the server asked first refused and the other was never tried.
            assertEquals(1, hits.get());
        } finally {
            first.stop(0);
            second.stop(0);
        }
    }
}
