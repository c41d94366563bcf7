package com.allarel.web.client.search;

import com.google.gwt.user.client.ui.Anchor;

/**
 * Link whose text is the compare value, read as plain text, and which also
 * keeps the field it searches on.
 */
public class SearchLinkButton extends Anchor
{
	private String _searchField;
	
	private String _compareValue;

	public SearchLinkButton(String searchField, String compareValue)
	{
		super(compareValue, false);
		
		this._searchField = searchField;
		
		this._compareValue = compareValue;

	}

	public String getSearchField()
	{
		return _searchField;
	}

	public void setSearchField(String searchField)
	{
		this._searchField = searchField;
	}

	public String getCompareValue()
	{
		return _compareValue;
	}

	public void setCompareValue(String compareValue)
	{
		this._compareValue = compareValue;
	}
}
