/*
 * Text value widget that reports its content as a String, or null when the field holds no value.
 */
package com.allarel.web.client.search.field;

import com.extjs.gxt.ui.client.widget.form.TextField;

import java.io.Serializable;

public class StringConditionValueField extends TextField implements IConditionValueField
{
	public Serializable getInputValue()
	{
		if (getValue() != null)
		{
			return getValue().toString();
		}
		return null;
	}
}
