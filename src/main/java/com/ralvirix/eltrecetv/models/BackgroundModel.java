/*
 * Serializable wrapper holding a single ImageModel under the field mobile.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;

public class BackgroundModel implements Serializable {
    public ImageModel mobile;
}
