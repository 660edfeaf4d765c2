// Stand-in for BRVAH's (BaseRecyclerViewAdapterHelper 2.x) MultiItemEntity: no registry serves the library.
package com.chad.library.adapter.base.entity;

/** An item that tells a multi-type adapter which of its layouts to use. */
public interface MultiItemEntity {
    int getItemType();
}
