/*
 * One row for searching by a free-form property. It holds a property-name box that pages names
 * from the search service, a text operator drop-down and a value text field. When the row is built
 * as removable, a small image button detaches it. getPropertySearchCondition returns a condition
 * only when both the name and the value are filled.
 */
package com.allarel.web.client.search.field;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.PropertyModel;
import com.allarel.web.client.SearchComboBox;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.client.search.PropertySearchCondition;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;

public class PropertiesSearchField extends HorizontalPanel
{
	
	private SearchComboBox<String> _propertyNameCbx;
	
	private TextField<String> _valueField = new TextField<String>();
	private StringConditionComboBoxField _conditionCbx = new StringConditionComboBoxField();

	public PropertiesSearchField(boolean removeAble)
	{
		init();
		setSpacing(10);
		buildUI(removeAble);
		layout();
	}
	
	private void init()
	{
		// Both lookups go through the same service call: a null filter loads all names, and the
		// typed text narrows them.
		_propertyNameCbx = new SearchComboBox<String>() 
		{

			@Override
			public void getAllRecords(PagingLoadConfig config, AsyncCallback<PagingLoadResult<String>> asyncCallback)
			{
				ServiceProvider.getInstance().getSearchService().searchPropertyNames(config, null, asyncCallback);
			}

			@Override
			public void getRecordsByComboBoxValue(String comboBoxValue, PagingLoadConfig config, AsyncCallback<PagingLoadResult<String>> asyncCallback)
			{
				ServiceProvider.getInstance().getSearchService().searchPropertyNames(config, comboBoxValue, asyncCallback);
			}

			@Override
			public PagingReader<ModelData> getPagingReader() 
			{
				// Wraps each returned name string in a model whose name property matches the
				// display field set below.
				return new PagingReader<ModelData>()
				{
					@Override
					public PropertyModel getModelByObject(Serializable obj) 
					{
						PropertyModel model = new PropertyModel();
						model.setName((String)obj);
						return model;
					}
				};
			}
		};
		// Lookups start from the first typed character.
		_propertyNameCbx.setMinChars(1);
		_propertyNameCbx.setDisplayField("name");
		// Preselects the first text operator, so a filled row always carries an operation.
		_conditionCbx.setDisplayText(0);
	}
	
	private void buildUI(boolean removeAble)
	{
		add(new LabelField(AppGlobal.getConstants().property()));
		add(_propertyNameCbx);
		add(_conditionCbx);
		add(_valueField);
		if(removeAble)
		{
			// Only removable rows get the remove button; rows without it stay on screen.
			add(createImageBtn(this));
		}
	}
	
	public TextField<String> getValueField()
	{
		return _valueField;
	}
	
	private ImageBtn createImageBtn(final PropertiesSearchField field)
	{
		ImageBtn btn = new ImageBtn() ;
		btn.setHeight("12px");
		btn.setWidth("12px");
		btn.setUrl("./img/cancel.gif");
	    btn.setStyleName("remove-file-img");
		
		btn.addClickListener(new ClickListener()
        {
             public void onClick(Widget widget)
             {
                  doRemoveField(field);
             }
        });
		return btn;
	}
	
	/**
	 * Detaches the row from its parent container, which takes it out of whatever the parent reads.
	 */
	public void doRemoveField(PropertiesSearchField field)
	{
		field.removeFromParent();
	}
	
	private boolean validate()
	{
		// Uses the raw typed text, so a name not in the fetched list is still accepted, but a
		// blank name or value is not.
		return _propertyNameCbx.getRawValue() != null && _propertyNameCbx.getRawValue().trim().length() > 0
						&& _valueField.getValue() != null && _valueField.getValue().trim().length() > 0;
	}
	public PropertySearchCondition getPropertySearchCondition()
	{	
		if(validate())
		{
			PropertySearchCondition psc = new PropertySearchCondition();
			psc.setOperation(_conditionCbx.getSelectedValue());
			psc.setPropertyName(_propertyNameCbx.getRawValue());
			psc.setSearchValue(_valueField.getValue());
			return psc;
		}
		// Returning null signals an incomplete row, which is different from an empty condition.
		return null;
	}
}
