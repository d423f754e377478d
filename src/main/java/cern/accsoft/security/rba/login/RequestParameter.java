/*
 * Lists request parameter keys, each paired with the text name used for it. fromString maps such
 * text back to its constant, ignoring case.
 */
package cern.accsoft.security.rba.login;

public enum RequestParameter {

    SERVER_ADDR_SUFFIX("ServerAddrSuffix"),
    APPLICATION("Application"),
    TOKEN_FORMAT("TokenFormat"),
    TOKEN_TYPE("TokenType"),
    LIFETIME("Lifetime"),
    ACCOUNT_NAME("AccountName"),
    USER_NAME("UserName"),
    PASSWORD("Password"),
    ORIGIN("Origin"),
    ROLE("Role"),
    TOKEN("Token"),
    SIGN_BUFFER("Sausage"),
    VERBOSE("Verbose"),
    BUILD("Build"),
    PARAMETER("Parameter"),
    CLASS("Class"),
    DEVICE("Device"),
    PROPERTY("Property"),
    OPERATION("Operation"),
    MODE("Mode"),
    FORMAT("Format"),
    MODULUS("Modulus"),
    MCS_ROLE("MCSRole"),
    CLASS_OLD("classname"),
    DEVICE_OLD("devicename"),
    MCS_ROLE_OLD("role");

    private final String name;

    private RequestParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first constant in declaration order whose name matches ignoring case, so "role"
     * yields ROLE rather than MCS_ROLE_OLD. A null or unknown name matches nothing and throws
     * IllegalArgumentException.
     */
    public static RequestParameter fromString(String name) {
        for (RequestParameter param : values()) {
            if (param.getName().equalsIgnoreCase(name)) {
                return param;
            }
        }

        throw new IllegalArgumentException("There is no RequestParameter entry with this name");	// NOI18N
    }
}
