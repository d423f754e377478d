/*
 * Holds the per-process RBA settings as a lazily built singleton. When the class loads, it points
 * the JAAS login configuration property at the bundled login properties file. The first
 * getInstance call then runs initialize, which reads that configuration. Initialize takes the OS
 * username from the platform JAAS module, the test-setup and app-timeout flags from system
 * properties, and the server list from the login context. It then derives the home, keystore and
 * token-cache paths. The fields are written only during construction, and the getters just return
 * them.
 */
package cern.accsoft.security.rba.spi;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.security.rba.login.LoginPolicy;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration class - singleton.
 *
 */
public final class Configuration {
    private static final Log LOGGER = LogFactory.getLog(Configuration.class);

    /**
     * Boolean.getBoolean treats the property as true only when its value is "true", ignoring case.
     * Any other value, or no value, gives false.
     */
    public static final String SYSTEM_PROPERTY_RBAC_TEST_SETUP = "rbac.test.setup";

    private static final String SYSTEM_PROPERTY_APP_TIMEOUT_ENABLED = "rbac.app-timeout.enabled";

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile Configuration _singleton;

    private String username;
    private String userHome;
    private String userKeystore;
    private String tokenCache;
    private boolean useTestSetup;
    private boolean appTimeoutEnabled;
    private List<String> serversList;

    static {
        // This block runs once, before any instance exists. A missing resource throws here and
        // makes class initialization fail.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Set the login.properties properties file as default Java AppConfigurationEntry
        URL url = loader.getResource(Constants.LOGIN_CONFIG_FILE_NAME);
        if (url == null) {
            throw new RuntimeException("RBA login config file not found: "
                    + Constants.LOGIN_CONFIG_FILE_NAME);
        }
        // This must be set before initialize calls Configuration.getConfiguration, which reads the
        // file it names.
        System.setProperty("java.security.auth.login.config", url.toString());
    }

    private Configuration() {
        initialize();
    }

    public static Configuration getInstance() {
        // Fast path without the lock once the instance exists.
        if (_singleton != null) {
            return _singleton;
        }

        synchronized (Configuration.class) {
            // Checked again under the lock so that two racing threads build only one instance.
            if (_singleton == null) {
                _singleton = new Configuration();
            }
            return _singleton;
        }
    }

    public String getUsername() {
        return username;
    }

    public String getUserHome() {
        return userHome;
    }

    public String getUserKeystore() {
        return userKeystore;
    }

    public String getTokenCache() {
        return tokenCache;
    }

    public boolean isAppTimeoutEnabled() {
        return appTimeoutEnabled;
    }

    public boolean useTestSetup() {
        return useTestSetup;
    }

    /**
     * The list is unmodifiable, so callers cannot change it.
     */
    public List<String> getRemoteServers() {
        return serversList;
    }

    private void initialize() {
        username = retrieveUsername();
        useTestSetup = Boolean.getBoolean(SYSTEM_PROPERTY_RBAC_TEST_SETUP);
        appTimeoutEnabled = Boolean.getBoolean(SYSTEM_PROPERTY_APP_TIMEOUT_ENABLED);

        // Retrieve servers list
        javax.security.auth.login.Configuration loginConfig = javax.security.auth.login.Configuration.getConfiguration();
        // LoginPolicy.DEFAULT gives "default", so the context looked up is "default", or
        // "test-default" when test setup is on.
        String defaultPolicy = LoginPolicy.DEFAULT.name().toLowerCase();

        String confName = useTestSetup ? Constants.TEST_LOGIN_CONTEXT_PREFIX + defaultPolicy : defaultPolicy;
        AppConfigurationEntry[] confEntries = loginConfig.getAppConfigurationEntry(confName);
        Assert.notEmpty(confEntries, "Login configuration not found for login context: " + confName);

        String server = null;
        // The first entry whose options hold a "server" value wins and later entries are ignored.
        // If no entry has one, server ends up null.
        for (AppConfigurationEntry entry : confEntries) {
            Map<String, ?> options = entry.getOptions();

            if (options != null && (server = (String) options.get("server")) != null) {
                break;
            }
        }
        Assert.hasText(server, "Remote servers list not found for login context: " + confName);
        // The value is split on commas with no trimming. For example, "a,b" gives ["a","b"], while
        // "a, b" keeps a leading space on the second name.
        serversList = Collections.unmodifiableList(Arrays.asList(server.split(",")));

        String path = System.getProperty("user.home");
        String fileSep = System.getProperty("file.separator");

        // This is a substring test. For example, user.home "/home/user1" with username "user1"
        // gives "/home/user1/", and user.home "/tmp" gives "/tmp/user1/".
        if (path.indexOf(username) >= 0) {
            userHome = path + fileSep;
        } else {
            if (!path.endsWith(fileSep)) {
                path = path + fileSep;
            }
            userHome = path + username + fileSep;
        }

        // On failure hostname stays empty, so the cache file is named just ".rba.cache".
        String hostname = "";
        try {
            if ((InetAddress.getLocalHost()) != null) {
                hostname = "." + InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException exc) {
            LOGGER.warn("Failed to get hostname: " + exc.getMessage(), exc);
        }
        userKeystore = userHome + "keystore";
        // For example, userHome "/home/user1/" and host "pc1" give "/home/user1/.pc1.rba.cache",
        // with the leading dot coming from the hostname prefix.
        tokenCache = userHome + hostname + ".rba.cache";
    }

    /**
     * Retrieves the currently logged in username through the platform-specific JAAS system module.
     */
    private static String retrieveUsername() {
        // Any os.name containing "Windows" uses the NT module, and every other system uses the
        // Unix one.
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            return retrieveUsernameFromModule("com.sun.security.auth.module.NTSystem", "getName");
        }

        return retrieveUsernameFromModule("com.sun.security.auth.module.UnixSystem", "getUsername");
    }

    /**
     * The module class is looked up by name, so only the class for the current OS is ever loaded.
     */
    private static String retrieveUsernameFromModule(String fullClassName, String methodName) {
        try {
            Class<?> clazz = Class.forName(fullClassName);
            Method method = clazz.getMethod(methodName, (Class[]) null);
            String osUsername = (String) method.invoke(clazz.newInstance(), (Object[]) null);
            // The name is lowercased before it is used in the home path and in the substring
            // check.
            return osUsername.toLowerCase();
        } catch (Exception exc) {
            LOGGER.error("Failed to retrieve the currently logged in username: " + exc.getMessage(), exc);
            // Failure is rethrown unchecked, which aborts construction of the singleton.
            throw new RuntimeException("Failed to retrieve the currently logged in username: " + exc.getMessage(), exc);
        }
    }

}
