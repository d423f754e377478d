/*
 * Enumerates the access-map build commands. Each carries the name that is typed on the command
 * line and sent to the server, the request timeout, and how many comma-separated entries go into
 * one request.
 */
package cern.accsoft.security.rba.authorization;

public enum AccessMapCommand {

    // @formatter:off
    // Member enum constants
    MAPS_FOR_SERVER     (   "makeMapsForServer",     30000,  5 ),
    MAPS_FOR_CLASS      (   "makeMapsForClass",      60000,  1 ),
    MAPS_FOR_CLASS_TEST (   "makeTestMapsForClass",  60000,  1 ),
    MAPS_FOR_FRONT_END  (   "makeMapsForFrontEnd",   30000,  1 )
    ;

    // Enum member fields
    private final String     name;
    private final int        timeout;
    /**
     * Number of list entries grouped per request; only MAPS_FOR_SERVER groups more than one.
     */
    private final int        bunchSize;
    // @formatter:on

    public static AccessMapCommand fromString(String name) {
        // Exact, case-sensitive match on the command name; an unknown name gets
        // IllegalArgumentException.
        for (AccessMapCommand command : AccessMapCommand.values()) {
            if (command.getName().equals(name)) {
                return command;
            }
        }
        throw new IllegalArgumentException("Incorrect command");
    }

    public String getName() {
        return name;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getBunchSize() {
        return bunchSize;
    }

    AccessMapCommand(String name, int timeout, int bunchSize) {
        this.name = name;
        this.timeout = timeout;
        this.bunchSize = bunchSize;

    }

}
