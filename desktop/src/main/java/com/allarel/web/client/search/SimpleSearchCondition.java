/*
 * A serializable pair of a condition type code and a value. The no-arg constructor leaves the type
 * at 0, which is none of the SearchConditionTypes codes 1 to 13, and the value null.
 */
package com.allarel.web.client.search;

import java.io.Serializable;

public class SimpleSearchCondition implements Serializable
{
	private int _searchConditionType ;
		
	private Serializable _searchValue;

	public SimpleSearchCondition()
	{
		
	}
	
	/**
	 * Sets the type through the setter; the value stays null.
	 */
	public SimpleSearchCondition(int searchConditionType)
	{
		setSearchConditionType(searchConditionType);
	}
	
	public int getSearchConditionType()
	{
		return _searchConditionType;
	}

	public void setSearchConditionType(int searchConditionType)
	{
		this._searchConditionType = searchConditionType;
	}

	public Serializable getSearchValue()
	{
		return _searchValue;
	}

	public void setSearchValue(Serializable searchValue)
	{
		this._searchValue = searchValue;
	}
}
