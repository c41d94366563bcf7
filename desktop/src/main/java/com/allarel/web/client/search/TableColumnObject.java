/*
 * A serializable description of one table column: a display-name sign, a column name, a
 * ColumnTypes code and a nullable flag.
 */
package com.allarel.web.client.search;

import java.io.Serializable;

public class TableColumnObject implements Serializable
{
	public String getDisplayNameSign()
	{
		return _displayNameSign;
	}

	public void setDisplayNameSign(String displayNameSign)
	{
		this._displayNameSign = displayNameSign;
	}

	private String _columnName;
	
	private String _displayNameSign;
	
	private int _columnType;
	
	/**
	 * Defaults to true. The no-arg constructor also leaves the column type at 0, which matches no
	 * ColumnTypes code, so ComboBoxFactory returns null for it.
	 */
	private boolean _isNullable = true;
	
	public TableColumnObject(){
		
	}
	
	/**
	 * The display-name sign comes first, then the column name; both are Strings, so swapping them
	 * compiles without error.
	 */
	public TableColumnObject(String dispalyNameSign, String columnName,int columnType,boolean isNullable){
		this._displayNameSign = dispalyNameSign;
		
		this._columnName = columnName;
		
		this._columnType = columnType;
		
		this._isNullable = isNullable;
	}

	public String getColumnName()
	{
		return _columnName;
	}

	public void setColumnName(String columnName)
	{
		this._columnName = columnName;
	}

	public int getColumnType()
	{
		return _columnType;
	}

	public void setColumnType(int columnType)
	{
		this._columnType = columnType;
	}

	public boolean isNullable()
	{
		return _isNullable;
	}

	public void setIsNullable(boolean isNullable)
	{
		this._isNullable = isNullable;
	}
}
