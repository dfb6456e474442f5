/*
 * Serializable pager data carrying only a string idcache.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class ListDataModel implements Serializable {
    public String idcache;
}
