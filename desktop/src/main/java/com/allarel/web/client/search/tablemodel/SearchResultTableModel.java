/*
 * Common base for row models: BaseModel's property map holds the cell values, and the interface
 * exposes the source record.
 */
package com.allarel.web.client.search.tablemodel;

import com.extjs.gxt.ui.client.data.BaseModel;

public abstract class SearchResultTableModel extends BaseModel implements ISearchResultTableModel {
}
