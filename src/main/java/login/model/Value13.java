package login.model;

import java.io.Serializable;

/**
 *
 * Value for comments on v13
 *
 */

public class Value13 implements Serializable {
    /**
     * One text entry inside CommentBody13.und.
     */
    public String value;
}
