/*
 * A paging reader that turns each serialized result item into a search-table row model through
 * GridFactory.
 */
package com.allarel.web.client.search;

import com.allarel.inventory.InventoryObject;
import com.allarel.web.client.search.tableview.GridFactory;
import com.extjs.gxt.ui.client.data.BaseModel;

import java.io.Serializable;

public class InventoryObjectReader<T extends BaseModel> extends PagingReader
{
	@Override
	public Object getModelByObject(Serializable obj)
	{
		// Any exception, including a ClassCastException when obj is not an InventoryObject, is
		// printed and gives null. That null then becomes an entry in the page's model list.
		try
		{
			InventoryObject inventoryObject = (InventoryObject) obj;
			
			return GridFactory.getSearchTableModelByInventoryObject(inventoryObject);
		} catch (Exception exc)
		{
			exc.printStackTrace();
			
			return null;
		}
	}
}
