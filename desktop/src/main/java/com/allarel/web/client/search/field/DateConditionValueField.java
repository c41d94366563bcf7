/*
 * Date value widget whose input value is the picked date, or null when no date is picked.
 */
package com.allarel.web.client.search.field;

import com.extjs.gxt.ui.client.widget.form.DateField;

import java.io.Serializable;

public class DateConditionValueField extends DateField implements IConditionValueField
{
	public Serializable getInputValue()
	{
		return getValue();
	}
}
