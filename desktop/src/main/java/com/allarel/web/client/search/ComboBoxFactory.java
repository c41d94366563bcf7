/*
 * Chooses the condition combo box that matches a ColumnTypes code. It creates a new field on each
 * call, with a string, number, date or boolean variant picked by the switch.
 */
package com.allarel.web.client.search;

import com.allarel.web.client.search.field.BooleanConditionComboBoxField;
import com.allarel.web.client.search.field.ConditionComboBoxField;
import com.allarel.web.client.search.field.DateConditionComboBoxField;
import com.allarel.web.client.search.field.NumberConditionComboBoxField;
import com.allarel.web.client.search.field.StringConditionComboBoxField;

public class ComboBoxFactory implements ColumnTypes
{

	public static ConditionComboBoxField makeConditionComboBoxFieldByType(int type)
	{
		ConditionComboBoxField conditionComboBoxField = null;

		switch (type)
		{
		case STRING_TYPE:
			conditionComboBoxField = new StringConditionComboBoxField();
			break;

		// The integer, long and float codes all share the same number field.
		case INTEGER_TYPE:
		case LONG_TYPE:
		case FLOAT_TYPE:
			conditionComboBoxField = new NumberConditionComboBoxField();
			break;

		case DATE_TYPE:
			conditionComboBoxField = new DateConditionComboBoxField();
			break;

		case BOOLEAN_TYPE:
			conditionComboBoxField = new BooleanConditionComboBoxField();
			break;

		// UN_KNOWEN_TYPE (-1), 0, and any code not listed above reach this case, so the method
		// returns null for them.
		default:
			break;
		}

		return conditionComboBoxField;
	}
}
