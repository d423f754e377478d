package cern.accsoft.security.rba;

/**
 * An RBA role held by a user.
 */
public interface Role {

    /**
     * Role name
     */
    String getName();

    /**
     * Role lifetime in minutes, counted from the session start
     */
    int getLifetime();

    /**
     * Whether the role has a lifetime of its own
     */
    boolean isLifetimeDefined();

    /**
     * Whether the role is critical (an MCS role)
     */
    boolean isCritical();
}
