/*
 * Supplies the date operators: in, after, before and between. Choosing between makes the search
 * panel require a second date.
 */
package com.allarel.web.client.search.field;

import com.allarel.web.client.AppGlobal;

public class DateConditionComboBoxField extends ConditionComboBoxField
{
	public DateConditionComboBoxField()
	{
		_contents.add("compare_in");
		_contents.add("compare_after");
		_contents.add("compare_before");
		_contents.add("compare_between");
		for(String s:_contents)
			_displayContents.add(AppGlobal.getString(s));
		add(_displayContents);
	}

}
