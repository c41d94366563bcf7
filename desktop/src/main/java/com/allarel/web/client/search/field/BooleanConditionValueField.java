/*
 * Lets the user answer a search condition with yes or no through two radios. Each radio carries an
 * integer tag: 1 for yes and 2 for no.
 */
package com.allarel.web.client.search.field;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.MapRadio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;

import java.io.Serializable;

public class BooleanConditionValueField extends RadioGroup implements IConditionValueField{
	
	private static final int TRUE = 1;
	private static final int FALSE = 2;
	
	public BooleanConditionValueField()
{
	MapRadio<Integer> radio1 = new MapRadio<Integer>();
	radio1.setContent(TRUE);
	radio1.setBoxLabel(AppGlobal.getConstants().yes());
	
	MapRadio<Integer> radio2 = new MapRadio<Integer>();
	radio2.setContent(FALSE);
	radio2.setBoxLabel(AppGlobal.getConstants().no());
		
	add(radio1);
	add(radio2);
}

	/**
	 * Returns true only when the chosen radio carries the yes tag. No selection, or the no radio,
	 * both give false, so this never returns null and a boolean row always passes the empty-value
	 * checks.
	 */
	public Serializable getInputValue()
	{
		if(getValue()!=null)
		{
			Object content = ((MapRadio)getValue()).getContent();
			if(TRUE ==(Integer)content)
				return true;
		}
		
		return false;
	}
}
