/*
 * Serializable pair of an integer status code and a message.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class AppVersionStatus implements Serializable {

    public int status;
    public String message;

}
