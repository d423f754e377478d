package cern.accsoft.security.rba.spi.login;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.keys.RBAKeyStore;
import cern.accsoft.security.rba.keys.UniversalHostnameVerifier;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerErrorCode;
import cern.accsoft.security.rba.login.ServerRequest;
import cern.accsoft.security.rba.login.ServerRequestException;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server request. Talks with the remote server using HTTP(S) POST method
 */

public class ServerRequestImpl implements ServerRequest {

    private static final Log LOGGER = LogFactory.getLog(ServerRequestImpl.class);

    /**
     * Creation of the SSL connection is very expensive. Reusing of the same object allows to maintain sessions.
     */
    private static SSLSocketFactory sslFactory;
    private static Collection<TrustManager> trustMan;

    private int readTimeout;
    private final List<String> remoteServers;

    /**
     * Default Constructor.
     */
    public ServerRequestImpl() {
        this(Constants.DEFAULT_READ_TIMEOUT);
    }

    /**
     * Constructor.
     * 
     * @param timeout communication timeout in milliseconds.
     */
    public ServerRequestImpl(int timeout) {
        this(Configuration.getInstance().getRemoteServers(), timeout);
    }

    /**
     * Constructor.
     * 
     * @param servers base URLs of the servers to ask
     * @param timeout communication timeout in milliseconds.
     */
    public ServerRequestImpl(List<String> servers, int timeout) {
        readTimeout = timeout;
        remoteServers = new ArrayList<String>(servers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTimeout(int timeout) {
        readTimeout = timeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] requestServer(Map<RequestParameter, Object> parameters) throws ServerRequestException {
        Assert.notNull(parameters, "Server request parameters map cannot be null.");

        Collections.shuffle(remoteServers);
        Iterator<String> serversIterator = remoteServers.iterator();
        while (serversIterator.hasNext()) {
            String serverAddr = serversIterator.next();
            if (parameters.get(RequestParameter.SERVER_ADDR_SUFFIX) != null) {
                serverAddr = serverAddr + parameters.get(RequestParameter.SERVER_ADDR_SUFFIX);
            }
            try {
                return requestServerImpl(serverAddr, parameters);
            } catch (ServerRequestException ex) {
                throw ex; // no need to retry
            } catch (Exception ex) {
                // apparently connection is failed, try next
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Remote server request failed: " + ex.getMessage(), ex);
                }
                if (!serversIterator.hasNext()) {
                    throw new ServerRequestException(ex); // rethrow last seen exception
                }
            }
        }
        throw new ServerRequestException("RBAC remote servers are not properly defined", null);
    }

    /**
     * request server implementation.
     * 
     * @param serverAddr server URL
     * @param parameters request arguments
     * @see #requestServer(Map)
     * @throws ServerRequestException if server refused to complete the request
     * @throws Exception if connection to the server is failed
     */
    private byte[] requestServerImpl(String serverAddr, Map<RequestParameter, Object> parameters)
            throws ServerRequestException, Exception { // NOPMD

        HttpURLConnection con = createHttpConnection(serverAddr);

        printParameters(con, parameters); // Write parameters
        con.connect(); // Connect to the server
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Connected to remote server: \"" + serverAddr + "\"");
        }
        int resCode = con.getResponseCode(); // Read code

        if (resCode == HttpURLConnection.HTTP_OK) {
            return getServerResponse(con);
        } else { // Problem or error
            String reason = con.getResponseMessage();
            reason = reason.replace('_', ' ');
            try {
                ServerErrorCode error = ServerErrorCode.fromInt(resCode);
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Request failed (" + error.getCode() + "): " + reason);
                }
                throw new ServerRequestException(reason, null);
            } catch (IllegalArgumentException ex) {
                // illegal return code, let upper level to deal with it
                throw new Exception(reason);
            }
        }
    }

    /**
     * Create and initialize HTTP(S) connection.
     * 
     * @param serverAddr server URL
     * @return connection object created
     * @throws Exception if initialization failed
     */
    private HttpURLConnection createHttpConnection(String serverAddr) throws Exception { // NOPMD

        URL url = new URL(serverAddr);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setConnectTimeout(Constants.DEFAULT_CONNECT_TIMEOUT);
        con.setReadTimeout(this.readTimeout);

        // initialize HTTP method, the content type and other parameters
        con.setRequestMethod("POST");
        con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setUseCaches(false);
        // set SSL parameters if neccessary
        if (con instanceof HttpsURLConnection) {
            sslFactory = getSocketFactory();
            ((HttpsURLConnection) con).setSSLSocketFactory(sslFactory);
            ((HttpsURLConnection) con).setHostnameVerifier(UniversalHostnameVerifier.getInstance());
        }
        con.setDoOutput(true);
        return con;
    }

    /**
     * Send parameters to the server.
     * 
     * @param con connection object
     * @param params request parameters
     * @throws IOException in case of communication error
     */
    private void printParameters(HttpURLConnection con, Map<RequestParameter, Object> params) throws IOException {
        PrintWriter out = new PrintWriter(con.getOutputStream());
        try {
            Iterator<Map.Entry<RequestParameter, Object>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<RequestParameter, Object> entry = it.next();
                Object value = entry.getValue();
                // remote server name may be added if it differs from the default one
                if (entry.getKey().equals(RequestParameter.SERVER_ADDR_SUFFIX)) {
                    continue;
                }
                if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    for (int i = 0; i < values.length; i++) {
                        out.print(entry.getKey().getName() + "=");
                        out.print(URLEncoder.encode(values[i], "UTF-8"));
                        if (i < values.length - 1) {
                            out.print("&");
                        }
                    }
                } else {
                    out.print(entry.getKey().getName() + "=");
                    if (value instanceof byte[]) {
                        out.print(URLEncoder.encode(new String((byte[]) value, "UTF-8"), "UTF-8"));
                    } else if (value instanceof char[]) {
                        out.print(URLEncoder.encode(new String((char[]) value), "UTF-8"));
                    } else if (value instanceof String) {
                        out.print(URLEncoder.encode((String) value, "UTF-8"));
                    } else {
                        out.print(value);
                    }
                }
                if (it.hasNext()) {
                    out.print("&");
                }
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Read server response.
     * 
     * @param con connection object
     * @throws IOException if communication error
     * @return response data
     */
    private byte[] getServerResponse(HttpURLConnection con) throws IOException {

        // read response
        InputStream inputStream = null;
        try {
            inputStream = con.getInputStream();
            int n = 0;
            int m = 1024;
            byte[] buf = new byte[m];
            int i;

            do {
                i = inputStream.read(buf, n, (m - n));
                if (i > 0) {
                    n += i;
                    if (n == m) {
                        m += 1024;
                        byte[] tmp = new byte[m];
                        System.arraycopy(buf, 0, tmp, 0, n);
                        buf = tmp;
                    }
                }
            } while (i != -1);

            byte[] data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
            return data;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Create SSLSocketFactory object, if not created yet.
     * 
     * @return SSL socket factory
     * @throws Exception if factory can't be created
     */
    private synchronized static SSLSocketFactory getSocketFactory() throws Exception { // NOPMD

        if (sslFactory != null) {
            return sslFactory;
        }

        try {
            if (trustMan == null) {
                TrustManagerFactory tmFac = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());

                tmFac.init(RBAKeyStore.getPublicKeyStore());
                trustMan = Arrays.asList(tmFac.getTrustManagers());
            }
        } catch (Exception ex) {
            throw new Exception("Can't load trust store", ex);
        }

        try {
            SSLContext ctx = SSLContext.getInstance("SSL"); // NOPMD
            ctx.init(new KeyManager[0], trustMan.toArray(new TrustManager[0]), null);
            sslFactory = ctx.getSocketFactory();
            return sslFactory;
        } catch (Exception ex) {
            throw new Exception("Can't initialize SSL protocol", ex);
        }
    }
}
