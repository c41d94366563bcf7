/*
 * Number field that reports its value as a Long, cutting off any fraction, or null when the field
 * is empty.
 */
package com.allarel.web.client.search.field;

import com.extjs.gxt.ui.client.widget.form.NumberField;

import java.io.Serializable;

public class LongConditionValueField extends NumberField implements IConditionValueField
{
	public Serializable getInputValue()
	{
		Long returnValue = null;
		if (getValue() != null)
		{
			returnValue = getValue().longValue();
		}
		return returnValue;
	}
}
