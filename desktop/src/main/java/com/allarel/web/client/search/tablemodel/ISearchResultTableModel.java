/*
 * Lets any search-result row return the inventory record it was built from.
 */
package com.allarel.web.client.search.tablemodel;

import com.allarel.inventory.InventoryObject;

public interface ISearchResultTableModel {
	InventoryObject getData();
}
