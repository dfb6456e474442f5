/*
 * Serializable page of DestacadosModel items plus its ListDataModel pager.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;
import java.util.List;

public class ListDestacadosModel implements Serializable {
    public ListDataModel pager;
    public List<DestacadosModel> items;
}
