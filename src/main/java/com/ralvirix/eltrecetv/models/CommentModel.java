/*
 * Serializable comment with its author, text, ratings and nested replies of the same type, so a
 * thread forms a tree.
 */
package com.ralvirix.eltrecetv.models;

import com.ralvirix.eltrecetv.util.Util;

import java.io.Serializable;
import java.util.Date;

import login.model.UserDataElTrece;

public class CommentModel implements Serializable
{
    public String cid;
    public UserDataElTrece user;
    private String created;
    public String comment;
    public long replies_count;
    public CommentRatings ratings;
    public CommentModel[] replys;
    public boolean liked=false;
    /**
     * Parses the private raw string through Util.stringToDate on every call; the parsed date is
     * not stored.
     */
    public Date getCreated()
    {
        return Util.stringToDate(this.created);
    }
// int position in parent (replys) arrays
    public int row_position;

    public class CommentRatings implements Serializable
    {
        public int count;

    }
}
