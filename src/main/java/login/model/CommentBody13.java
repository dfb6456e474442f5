/*
 * Holds comment text as an array of Value13 entries.
 */
package login.model;

import java.io.Serializable;

/**
 *
 * values for 13 comments
 *
 */

public class CommentBody13 implements Serializable {
    public Value13[] und;
}
