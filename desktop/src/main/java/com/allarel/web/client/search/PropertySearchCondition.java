/*
 * A simple condition that also carries a property name and an operation string; the type code and
 * value come from SimpleSearchCondition.
 */
package com.allarel.web.client.search;

public class PropertySearchCondition extends SimpleSearchCondition
{
	private String _operation;

	private String _propertyName;

	public String getOperation()
	{
		return _operation;
	}

	public void setOperation(String operation)
	{
		this._operation = operation;
	}

	public String getPropertyName()
	{
		return _propertyName;
	}

	public void setPropertyName(String propertyName)
	{
		this._propertyName = propertyName;
	}

}
