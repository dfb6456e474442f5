/*
 * Click callback receiving the clicked item, its whole list and view type.
 */
package com.ralvirix.eltrecetv.interfaces;

import java.util.List;

public interface OnRecyclerViewItemClickListener<Model> {
    void onItemClick(Model item, List<Model> list,int viewType);
}
