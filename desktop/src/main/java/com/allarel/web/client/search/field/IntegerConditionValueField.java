/*
 * Number field that reports an Integer, cutting off any fraction (3.7 gives 3), or null when the
 * field is empty.
 */
package com.allarel.web.client.search.field;

import com.extjs.gxt.ui.client.widget.form.NumberField;

import java.io.Serializable;

public class IntegerConditionValueField extends NumberField implements IConditionValueField
{
	public Serializable getInputValue()
	{
		Integer returnValue = null;
		if (getValue() != null)
		{
			returnValue = getValue().intValue();
		}
		return returnValue;
	}
}
