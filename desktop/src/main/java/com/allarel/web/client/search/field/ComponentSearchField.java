/*
 * Builds one search panel for a module whose columns arrive asynchronously. For each column it
 * lays out a row of six widgets: a tick box, a label, an operator drop-down, a value field, a
 * hidden separator and a hidden second value. getModuleSearchCondition, noConditionChecked and
 * validate all read the panel back by position in strides of six, so the order in which
 * createFieldSetContent adds widgets is a contract those methods depend on. Any checks or reads
 * done before the service callback fires see an empty panel.
 */
package com.allarel.web.client.search.field;

import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.ComboBoxFactory;
import com.allarel.web.client.search.FieldSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.TableColumnObject;
import com.allarel.web.client.search.listener.ComboBoxChangeListener;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

public class ComponentSearchField extends FieldSet{
	
	/**
	 * Module name; it is sent to the service, copied into the result, and used as the identity in
	 * equals.
	 */
	private String _key;

	public String getKey() {
		return _key;
	}
	
	public ComponentSearchField(String key)
	{
		this._key = key;
		// Six table columns match the six widgets added per column, so each search column fills
		// exactly one table row.
		TableLayout tbLayout = new TableLayout(6);
		tbLayout.setCellPadding(5);
		setLayout(tbLayout);
		
		LogoutCallback<List<TableColumnObject>> callback = new LogoutCallback<List<TableColumnObject>>()
		{
			public void doSuccess(List<TableColumnObject> columnList)
			{
				createFieldSetContent(columnList);
			}
		};
		// Rows are built only in the success callback, so the panel starts empty and fills in once
		// the column list returns.
		ServiceProvider.getInstance().getSearchService().getModuleSearchFieldsByModuleName(_key,callback);
	}
	
	
	// each column adds six cells: checkbox, label, operation, value, separator, second value
	private void createFieldSetContent(List<TableColumnObject> columnList)
	{
		for(final TableColumnObject tableColumn : columnList)
		{
			final String fieldName = AppGlobal.getString(tableColumn.getDisplayNameSign().toLowerCase());
			int type = tableColumn.getColumnType();
			
			final CheckBox chk = new CheckBox();
			chk.setHeight(26);
			chk.setName(tableColumn.getDisplayNameSign());
	
			// Two independent widgets of the same type are created, because a range operator needs
			// a lower and an upper value.
			final Component condition1 = createConditionByType(type);
			final Component condition2 = createConditionByType(type);
			condition1.setWidth("120");
			condition2.setWidth("120");
			// The second value and its separator start hidden and are handed below to the operator
			// listener.
			condition2.setVisible(false);
				
			LabelField lf = new LabelField(fieldName);
			final LabelField hideLabelField = new LabelField("-");//make position
			hideLabelField.setVisible(false);
		
			
			final ConditionComboBoxField cbx = ComboBoxFactory.makeConditionComboBoxFieldByType(type);
			if(cbx!=null)
			{
				// Preselects the first operator, so a ticked row has an operation unless the user
				// clears it.
				cbx.setDisplayText(0);
				cbx.addListener(Events.Select, new ComboBoxChangeListener(hideLabelField,condition2,cbx)); 
			}
			
			// Focusing the first value ticks the row, so typing a value is enough to include the
			// column.
			condition1.addListener(Events.Focus, new Listener<FieldEvent>(){
				public void handleEvent(FieldEvent event){
					chk.setValue(true);
				}
			});

			// Leaving the first value empty unticks the row again, so untouched rows drop out of
			// the search.
			condition1.addListener(Events.Blur, new Listener<FieldEvent>(){
				public void handleEvent(FieldEvent event){
					if(condition1 instanceof TextField && ((TextField)condition1).getValue()==null)
						chk.setValue(false);
					else if(condition1 instanceof DateField && ((DateField)condition1).getValue()==null)
					{
						chk.setValue(false);
					}
				}
			});

			addEnterCommitSearchListener(condition1);
			addEnterCommitSearchListener(condition2);
			
			// Keep this add order: the readers fetch the tick box at offset 0, the operator at 2,
			// the first value at 3 and the second value at 5.
			add(chk, new TableData());
			add(lf);
			add(cbx);
			add(condition1);
			add(hideLabelField);	
			add(condition2);		
			layout();
		}
	}
	
	/**
	 * Maps a column type code to its value widget; for example, 5 gives an integer field and 3
	 * gives a date field. Any other code shows a popup and falls back to a plain text field.
	 */
	private Component createConditionByType(int type){
		Component cmp = null;
		switch(type){
		case 2:
			cmp = new StringConditionValueField();
			break;
		case 5:
			cmp = new IntegerConditionValueField();
			break;
		case 6:
			cmp = new LongConditionValueField();
			break;
		case 7:
			cmp = new FloatConditionValueField();
			break;
		case 4:
			cmp = new BooleanConditionValueField();
			break;
		case 3:
			cmp = new DateConditionValueField();
			break;
		default:
			Info.display("unkown", "unkown");
			cmp = new TextField();
		}
		
		return cmp;
	}

	public void addEnterCommitSearchListener(Component component)
	{
	}
	
	/**
	 * Typed fields report their own converted value. Anything else is read as a text field, and a
	 * failed cast prints the trace and yields null, so that cell counts as empty.
	 */
	private Serializable getConditionComponentValue(Component cmp){
		if(cmp instanceof IConditionValueField)
			return ((IConditionValueField)cmp).getInputValue();
		
		try{
			return (Serializable)((TextField)cmp).getValue();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			return null;
		}
	}
	
	private String getComboBoxSelectedValue(ConditionComboBoxField cbx)
	{
		return cbx.getSelectedValue();
	}
	
	/**
	 * Walks the rows in steps of six and turns each ticked row into a field condition: value key 1
	 * holds the first value, and key 2 holds the second value for a range. With two columns there
	 * are 12 items, so i takes the values 0 and 6. The method returns null when a ticked range
	 * lacks its second value, or when no row is ticked.
	 */
	public ModuleSearchCondition getModuleSearchCondition()
	{
		ModuleSearchCondition msc = new ModuleSearchCondition();
		msc.setModuleName(_key);
		LinkedHashSet<FieldSearchCondition> searchConditions = new LinkedHashSet<FieldSearchCondition>();
		for(int i = 0;i<this.getItemCount();i+=6)
		{
			CheckBox isSelect = (CheckBox)this.getItem(i);
			if(isSelect.getValue()){
				ConditionComboBoxField cbx = (ConditionComboBoxField)this.getItem(i+2);
				String operation = getComboBoxSelectedValue(cbx);
				Serializable condition = getConditionComponentValue(this.getItem(i+3));
				Serializable hideCondition = getConditionComponentValue(this.getItem(i+5));
				FieldSearchCondition fsc = new FieldSearchCondition();
				fsc.setFieldName(isSelect.getName());
				fsc.setOperation(operation);
				// The first value is stored even when null; validate is what rejects that case.
				fsc.getFieldValue().put(1,condition);
				if("compare_between".equals(operation))
				{
					if(hideCondition == null )
						return null;
					else
						fsc.getFieldValue().put(2,hideCondition);
				}
				searchConditions.add(fsc);
			}
		}
		
		// An empty set means no row was ticked, and callers get null instead of a condition with
		// no fields.
		if(searchConditions.size()>0)
		{
			msc.setFieldSearchConditions(searchConditions);
			return msc;
		}
		
		return  null;
	} 
	
	/**
	 * Scans only the tick box of each row; with no rows loaded yet, this returns true.
	 */
	public boolean noConditionChecked()
	{
		for(int i = 0;i<this.getItemCount();i+=6)
		{
			CheckBox isSelect = (CheckBox)this.getItem(i);
			if(isSelect.getValue()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Shows an alert and stops at the first problem found. The checks are: no row ticked at all;
	 * then, for each ticked row, a missing operator, a missing or blank first value, or a range
	 * without its second value.
	 */
	public boolean validate(){
		
		if(noConditionChecked())
		{
			MessageBox.alert(AppGlobal.getConstants().attention(),AppGlobal.getMessages().no_condition_checked_in_some_field_set(), null);
			return false;
		}
			
		for(int i = 0;i<this.getItemCount();i+=6)
		{
			CheckBox isSelect = (CheckBox)this.getItem(i);
			if(isSelect.getValue()){
				ConditionComboBoxField cbx = (ConditionComboBoxField)this.getItem(i+2);
				String operation = getComboBoxSelectedValue(cbx);
				Serializable condition = getConditionComponentValue(this.getItem(i+3));
				Serializable hideCondition = getConditionComponentValue(this.getItem(i+5));
				if(operation == null || condition == null || condition.toString().trim().length() ==0)
				{
					MessageBox.alert(AppGlobal.getConstants().attention(),AppGlobal.getMessages().search_fields_invalid(), null);
					return false;
				}
				if("compare_between".equals(operation) && hideCondition == null)
				{
					MessageBox.alert(AppGlobal.getConstants().attention(),AppGlobal.getMessages().search_fields_invalid(), null);
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Two panels are equal when they are built for the same module name, whatever their contents.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof ComponentSearchField))
			return false;
		
		ComponentSearchField compareOne = (ComponentSearchField)obj;
		
		return _key.equals(compareOne.getKey());
	}
}
