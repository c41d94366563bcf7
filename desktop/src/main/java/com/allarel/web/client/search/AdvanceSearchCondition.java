/*
 * A serializable advanced-search request made of a search style string, a list of module
 * conditions and a list of property conditions. The fields start as null, and each setter stores
 * the list it is given, not a copy.
 */
package com.allarel.web.client.search;

import java.io.Serializable;
import java.util.List;

public class AdvanceSearchCondition implements Serializable
{
	private String _searchStyle;
	
	private List<ModuleSearchCondition> _moduleSearchConditions;
	
	private List<PropertySearchCondition> _propertyConditonList;
	
	public String getSearchStyle()
	{
		return _searchStyle;
	}

	public void setSearchStyle(String searchStyle)
	{
		this._searchStyle = searchStyle;
	}

	public List<ModuleSearchCondition> getModuleSearchConditions()
	{
		return _moduleSearchConditions;
	}
	
	public void setModuleSearchConditions(
			List<ModuleSearchCondition> moduleSearchConditions)
	{
		this._moduleSearchConditions = moduleSearchConditions;
	}

	public List<PropertySearchCondition> getPropertyConditonList()
	{
		return _propertyConditonList;
	}

	public void setPropertyConditonList(
			List<PropertySearchCondition> propertyConditonList)
	{
		this._propertyConditonList = propertyConditonList;
	}
	
		
}
