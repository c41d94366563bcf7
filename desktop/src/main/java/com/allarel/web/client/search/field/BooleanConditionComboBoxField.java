/*
 * Supplies the equals and not-equals operators for boolean columns. The operator keys sit in
 * _contents, and their localized labels sit at the same indexes in the drop-down.
 */
package com.allarel.web.client.search.field;

import com.allarel.web.client.AppGlobal;

public class BooleanConditionComboBoxField extends ConditionComboBoxField{
	
	public BooleanConditionComboBoxField()
	{
		_contents.add("compare_equals");
		_contents.add("compare_not_equals");
		for(String s:_contents)
			_displayContents.add(AppGlobal.getString(s));
		add(_displayContents);
	}

}
