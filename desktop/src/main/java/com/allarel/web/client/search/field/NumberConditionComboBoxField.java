/*
 * Supplies seven numeric comparison operators, including between, which makes the search panel
 * read and require the second value field.
 */
package com.allarel.web.client.search.field;

import com.allarel.web.client.AppGlobal;

public class NumberConditionComboBoxField extends ConditionComboBoxField
{
	public NumberConditionComboBoxField()
	{
		_contents.add("compare_big_than");
		_contents.add("compare_big_or_equal");
		_contents.add("compare_small_than");
		_contents.add("compare_small_or_equal");
		_contents.add("compare_not_equal");
		_contents.add("compare_equal");
		_contents.add("compare_between");
		for(String s:_contents)
			_displayContents.add(AppGlobal.getString(s));
		add(_displayContents);
	}

}
