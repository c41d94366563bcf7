/*
 * Lets the user enter a new device by hand or edit a given one, in a form of name, type,
 * manufacturer and IP above a table of custom name/value properties. The constructor stores the
 * device and types, init creates the manufacturer and IP fields, createNorth lays out the form and
 * fills it from the device, and createCenter builds the property table and loads the device's
 * other properties. The _properties list mirrors the table rows: addProperty appends to both, and
 * each row's edit and remove tools change both. getDevice then copies the fields and that list
 * onto the device, and validate can check the form first by trimming and testing the name.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.ClientState;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.Property;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.PropertyPanel;
import com.allarel.web.client.SearchComboBox;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.inventory.model.DeviceTypeModel;
import com.allarel.web.client.inventory.model.SimpleModel;
import com.allarel.web.client.search.PagingReader;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddDevicePanel extends LayoutContainer {
	
	private static final int PAGING_LIMIT = 8;

	private TextField<String> _nameField;
	private ComboBox<DeviceTypeModel> _deviceTypeField;
	private SearchComboBox<String> _manufacturerCbx;
	private TextField<String> _ipsField;
	
	private ContentPanel _otherPropertiesPanel;
	/**
	 * Custom properties in table order; each entry is one table row, and the add dialog keeps
	 * names unique by calling exists before adding.
	 */
	private List<Property> _properties=new ArrayList<Property>();
	
	private List<DeviceType> _deviceTypes;
	/**
	 * Device being edited, or null when adding; getDevice creates one on its first call and reuses
	 * it after that.
	 */
	private Device _device;
	public AddDevicePanel(Device selectedDevice,
			List<DeviceType> deviceTypes) {
	    super();
	    
	    this._device=selectedDevice;
	    _deviceTypes=deviceTypes;
	    
	    setLayout(new BorderLayout()); 
	    // init must run before createNorth, which adds the manufacturer and IP fields that init
	    // creates.
	    init();
	    add(createNorth(), new BorderLayoutData(Style.LayoutRegion.NORTH, 140f));
	   
	    BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
	    centerData.setMargins(new Margins(5, 5, 5, 5));
	    add(createCenter(), centerData);		
	}
	
	
	private void init() {
		// Suggestions are fetched from the inventory service by the typed text, and each returned
		// string becomes a model built from that same string twice.
		_manufacturerCbx=new SearchComboBox<String>(PAGING_LIMIT, false){

			@Override
			public void getAllRecords(PagingLoadConfig config,
					AsyncCallback<PagingLoadResult<String>> callback) {
			}

			@Override
			public void getRecordsByComboBoxValue(String comboBoxValue,
					PagingLoadConfig config,
					AsyncCallback<PagingLoadResult<String>> callback) {
				ServiceProvider.getInstance().getInventoryService().getDeviceManufacturers(config, comboBoxValue, callback);
			}

			@SuppressWarnings("unchecked")
			@Override
			public PagingReader<ModelData> getPagingReader() {
				return new PagingReader<ModelData>(){

					@Override
					public SimpleModel<String> getModelByObject(Serializable obj) {
						return  new SimpleModel<String>((String)obj, (String)obj);
					}
					
				};
			}
		};
		_manufacturerCbx.setDisplayField("key");
		// Searching starts after two characters; free text is kept and a blank is allowed, since
		// getDevice reads the raw text rather than a selected entry.
		_manufacturerCbx.setMinChars(2);
		_manufacturerCbx.setForceSelection(false);
		_manufacturerCbx.setAllowBlank(true);
		
		_ipsField=new TextField<String>();
		_ipsField.setFieldLabel(DesktopConstants.INSTANCE.ip_address() +" ("+DesktopConstants.INSTANCE.optional()+")");
	}
	
	private LayoutContainer createNorth(){
		FormPanel form=new FormPanel();
		form.setLabelWidth(150);
		form.setBorders(false);
		form.setFrame(true);
		form.setHeaderVisible(false);
		
		_nameField=new TextField<String>();
	    _nameField.setFieldLabel(DesktopConstants.INSTANCE.name());
	    _nameField.setAllowBlank(false);
	    form.add(_nameField);
		
	    ListStore<DeviceTypeModel> store=new ListStore<DeviceTypeModel>();
		_deviceTypeField=new ComboBox<DeviceTypeModel>();
		// Not editable and with trigger action ALL, so opening the list shows every type instead
		// of filtering by typed text.
		_deviceTypeField.setEditable(false);
		_deviceTypeField.setTriggerAction(ComboBox.TriggerAction.ALL);
		_deviceTypeField.setFieldLabel(DesktopConstants.INSTANCE.device_type());
		
		for(DeviceType type:_deviceTypes){
			store.add(new DeviceTypeModel(type));
		}
		
		_deviceTypeField.setStore(store);
		_deviceTypeField.setDisplayField("name");
		// The first type is preselected so getDevice finds a value, which needs a non-empty type
		// list.
		_deviceTypeField.setValue(store.getAt(0));
		form.add(_deviceTypeField);
		
		_manufacturerCbx.setFieldLabel(DesktopConstants.INSTANCE.manufacturer()+" ("+DesktopConstants.INSTANCE.optional()+")");
		form.add(_manufacturerCbx);
		form.add(_ipsField);
		
		if(_device!=null){
			_nameField.setValue(_device.getName());
			_deviceTypeField.setValue(new DeviceTypeModel(_device.getType()));
			_manufacturerCbx.setValue(new SimpleModel<String>(_device.getManufacturer(), _device.getManufacturer()));
			// A missing IP property leaves the field empty.
			Object ip=_device.getAdditionalProperty("IP");
			_ipsField.setValue(ip==null ? null : ip+"");
		}
				
		return form;
	}
	
	/**
	 * Each property fills one row of four cells (name, colon, value and its tools), which is why
	 * the table has four columns.
	 */
	private LayoutContainer createCenter(){
		_otherPropertiesPanel=new ContentPanel();
		_otherPropertiesPanel.setHeadingHtml(DesktopConstants.INSTANCE.properties());
		TableLayout layout=new TableLayout(4);
		layout.setCellSpacing(10);
		layout.setWidth("100%");
		_otherPropertiesPanel.setLayout(layout);
		
		// Opens a modal property dialog; OK returns early and leaves the dialog open when the
		// panel is invalid or the name is already used, and otherwise adds the row and hides the
		// dialog.
		Button btn=new Button(DesktopConstants.INSTANCE.add_property(), new SelectionListener<ButtonEvent>(){

			@Override
			public void componentSelected(ButtonEvent ce) {
				final PropertyPanel<String> p=new PropertyPanel<String>(null, null);
				final Window w=createPropertyWindow(p);
				
				p.setOKActioin(new SelectionListener<ButtonEvent>(){
					@Override
					public void componentSelected(ButtonEvent ce) {
						if(!p.validate()) return;
						
						String name=p.getName();
						String value=p.getValue();
						
						if(exists(name)){
							MessageBox.alert(DesktopConstants.INSTANCE.warning(), AppGlobal.getMessages().property_exists(), null);
							return;
						}
						
						Property property=new Property();
						property.setName(name);
						property.setValue(value);
						
						addProperty(name, value);
						w.hide();
					}
					
				});
				w.show();
				
			}
			
		});
		
		_otherPropertiesPanel.getHeader().addTool(btn);
		_otherPropertiesPanel.setScrollMode(Style.Scroll.AUTO);
		
		// Loads the device's other properties as rows; every value except IP is cast to String, so
		// a value of another type fails here.
		if(_device!=null){
			Map<String, Serializable> props=_device.getAdditionalProperties();
			if(props!=null){
				for(Map.Entry<String, Serializable> entry:props.entrySet()){
					String name=entry.getKey();
					// the IP has its own field in the form above
					if("IP".equals(name)) continue;
					
					String value=(String) entry.getValue();
					Property property=new Property();
					property.setName(name);
					property.setValue(value);
					
					addProperty(name, value);
				}
			}
		}

		return _otherPropertiesPanel;
	}
	

	/**
	 * Wraps a property panel in a modal window whose cancel only hides it; each caller sets the OK
	 * action itself.
	 */
	private Window createPropertyWindow(final PropertyPanel propertyPanel) {
		final Window w=new Window();
		
		w.setHeadingHtml(DesktopConstants.INSTANCE.property());
		w.setWidth(400);
		
		propertyPanel.setCancelAction(new SelectionListener<ButtonEvent>(){
			@Override
			public void componentSelected(ButtonEvent ce) {
				w.hide();
			}
		});
		w.add(propertyPanel);
		w.setModal(true);
		return w;
	}

	/**
	 * Appends to _properties and to the table in step, with no duplicate check, so callers test
	 * exists first; layout is needed for the added widgets to render.
	 */
	public void addProperty(String name, String value){
		Property property=new Property();
		property.setName(name);
		property.setValue(value);
		_properties.add(property);
		
		final Label nameLabel=new Label(name);
		
		final Label quotoLabel=new Label(":");
		final Label valueLabel=new Label(value);
		
		_otherPropertiesPanel.add(nameLabel);
		_otherPropertiesPanel.add(quotoLabel);
		_otherPropertiesPanel.add(valueLabel);
		
		final HorizontalPanel buttonPanel=createButtonPanel(nameLabel, quotoLabel, valueLabel);
		TableData tableData=new TableData();
		tableData.setHorizontalAlign(Style.HorizontalAlignment.RIGHT);
		// Right-aligned so the tools sit at the end of the row.
		_otherPropertiesPanel.add(buttonPanel, tableData);
		
		_otherPropertiesPanel.layout();
	}
	
	/**
	 * Builds the edit and remove tools for one row; the remove tool also gets this panel so it can
	 * take out all four cells.
	 */
	private HorizontalPanel createButtonPanel(final Label nameLabel, final Widget quoteLabel,final Label valueLabel) {
		final HorizontalPanel buttonPanel=new HorizontalPanel();
		
		ToolButton editButton=createEditButton(nameLabel, valueLabel);
		buttonPanel.add(editButton);
		
		ToolButton removeButton=createRemoveButton(nameLabel, quoteLabel,valueLabel,buttonPanel);
		buttonPanel.add(removeButton);
		
		return buttonPanel;
	}

	/**
	 * Edits a row's value only: the name field is disabled, so OK updates every list entry with
	 * that name and then the value label.
	 */
	private ToolButton createEditButton(final Label nameLabel,final Label valueLabel) {
		ToolButton editButton=new ToolButton("x-tool-gear");
		editButton.addSelectionListener(new SelectionListener<IconButtonEvent>(){
			@Override
			public void componentSelected(IconButtonEvent ce) {
				final PropertyPanel<String> p=new PropertyPanel<String>(nameLabel.getText(), valueLabel.getText());
				p.setNameFieldEnabled(false);
				final Window w=createPropertyWindow(p);
				
				p.setOKActioin(new SelectionListener<ButtonEvent>(){
					@Override
					public void componentSelected(ButtonEvent ce) {
						String name=p.getName();
						String value=p.getValue();
						
						Property property=new Property();
						property.setName(name);
						property.setValue(value);
						for(Property existing:_properties){
							if(existing.getName().equals(name)) existing.setValue(value);
						}
						
						valueLabel.setText(value);
						w.hide();
					}
					
				});
				w.show();
			}
		});
		return editButton;
	}

	/**
	 * Asks for confirmation; only the dialog's yes button removes the row.
	 */
	private ToolButton createRemoveButton(final Label nameLabel, final Widget quoteLabel,final Label valueLabel,final Widget button) {
		ToolButton removeButton=new ToolButton("x-tool-close");
		removeButton.addSelectionListener(new SelectionListener<IconButtonEvent>(){
			@Override
			public void componentSelected(IconButtonEvent ce) {
				MessageBox.confirm(DesktopConstants.INSTANCE.confirm(), DesktopConstants.INSTANCE.confirm_msg(), new Listener<MessageBoxEvent>(){
					@Override
					public void handleEvent(MessageBoxEvent be) {
						Button btn=be.getButtonClicked();
						if("yes".equals(btn.getItemId())){
							Property property=new Property();
							property.setName(nameLabel.getText());
							property.setValue(valueLabel.getText());
							// Builds a Property from the label texts and removes an equal one from
							// the list before dropping the row's four cells.
							_properties.remove(property);
							
							_otherPropertiesPanel.remove(nameLabel);
							_otherPropertiesPanel.remove(quoteLabel);
							_otherPropertiesPanel.remove(valueLabel);
							_otherPropertiesPanel.remove(button);
							_otherPropertiesPanel.layout();
						}
					}
				});
			}
		});
		return removeButton;
	}

	/**
	 * Trims the name in place before checking, so a name of only spaces becomes empty and fails,
	 * since blank is not allowed.
	 */
	public boolean validate() {
		String name=_nameField.getValue();
		if(name!=null) _nameField.setValue(name.trim());
	    return _nameField.validate();
	}
	
	/**
	 * Fills the device from the form, marked as manual and tied to the current customer; the
	 * manufacturer is the raw text, so a typed name that is not among the suggestions is kept.
	 */
	public Device getDevice(){
		if(_device==null){
			_device=new Device();
		}
		
		
		_device.setManual(true);
		_device.setCustomerID(ClientState.getInstance().getCurrentCustomer().getId());
		_device.setName(_nameField.getValue());
		_device.setManufacturer(_manufacturerCbx.getRawValue());
		_device.setType(_deviceTypeField.getValue().getType());
		
		// The IP field goes in as a property named IP with whatever the field holds, and the
		// device's properties are then cleared and replaced by the whole list.
		Property property=new Property();
		property.setName("IP");
		property.setValue(_ipsField.getValue());
		_properties.add(property);
		
		_device.clearAdditionalProperties();
		_device.setAdditionalProperties(_properties);
		
		return _device;
	}

	/**
	 * Exact, case-sensitive name match over the list, which also holds IP once getDevice has run.
	 */
	public boolean exists(String prop) {
		for(Property p:_properties){
			if(p.getName().equals(prop)) return true;
		}
		return false;
	}
}
