package login.model;

import java.io.Serializable;

/**
 *
 * fill values in 13 format
 *
 */

class Comment13v2 implements Serializable {
    /**
     * Package-private class; nid is int here but long in Comment13.
     */
    public int nid;
    public int pid;
    public String comment;
}
