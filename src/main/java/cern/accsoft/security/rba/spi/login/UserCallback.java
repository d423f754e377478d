package cern.accsoft.security.rba.spi.login;

import java.util.Arrays;

import javax.security.auth.callback.Callback;

/**
 * User name/password callback handler.
 * <p>
 * Storage of the password is secured as much as possible. The password stored internally is overwritten when the
 * callback is reset. In addition to that the methods {@link #getPassword()} returns (and
 * {@link #setPassword(char[])} stores) the clone of the array that contains the password to avoid storing the
 * reference to it. Anyway, the complete protection against the kind of attack is impossible because it is not
 * possible to anticipate all ways the password can be disclosed by the third party code (for example by sending an
 * array to a remote server).
 */
public class UserCallback implements Callback {

    private String name = null;
    private char[] passwd = null;

    /**
     * Default constructor.
     */
    UserCallback() {
        // to limit scope of publication
    }

    /**
     * Set the user name.
     * 
     * @param name user login name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the user name
     * 
     * @return user name set.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the password.
     * 
     * @param passwd user password
     */
    public void setPassword(char[] passwd) {
        this.passwd = passwd == null ? null : passwd.clone();
    }

    /**
     * Get the password set.
     * 
     * @return user password
     */
    public char[] getPassword() {
        return passwd == null ? null : passwd.clone();
    }

    /**
     * Check if the callback is set
     * 
     * @return true if the callback is set
     */
    boolean isSet() {
        return name != null && passwd != null;
    }

    /**
     * Reset (clean) the callback.
     */
    void reset() {
        if (passwd != null) {
            Arrays.fill(passwd, (char) 0);
            passwd = null;
        }
    }
}
