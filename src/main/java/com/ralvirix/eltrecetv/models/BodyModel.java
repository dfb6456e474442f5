/*
 * Serializable text body made of a value and a summary.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class BodyModel implements Serializable
{
    public String value;
    public String summary;
}
