/*
 * Stand-in for the RBA server, a sign-in service that can't be had here. A plain HTTP server on loopback, at the
 * port of the shipped login configuration, that answers the requests this library sends. Every answer is computed
 * from the request and from the data file given on the command line (default: stubs/rba-server.properties, which
 * says what it holds). Tokens are made by the library's own RBAToken and signed with the private key in
 * stubs/rba-server.jks, whose certificate is in the library's rba-pub.key. Run it from the project root.
 */
package rbaserver;

import cern.accsoft.security.rba.ExtraFields;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.Role;
import cern.accsoft.security.rba.RoleUtils;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.authorization.AccessMapCommand;
import cern.accsoft.security.rba.spi.AppPrincipalImpl;
import cern.accsoft.security.rba.spi.Configuration;
import cern.accsoft.security.rba.spi.Constants;
import cern.accsoft.security.rba.spi.LocationPrincipalImpl;
import cern.accsoft.security.rba.spi.RoleImpl;
import cern.accsoft.security.rba.spi.UserPrincipalImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RBA server stand-in.
 */
public class RBAServer implements HttpHandler {

    private static final Log LOGGER = LogFactory.getLog(RBAServer.class);

    /** The data file used when none is given. */
    public static final String DEFAULT_DATA = "stubs/rba-server.properties";

    private static final String KEYSTORE = "stubs/rba-server.jks";
    private static final String KEYSTORE_PASSWD = "rbaserver";

    /** How long an application token can be renewed, from its issue. */
    private static final long RENEW_MILLIS = 8 * 3600 * 1000L;

    private final Properties data = new Properties();
    private final PrivateKey key;
    private final Map<String, KeyPair> mcsKeys = new HashMap<String, KeyPair>();
    private final String path;
    private final HttpServer server;

    /**
     * Starts the stand-in on loopback at the port and path of the first server of the login configuration.
     *
     * @param dataFile the data file
     */
    public RBAServer(String dataFile) throws IOException, GeneralSecurityException {
        InputStream in = new FileInputStream(dataFile);
        try {
            data.load(in);
        } finally {
            in.close();
        }
        key = signingKey();

        URL url = new URL(Configuration.getInstance().getRemoteServers().get(0));
        path = url.getPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(path, this);
        server.start();
        LOGGER.info("RBA server stand-in listening at " + url);
    }

    /**
     * The private key that signs the tokens, whose certificate is in the library's rba-pub.key.
     */
    public static PrivateKey signingKey() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(KEYSTORE);
        try {
            ks.load(in, KEYSTORE_PASSWD.toCharArray());
        } finally {
            in.close();
        }
        return (PrivateKey) ks.getKey("rba", KEYSTORE_PASSWD.toCharArray());
    }

    /**
     * Usage: RBAServer [data-file]
     */
    public static void main(String[] args) throws Exception {
        new RBAServer(args.length > 0 ? args[0] : DEFAULT_DATA);
    }

    /**
     * Stops the server.
     */
    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().getPath().substring(path.length());
        int code = 200;
        String answer;
        try {
            Map<String, List<String>> form = parseForm(exchange.getRequestBody());
            InetAddress client = exchange.getRemoteAddress().getAddress();
            if (request.isEmpty()) {
                answer = login(form, client.isLoopbackAddress() ? InetAddress.getLocalHost() : client);
            } else if (request.equals("access-check")) {
                answer = String.valueOf(accessCheck(form));
            } else if (request.equals("mcs-sign")) {
                answer = mcsSign(form);
            } else if (request.equals("mcs-public-key")) {
                answer = mcsPublicKey(form);
            } else if (request.equals("MapServlet")) {
                answer = makeMaps(form);
            } else {
                throw new Refusal(400, "Unknown request: " + request);
            }
        } catch (Refusal ex) {
            code = ex.code;
            answer = ex.getMessage();
        } catch (Exception ex) {
            code = 402;
            answer = "Processing error: " + ex;
        }
        LOGGER.info("Request '" + request + "' answered " + code + (code == 200 ? "" : ": " + answer));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Issues a token: by user name and password, from an origin token, or by the client's location.
     */
    private String login(Map<String, List<String>> form, InetAddress location) throws Exception {
        String user = param(form, "UserName");
        String locationRoles = rolesAt(location);
        RBAToken origin = null;
        String held;
        if (user != null) {
            if (!String.valueOf(param(form, "Password")).equals(data.getProperty("user." + user + ".password"))) {
                throw new Refusal(401, "Wrong user name or password");
            }
            held = data.getProperty("user." + user + ".roles", "");
        } else if (param(form, "Origin") != null) {
            origin = token(form, "Origin");
            long now = System.currentTimeMillis();
            if (origin.getType().isMaster() ? !origin.isValid() : origin.getRenewTill().getTime() <= now) {
                throw new Refusal(401, "Origin token is expired");
            }
            user = origin.getUser().getName();
            held = String.join(",", RoleUtils.getRoleNames(origin.getUser().getRoles()));
        } else if (locationRoles != null) {
            user = required(form, "AccountName");
            held = locationRoles;
        } else {
            throw new Refusal(401, "Location " + location + " is not known");
        }

        List<Role> roles = new ArrayList<Role>();
        List<String> asked = form.get("Role");
        for (String role : held.split(",")) {
            String[] nameAndLifetime = role.trim().split(":");
            if (!nameAndLifetime[0].isEmpty() && (asked == null || asked.contains(nameAndLifetime[0]))) {
                roles.add(nameAndLifetime.length > 1
                        ? new RoleImpl(nameAndLifetime[0], Integer.parseInt(nameAndLifetime[1]))
                        : new RoleImpl(nameAndLifetime[0]));
            }
        }
        Role[] granted = roles.toArray(new Role[roles.size()]);

        String app = required(form, "Application");
        int lifetime = Integer.parseInt(required(form, "Lifetime"));
        String type = param(form, "TokenType");
        ExtraFields extra;
        if (type == null) {
            Date renewTill = (origin != null && origin.getType().isApplication()) ? origin.getRenewTill()
                    : new Date(System.currentTimeMillis() + RENEW_MILLIS);
            extra = new ExtraFields(ExtraFields.TTYPE_APPLICATION, null, renewTill);
        } else if (type.equals("1") || type.equals("2")) {
            extra = new ExtraFields(Integer.parseInt(type), granted, null);
        } else {
            throw new Refusal(400, "Unknown token type: " + type);
        }
        int timeout = Integer.parseInt(data.getProperty("app." + app + ".timeout", "0"));
        RBAToken token = new RBAToken(TokenFormat.COMBINED, lifetime, new AppPrincipalImpl(app, false, timeout),
                new LocationPrincipalImpl(location.getHostName(), location, locationRoles == null),
                new UserPrincipalImpl(user, granted), key, extra);
        return Base64.encodeBase64String(token.getEncoded());
    }

    /**
     * True when the valid token's user holds a role that the rule for the class, device, property and operation
     * allows.
     */
    private boolean accessCheck(Map<String, List<String>> form) throws Refusal {
        RBAToken token;
        try {
            token = token(form, "Token");
        } catch (Refusal ex) {
            return false;
        }
        if (!token.isValid()) {
            return false;
        }
        String rule = data.getProperty("access." + required(form, "Class") + "." + required(form, "Device") + "."
                + required(form, "Property") + "." + required(form, "Operation"), "");
        List<String> allowed = Arrays.asList(rule.split(","));
        for (Role role : token.getUser().getRoles()) {
            if (allowed.contains(role.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs the message with the MCS key of the token's only role.
     */
    private String mcsSign(Map<String, List<String>> form) throws Exception {
        Role[] roles = token(form, "Token").getUser().getRoles();
        if (roles.length != 1) {
            throw new Refusal(402, "The token must hold exactly one role");
        }
        Signature sig = Signature.getInstance(Constants.SIGNATURE_ALGORITHM);
        sig.initSign(mcsKey(roles[0].getName()).getPrivate());
        sig.update(Base64.decodeBase64(required(form, "Sausage")));
        return Base64.encodeBase64String(sig.sign());
    }

    /**
     * The public MCS key of the role named, or of the role that guards the property named.
     */
    private String mcsPublicKey(Map<String, List<String>> form) throws Exception {
        String role = param(form, "MCSRole");
        if (role == null) {
            String property = required(form, "Class") + "." + required(form, "Device") + "."
                    + required(form, "Property");
            role = data.getProperty("mcs." + property);
            if (role == null) {
                throw new Refusal(402, "No MCS role guards " + property);
            }
        }
        return Base64.encodeBase64String(mcsKey(role).getPublic().getEncoded());
    }

    /**
     * A report of the access rules for each name: by class for the class commands, by device otherwise.
     */
    private String makeMaps(Map<String, List<String>> form) throws Refusal {
        AccessMapCommand command;
        try {
            command = AccessMapCommand.fromString(required(form, "Build"));
        } catch (IllegalArgumentException ex) {
            throw new Refusal(400, "Unknown command: " + param(form, "Build"));
        }
        if (!token(form, "Token").isValid()) {
            throw new Refusal(401, "Token is expired");
        }
        boolean byClass = command.getName().contains("Class");
        boolean verbose = Boolean.parseBoolean(param(form, "Verbose"));
        StringBuilder report = new StringBuilder();
        for (String name : required(form, "Parameter").split(",")) {
            List<String> entries = new ArrayList<String>();
            for (String rule : new TreeSet<String>(data.stringPropertyNames())) {
                String[] parts = rule.split("\\.", -1);
                if (parts[0].equals("access") && parts.length == 5 && parts[byClass ? 1 : 2].equals(name)) {
                    entries.add("  " + parts[1] + "/" + parts[2] + "/" + parts[3] + " " + parts[4]
                            + (verbose ? ": " + data.getProperty(rule) : ""));
                }
            }
            report.append(command.getName()).append(' ').append(name).append(": ").append(entries.size())
                    .append(" entries\n");
            for (String entry : entries) {
                report.append(entry).append('\n');
            }
        }
        return report.toString();
    }

    /**
     * The roles given at the location, or null where it isn't listed. A loopback entry stands for this host.
     */
    private String rolesAt(InetAddress location) throws IOException {
        for (String name : data.stringPropertyNames()) {
            if (name.startsWith("location.") && name.endsWith(".roles")) {
                InetAddress listed = InetAddress.getByName(name.substring(9, name.length() - 6));
                if (location.equals(listed.isLoopbackAddress() ? InetAddress.getLocalHost() : listed)) {
                    return data.getProperty(name);
                }
            }
        }
        return null;
    }

    /**
     * The key pair of the MCS role, made when first needed.
     */
    private synchronized KeyPair mcsKey(String role) throws Exception {
        if (!Arrays.asList(data.getProperty("mcs.roles", "").split(",")).contains(role)) {
            throw new Refusal(402, "Not an MCS role: " + role);
        }
        KeyPair pair = mcsKeys.get(role);
        if (pair == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(Constants.KEY_ALGORITHM);
            gen.initialize(Constants.KEY_SIZE);
            pair = gen.generateKeyPair();
            mcsKeys.put(role, pair);
        }
        return pair;
    }

    /**
     * The verified token of the Base64 parameter.
     */
    private static RBAToken token(Map<String, List<String>> form, String name) throws Refusal {
        try {
            return new RBAToken(TokenFormat.COMBINED, Base64.decodeBase64(required(form, name)));
        } catch (Exception ex) {
            throw new Refusal(401, "Token can't be verified: " + ex.getMessage());
        }
    }

    private static String param(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static String required(Map<String, List<String>> form, String name) throws Refusal {
        String value = param(form, name);
        if (value == null) {
            throw new Refusal(400, "Missing " + name);
        }
        return value;
    }

    private static Map<String, List<String>> parseForm(InputStream in) throws IOException {
        Map<String, List<String>> form = new HashMap<String, List<String>>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                form.computeIfAbsent(name, k -> new ArrayList<String>())
                        .add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * A request that is answered with an error code and its reason.
     */
    private static final class Refusal extends Exception {

        private static final long serialVersionUID = 1L;

        private final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }
}
