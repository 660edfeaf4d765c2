// Stand-in for BRVAH's (BaseRecyclerViewAdapterHelper 2.x) IExpandable: no registry serves the library.
package com.chad.library.adapter.base.entity;

import java.util.List;

/** An item with child items that an adapter can expand into the list below it, or collapse. */
public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();

    int getLevel();
}
