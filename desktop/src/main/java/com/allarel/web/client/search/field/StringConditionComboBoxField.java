/*
 * Supplies the text operators: contains, not contains, equals and not equals, with localized
 * labels at matching indexes.
 */
package com.allarel.web.client.search.field;

import com.allarel.web.client.AppGlobal;

public class StringConditionComboBoxField extends ConditionComboBoxField
{
	public StringConditionComboBoxField()
	{
		_contents.add("compare_contains");
		_contents.add("compare_not_contains");
		_contents.add("compare_equals");
		_contents.add("compare_not_equals");
		for(String s:_contents)
			_displayContents.add(AppGlobal.getString(s));
		add(_displayContents);
	}

}
