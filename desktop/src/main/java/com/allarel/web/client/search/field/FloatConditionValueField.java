/*
 * Number field that reports its value as a Float, or null when the field is empty, so validation
 * can spot a missing number.
 */
package com.allarel.web.client.search.field;

import com.extjs.gxt.ui.client.widget.form.NumberField;

import java.io.Serializable;

public class FloatConditionValueField extends NumberField implements IConditionValueField
{
	public Serializable getInputValue()
	{
		Float returnValue = null;
		if (getValue() != null)
		{
			returnValue = getValue().floatValue();
		}
		return returnValue;
	}
}
