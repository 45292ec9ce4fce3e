/*
 * Callbacks for FilterBar; a null argument means the search or tag was cleared.
 */
package com.evlalor.cashew.filterbar;

public interface FilterListener {
    boolean onSearch(String query);

    boolean onFilter(String tag);
}
