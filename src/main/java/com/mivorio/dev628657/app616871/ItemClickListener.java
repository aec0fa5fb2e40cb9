package com.mivorio.dev628657.app616871;

/**
 * Receives clicks on list or grid items by adapter position.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
