/*
 * Serializable comment record carrying the text both as a plain string and as a nested
 * CommentBody13.
 */
package login.model;

import java.io.Serializable;

/**
 *
 * fill values in 13 format
 *
 */

public class Comment13 implements Serializable {
    public String name;
    public CommentBody13 comment_body;
    public String comment;
    public String language;
    public int uid;
    public int pid;
    public long nid;
}
