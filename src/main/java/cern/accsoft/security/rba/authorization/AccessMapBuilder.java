/*
 * Command-line client that logs a user in on the console and asks a server to build access maps
 * for a comma-separated list of names. main checks the arguments, resolves the AccessMapCommand,
 * gets an application token through login(), and hands both to makeMaps. makeMaps fills one
 * ordered parameter map with the servlet suffix, command name, token format, Base64 token and an
 * optional verbose flag, and sets the command's timeout on a shared ServerRequest. splitParameters
 * then cuts the list into groups of the command's bunch size, and sendMapRequests posts one
 * request per group. The ServerRequest field is created in makeMaps unless a caller has set one
 * first.
 */
package cern.accsoft.security.rba.authorization;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenFormat;
import cern.accsoft.security.rba.login.DefaultCallbackHandler;
import cern.accsoft.security.rba.login.LoginPolicy;
import cern.accsoft.security.rba.login.RBALoginContext;
import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.login.ServerRequest;
import cern.accsoft.security.rba.spi.login.ServerRequestImpl;

import java.io.Console;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccessMapBuilder {

    private static final Log LOGGER = LogFactory.getLog(AccessMapBuilder.class);
    /**
     * Application name handed to the callback handler during console login.
     */
    private static final String APP_NAME = "AccessMapBuilderClient";

    /**
     * When true, makeMaps adds the VERBOSE parameter to every request; main sets it from the
     * optional middle argument.
     */
    private boolean verbose = false;

    /**
     * Shared by makeMaps and sendMapRequests. It stays null until makeMaps creates a
     * ServerRequestImpl or setRequest supplies one, and sendMapRequests relies on makeMaps having
     * set it.
     */
    private ServerRequest request = null;

    /**
     * Tells the server to generate the access maps for one or a few entries, sending them in bunches
     * depending on the command.
     */
    void makeMaps(RBAToken token, AccessMapCommand command, String param) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Preparing Access Maps generation request ..." + "\n");
        }

        Assert.notNull(token);
        Assert.notNull(command);
        Assert.notNull(param);

        // build request
        if (request == null) {
            request = new ServerRequestImpl();
        }
        // The timeout comes from the command, so class-based builds get 60000 and server-based
        // ones 30000. It is set again on every call because the request object is reused.
        request.setTimeout(command.getTimeout());

        // A LinkedHashMap keeps the parameters in insertion order. The same map is reused for
        // every group, and only PARAMETER changes between requests.
        Map<RequestParameter, Object> requestParams = new LinkedHashMap<RequestParameter, Object>();
        requestParams.put(RequestParameter.SERVER_ADDR_SUFFIX, "MapServlet");
        requestParams.put(RequestParameter.BUILD, command.getName());
        requestParams.put(RequestParameter.TOKEN_FORMAT, TokenFormat.COMBINED.name());
        // encode the Base64 token as byte[]
        byte[] encodedToken = Base64.encodeBase64(token.getEncoded());
        requestParams.put(RequestParameter.TOKEN, encodedToken);
        // VERBOSE is only put when set, so a quiet run sends no such key at all.
        if (isVerbose()) {
            requestParams.put(RequestParameter.VERBOSE, true);
        }

        // Split the parameter and send several requests if necessary.
        List<String> requestBunches = splitParameters(param, command);
        sendMapRequests(requestParams, requestBunches);

    }

    boolean isVerbose() {
        return verbose;
    }

    void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    ServerRequest getRequest() {
        return request;
    }

    /**
     * Lets a caller supply its own ServerRequest before makeMaps, which then only adjusts its
     * timeout instead of creating a new one.
     */
    void setRequest(ServerRequest request) {
        this.request = request;
    }

    public static void main(String[] args) {
        // Accepts two or three arguments: the command name, an optional verbose flag, and the
        // comma-separated list, which is always the last argument.
        if ((args.length < 2) || (args.length > 3)) {
            LOGGER.info(usage());
            return;
        }

        // Obtain and check the command
        AccessMapCommand command = null;
        try {
            // fromString throws IllegalArgumentException for an unknown name, which is turned into
            // a usage message here.
            command = AccessMapCommand.fromString(args[0]);
        } catch (IllegalArgumentException ex) {
            LOGGER.error("Incorrect command for access map generation: " + ex.getMessage(), ex);
            LOGGER.info(usage());
            return;
        }
        LOGGER.info(" ");
        LOGGER.info("*****************************************");
        LOGGER.info("Starting RBAC Access Maps generation ...");
        LOGGER.info("*****************************************");
        LOGGER.info(" ");

        // log in to RBAC
        RBAToken token = null;
        try {
            // A failed authentication ends main without building any map; a missing console ends
            // the process inside login().
            token = login();
        } catch (LoginException ex) {
            LOGGER.error("User Authentication failed: " + ex.getMessage(), ex);
            return;
        }

        // Create the AccessMapBuilder
        AccessMapBuilder accessMapBuilder = new AccessMapBuilder();
        accessMapBuilder.setVerbose(parseIsVerbose(args));

        // With two arguments this is args[1]; with three it is args[2], whatever args[1] held.
        String commandParameter = args[args.length - 1];

        // ------------------------------------------
        //
        // Make the maps
        //
        // ------------------------------------------
        try {
            accessMapBuilder.makeMaps(token, command, commandParameter);
        } catch (Exception exc) {
            LOGGER.error("Generation of the Access Maps failed: " + exc.getMessage(), exc);
        }
    }

    private static boolean parseIsVerbose(final String[] args) {
        // Case-insensitive match against "-" followed by the VERBOSE parameter's name, checked
        // only when three arguments are given. Any other middle argument simply leaves verbose
        // off.
        return args.length == 3 && ("-" + RequestParameter.VERBOSE.getName()).equalsIgnoreCase(args[1]);
    }

    private static String usage() {
        StringBuilder buff = new StringBuilder("Wrong parameters were given! See usage help below.\n\n");
        buff.append("Use the scripts as follows (one at a time): ");
        // @formatter:off
        buff.append("\n\t ").append(AccessMapCommand.MAPS_FOR_CLASS.getName()).append(" [-").append(RequestParameter.VERBOSE.getName().toLowerCase()).append("]")   .append(" \"className1,className2,...\"");
        buff.append("\n\t ").append(AccessMapCommand.MAPS_FOR_FRONT_END.getName()).append(" [-").append(RequestParameter.VERBOSE.getName().toLowerCase()).append("]") .append(" \"frontEndName1,frontEndName2,...\"");
        buff.append("\n\t ").append(AccessMapCommand.MAPS_FOR_SERVER.getName()).append(" [-").append(RequestParameter.VERBOSE.getName().toLowerCase()).append("]")    .append(" \"serverName1,serverName2,...\"");
        buff.append("\n\t ").append(AccessMapCommand.MAPS_FOR_CLASS_TEST.getName()).append(" [-").append(RequestParameter.VERBOSE.getName().toLowerCase()).append("]").append(" \"className1,className2,...\"");
        // @formatter:on
        return buff.toString();
    }

    private static RBAToken login() throws LoginException {

        // obtain username and password
        Console c = System.console();
        // Without an interactive console nothing can be read, so the process exits with status 1.
        if (c == null) {
            LOGGER.error("No console, can not read username and passwd from the command line.");
            System.exit(1);
        }
        String userName = c.readLine("Enter your NICE user name: ");
        char[] userPassw = c.readPassword("Enter your NICE password: ");

        // prepare login
        DefaultCallbackHandler callbackHandler = new DefaultCallbackHandler(APP_NAME, userName, userPassw);
        RBALoginContext ctx = new RBALoginContext(LoginPolicy.EXPLICIT, callbackHandler);

        // try to login
        ctx.login();

        // clean-up passwd
        Arrays.fill(userPassw, '0');
        userPassw = null;

        // return token
        return ctx.getRBASubject().getAppToken();
    }

    /**
     * Splits on commas and joins the entries back into groups of at most getBunchSize() entries.
     * For example, 12 names with bunch size 5 give ceil(12 / 5.0) = 3 groups of 5, 5 and 2 names,
     * while bunch size 1 puts each name in its own group. An empty parameter still yields one
     * group holding the empty string, since split returns one empty entry.
     */
    private List<String> splitParameters(String parameters, AccessMapCommand command) {
        List<String> list = new ArrayList<String>(10);
        String[] entries = parameters.split(",");

        int bunches = (int) Math.ceil(entries.length / (double) command.getBunchSize());
        for (int i = 0; i < bunches; i++) {
            StringBuilder buff = new StringBuilder();
            for (int j = 0; j < command.getBunchSize(); j++) {
                int index = i * command.getBunchSize() + j;
                // Only the last group can run short; the break ends it once the entries are used
                // up.
                if (index >= entries.length) {
                    // we are finished !
                    break;
                }
                // The comma goes only between entries, so a group never starts or ends with one.
                if (j != 0) {
                    buff.append(",");
                }
                buff.append(entries[index]);
            }
            list.add(buff.toString());
        }

        return list;
    }

    /**
     * Posts one request per group in order, overwriting PARAMETER each time and logging the
     * server's response text.
     */
    private void sendMapRequests(Map<RequestParameter, Object> requestParameters, List<String> requestBunches) {

        for (int i = 0; i < requestBunches.size(); i++) {

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Sending Access Map generation request for group [" + (i + 1) + " of "
                        + requestBunches.size() + "]: " + "{" + requestBunches.get(i) + "}");
            }

            try {
                requestParameters.put(RequestParameter.PARAMETER, requestBunches.get(i));
                // send request
                String response = new String(request.requestServer(requestParameters));
                LOGGER.info("\n" + response);
            } catch (Exception exc) {
                LOGGER.error("Access Map generation failed for group [" + (i + 1) + "]: " + "{" + requestBunches.get(i)
                        + "} ==> " + exc.getMessage(), exc);
                // Returning here means groups after a failing one are never sent.
                return;
            }

        }

    }

}
