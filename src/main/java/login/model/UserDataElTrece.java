package login.model;

import java.io.Serializable;

/**
 *
 * Fill values after logging in
 *
 */

public class UserDataElTrece implements Serializable {
    public String uid;
    public String name;
    public String picture;
    /**
     * Starts false; only becomes true once set after a login.
     */
    public boolean loggedIn = false;
}
