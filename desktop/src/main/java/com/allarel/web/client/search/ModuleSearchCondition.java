/*
 * A serializable group of field conditions under one module name. The set is null until it is set.
 */
package com.allarel.web.client.search;

import java.io.Serializable;
import java.util.LinkedHashSet;

public class ModuleSearchCondition implements Serializable
{
	private String _moduleName;
	
	/**
	 * LinkedHashSet keeps insertion order. FieldSearchCondition defines no equals, so duplicates
	 * are judged by identity: two equal-looking conditions are both kept.
	 */
	private LinkedHashSet<FieldSearchCondition> _fieldSearchConditions;
	
	public String getModuleName()
	{
		return _moduleName;
	}

	public void setModuleName(String moduleName)
	{
		this._moduleName = moduleName;
	}

	public LinkedHashSet<FieldSearchCondition> getFieldSearchConditions()
	{
		return _fieldSearchConditions;
	}

	public void setFieldSearchConditions(
			LinkedHashSet<FieldSearchCondition> fieldSearchConditions)
	{
		this._fieldSearchConditions = fieldSearchConditions;
	}
	
}
