/*
 * Provides a form for defining a custom attribute: its name, a data type, a type-specific default
 * value, whether users can see it and whether it is required. Type codes live in a short-valued
 * combo, and changing the selection swaps which default-value widget is visible, so only the
 * editor for the current type shows. Enumeration values are collected in a list view, fed by a
 * text field through an add button or the Enter key, and removed by clicking an item's close
 * marker. When the panel is built from an existing attribute, initData prefills every field and
 * locks the type. getCustomAttribute validates the form and assembles a new CustomAttribute from
 * the current widget values, joining enumeration items with semicolons.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.KeyCodes;
import com.fentenia.data.CustomAttribute;
import com.fentenia.web.client.AppGlobal;

import java.util.Date;

public class AddCustomAttributePanel extends FormPanel {
	private TextField<String> _nameField;
	private SimpleComboBox2<Short> _typeCombo; // 0: text, 1: int, 2: double, 3:
												// date, 4: enumeration, 5: multi-line text

	private TextField<String> _defaultValueField; // only for text
	private TextArea _defaultValueMultiLineTextField; // only for multi-line text
	private DateField _defaultValueDateField; // only for date field
	private NumberField _defaultValueNumberField; // for number/double/int
	private SimpleComboBox2<Integer> _visibleCombo; // 0: not visible; 1 visible
	private CheckBox _chkRequired;
	/**
	 * The attribute being edited, or null when creating; when set, the form is prefilled from it
	 * and its ID is carried into the result.
	 */
	private CustomAttribute _customAttribute;

	private TextField<String> _addEnumField;
	private ListView<SimpleComboStore<String>> _enumView;

	/**
	 * Wraps the add row and the list view so the enumeration editor sits in the form as one
	 * labelled field and can be shown or hidden as a unit.
	 */
	private AdapterField _enumField;
	private static final int FIELD_WIDTH = 250;

	public AddCustomAttributePanel() {
		this(null);
	}

	public AddCustomAttributePanel(CustomAttribute customAttribute) {
		_customAttribute = customAttribute;
		setHeaderVisible(false);
		setFrame(true);
		setLabelWidth(140);
		setFieldWidth(FIELD_WIDTH);
		setLabelSeparator("&nbsp;");

		_nameField = new TextField<String>();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().name());

		// The store below offers only codes 0, 1, 3, 4 and 5; code 2 is added later by initData
		// when an existing attribute has it.
		_typeCombo = new SimpleComboBox2<Short>();
		_typeCombo.setEditable(false);
		_typeCombo.setFieldLabel(AppGlobal.getAppConstants().labelType());
		ListStore<SimpleComboStore<Short>> storeType = new ListStore<SimpleComboStore<Short>>();
		_typeCombo.setDisplayField("type");
		SimpleComboStore<Short> sShort = new SimpleComboStore<Short>(AppGlobal
				.getAppConstants().txtText(), Short.valueOf((short) 0), "type");
		storeType.add(sShort);
		sShort = new SimpleComboStore<Short>(AppGlobal.getAppConstants().txtNumber(),
				Short.valueOf((short) 1), "type");
		storeType.add(sShort);
		sShort = new SimpleComboStore<Short>(AppGlobal.getAppConstants().txtDate(),
				Short.valueOf((short) 3), "type");
		storeType.add(sShort);
		sShort = new SimpleComboStore<Short>(AppGlobal.getAppConstants()
				.txtEnumeration(), Short.valueOf((short) 4), "type");
		storeType.add(sShort);
		sShort = new SimpleComboStore<Short>(AppGlobal.getAppConstants()
				.txtMultiLineText(), Short.valueOf((short) 5), "type");
		storeType.add(sShort);

		_typeCombo.setStore(storeType);
		_typeCombo.setForceSelection(true);
		// Starts on the first entry, text (code 0), so a new attribute begins with the plain-text
		// default-value field.
		_typeCombo.setValue(storeType.getAt(0));
		_typeCombo
				.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<Short>>() {
					public void selectionChanged(
							SelectionChangedEvent<SimpleComboStore<Short>> se) {
						handleTypeComboChange();
					}
				});

		_defaultValueField = new TextField<String>();
		_defaultValueField.setFieldLabel(AppGlobal.getAppConstants()
				.labelDefaultValue());

		_defaultValueDateField = new DateField();
		_defaultValueDateField.setVisible(false);
		_defaultValueDateField.setEditable(false);
		_defaultValueDateField.setFieldLabel(AppGlobal.getAppConstants()
				.labelDefaultValue());

		_defaultValueNumberField = new NumberField();
		_defaultValueNumberField.setVisible(false);
		_defaultValueNumberField.setFieldLabel(AppGlobal.getAppConstants()
				.labelDefaultValue());

		_defaultValueMultiLineTextField = new TextArea();
		_defaultValueMultiLineTextField.setFieldLabel(AppGlobal.getAppConstants()
				.labelDefaultValue());
		
		LayoutContainer c = new LayoutContainer();
		c.setStyleName("add-enum-container");
		_addEnumField = new TextField();
		_addEnumField.setWidth(230);
		HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName("add-enum-hpanel");
		hp.add(_addEnumField);
		TableData td = new TableData();
		td.setWidth("18px");
		// Adds the typed value as an enumeration item; blank input is ignored, and a value is not
		// added when the store's contains check reports an equal entry.
		IconButton iconBtnAdd = new IconButton("icon-btn-add-enum", new SelectionListener<IconButtonEvent>(){
			public void componentSelected(IconButtonEvent iconButtonEvent){
				String v = _addEnumField.getValue();
				if(v == null || v.trim().length() == 0)
					return;
				// Display text and value are the same string, and "item" is the property that the
				// template's {item} placeholder reads.
				SimpleComboStore<String> s = new SimpleComboStore<String>(v, v, "item");
				if(! _enumView.getStore().contains(s)){
					_enumView.getStore().add(s);
					_enumView.refresh();
				}
			}
		});
		hp.add(iconBtnAdd, td);
		 
		_enumView = new ListView();
		_enumView.setStyleName("x-enum-view");
		_enumView.setItemSelector("div.x-enum-item");
		_enumView.setSelectStyle("x-enum-item-sel");
		_enumView.setOverStyle("x-enum-item-over");
		// clicking an item's close marker removes the selected item
		_enumView.addListener(Events.OnClick, new Listener<ComponentEvent>(){
			public void handleEvent(ComponentEvent evt){
				// Only clicks on an element with the close-marker class from getTemplate act;
				// clicks elsewhere in an item do nothing here.
				String clsName = evt.getTarget().getClassName();
				if("x-close-letter".equals(clsName)){
					SimpleComboStore<String> s = _enumView.getSelectionModel().getSelectedItem();
					if(s == null)
						return;
					_enumView.getStore().remove(s);
					_enumView.refresh();
				}
			}
		});

		ListStore<SimpleComboStore<String>> enumStore = new ListStore<SimpleComboStore<String>>();
		_enumView.setStore(enumStore);
		_enumView.setHeight(80);
		// The template renders items with the x-enum-item class the item selector expects and the
		// close marker the click handler looks for.
		_enumView.setTemplate(getTemplate());

		_addEnumField.addKeyListener(new KeyListener(){
			public void componentKeyPress(ComponentEvent evt){
				// Enter adds the item by the same rules as the add button.
				if(evt.getKeyCode() == KeyCodes.KEY_ENTER){
					String v = _addEnumField.getValue();
					if(v == null || v.trim().length() == 0)
						return;
					SimpleComboStore<String> s = new SimpleComboStore<String>(v, v, "item");
					if(! _enumView.getStore().contains(s)){
						_enumView.getStore().add(s);
						_enumView.refresh();
					}
				}
			}
		});
		
		c.add(hp);
		c.add(_enumView);
		_enumField = new AdapterField(c);
		_enumField.setFieldLabel(AppGlobal.getAppConstants().labelEnumValue());

		_visibleCombo = new SimpleComboBox2<Integer>();
		_visibleCombo.setFieldLabel(AppGlobal.getAppConstants().labelVisibleToUser());
		_visibleCombo.setDisplayField("visible");
		ListStore<SimpleComboStore<Integer>> storeVisible = new ListStore<SimpleComboStore<Integer>>();
		SimpleComboStore<Integer> sInteger = new SimpleComboStore<Integer>(
				AppGlobal.getAppConstants().no(), 0, "visible");
		storeVisible.add(sInteger);
		sInteger = new SimpleComboStore<Integer>(AppGlobal.getAppConstants().yes(), 1,
				"visible");
		storeVisible.add(sInteger);
		_visibleCombo.setStore(storeVisible);
		_visibleCombo.setForceSelection(true);
		// Index 1 is the "yes" entry (value 1), so new attributes are visible to users by default.
		_visibleCombo.setValue(storeVisible.getAt(1));
		_visibleCombo.setEditable(false);

		add(_nameField);
		add(_typeCombo);
		add(_defaultValueField);
		add(_defaultValueDateField);
		add(_defaultValueNumberField);
		add(_defaultValueMultiLineTextField);
		add(_enumField);
		add(_visibleCombo);
		_chkRequired = new CheckBox();
		_chkRequired.setBoxLabel(AppGlobal.getAppConstants().required());
		_chkRequired.setFieldLabel("");
		_chkRequired.setLabelSeparator("&nbsp;");
		add(_chkRequired);
		// Applies the initial text type, so only the plain default-value field shows; it must run
		// after all default-value widgets and the enum field have been added.
		handleTypeComboChange();

		initData();
	}

	/**
	 * JSNI template that renders each store entry as a close marker followed by its item text;
	 * these class names must match the item selector, the select and over styles, and the click
	 * handler.
	 */
	protected native String getTemplate() /*-{
		return ['<tpl for=".">',
			'<div class="x-enum-item">',
			'<div class="x-close-letter">&nbsp;</div>',
			'<div class="x-enum-item-text">{item}</div>',
			'</div></tpl>', '<div class="x-clear"></div>'].join("");
	}-*/;

	private void initData() {
		if (_customAttribute == null)
			return;
		_nameField.setValue(_customAttribute.getName());
		short type = _customAttribute.getType();
		// Looks for the combo entry whose code equals the stored type; for example, stored type 3
		// matches the third entry (date), which is then selected.
		int n = _typeCombo.getStore().getCount();
		boolean found = false;
		for (int i = 0; i < n; i++) {
			Short v = _typeCombo.getStore().getAt(i).getValue();
			if (v.shortValue() == type) {
				_typeCombo.setValue(_typeCombo.getStore().getAt(i));
				found = true;
				break;
			}
		}
		// Type 2 has no entry in the store, so an edited type-2 attribute gets an extra entry,
		// labelled as a number, with code 2; handleTypeComboChange then shows the number field,
		// which codes 1 and 2 share.
		if (!found && type == 2) {
			SimpleComboStore<Short> sDouble = new SimpleComboStore<Short>(AppGlobal
					.getAppConstants().txtNumber(), Short.valueOf(type), "type");
			_typeCombo.getStore().add(sDouble);
			_typeCombo.setValue(sDouble);
			handleTypeComboChange();
		}
		// The type is locked once an existing attribute is loaded, so the default-value editor
		// stays matched to the stored type.
		_typeCombo.setEnabled(false);
		switch (type) {
		case 0:
			_defaultValueField.setValue(_customAttribute.getDefaultValue() == null ? ""
					: String.valueOf(_customAttribute.getDefaultValue()));
			break;
		case 1:
			// A null default becomes 0 for code 1 and 0.0 for code 2; otherwise the stored value
			// is cast to Number.
			_defaultValueNumberField.setValue(_customAttribute.getDefaultValue() == null ? 0 : (Number)_customAttribute.getDefaultValue());
			break;
		case 2:
			_defaultValueNumberField.setValue(_customAttribute.getDefaultValue() == null ? 0.0 : (Number)_customAttribute.getDefaultValue());
			break;
		case 3:
			// The stored value is cast straight to Date; a null default leaves the field empty.
			_defaultValueDateField.setValue((Date) _customAttribute.getDefaultValue());
			break;
		case 4:
			// Enumeration defaults are one semicolon-joined string: "red;green" yields the items
			// red and green. Items loaded here skip the contains check that the add handlers use.
			String[] items = _customAttribute.getDefaultValue() == null ? new String[0] : String.valueOf(_customAttribute.getDefaultValue()).split(";");
			for(String item : items){
				SimpleComboStore<String> s = new SimpleComboStore<String>(item, item, "item");
				_enumView.getStore().add(s);
			}
			break;
		case 5:
			_defaultValueMultiLineTextField.setValue(_customAttribute.getDefaultValue() == null ? ""
					: String.valueOf(_customAttribute.getDefaultValue()));
			break;
		}

		// Maps the boolean to a combo index: true selects entry 1 (yes), false selects entry 0
		// (no).
		_visibleCombo.setValue(_visibleCombo.getStore().getAt(_customAttribute.isVisibleToUser() ? 1 : 0));
		_chkRequired.setValue(_customAttribute.isRequired());
		
	}

	private void handleTypeComboChange() {
		SimpleComboStore<Short> s = _typeCombo.getValue();
		if (s != null) {
			short type = s.getValue().shortValue();
			// Each known code shows exactly one default-value editor, and codes 1 and 2 share the
			// number field; a null selection leaves visibility unchanged.
			_defaultValueDateField.setVisible(type == 3);
			_defaultValueNumberField.setVisible(type == 2
					|| type == 1);
			_defaultValueField.setVisible(type == 0);
			_enumField.setVisible(type == 4);
			_defaultValueMultiLineTextField.setVisible(type == 5);
			// Re-lays out the form so that hidden fields stop taking up space.
			layout();
		}
	}

	/**
	 * Requires only a non-blank name and, for enumerations, at least one item; every other default
	 * value may be left empty.
	 */
	private boolean checkFields() {
		String name = _nameField.getValue();
		if (name == null || name.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().attrNameRequired());
			return false;
		}
		SimpleComboStore<Short> s = _typeCombo.getValue();
		if (s != null) {
			short type = s.getValue().shortValue();
			switch (type) {
			case 4:
				int n = _enumView.getStore().getCount(); 
				if(n == 0){
					AppGlobal.alert(AppGlobal.getAppConstants().enumDataRequired());
					return false;
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	public CustomAttribute getCustomAttribute() {
		if (!checkFields())
			return null;
		CustomAttribute attr = new CustomAttribute();
		// Keeps the existing ID when editing, so the result refers to the same record.
		if (_customAttribute != null)
			attr.setID(_customAttribute.getID());

		attr.setName(_nameField.getValue());
		SimpleComboStore<Short> s = _typeCombo.getValue();
		if (s != null)
			attr.setType(s.getValue().shortValue());
		SimpleComboStore<Integer> sVisible = _visibleCombo
				.getValue();
		if (sVisible != null) {
			// Guards against unboxing null: only a value equal to 1 gives true, and a null value
			// gives false.
			boolean v = sVisible.getValue() != null && sVisible.getValue() == 1;
			attr.setVisibleToUser(v);
		}

		// The default value comes only from the widget that matches the type; values typed into
		// hidden widgets are ignored.
		switch (attr.getType()) {
		case 0:
			attr.setDefaultValue(_defaultValueField.getValue());
			break;
		case 1:
		case 2:
			attr.setDefaultValue(_defaultValueNumberField.getValue());
			break;
		case 3:
			attr.setDefaultValue(_defaultValueDateField.getValue());
			break;
		case 4:
			int cnt = _enumView.getStore().getCount();
			// Joins items with ";" and no trailing separator: items a, b and c give "a;b;c", which
			// initData splits back into the same three items.
			StringBuffer strBuffer = new StringBuffer();
			for(int i = 0; i < cnt; i++){
				SimpleComboStore<String> ss = _enumView.getStore().getAt(i);
				strBuffer.append(ss.getValue());
				if(i < cnt - 1)
					strBuffer.append(";");
			}
			attr.setDefaultValue(strBuffer.toString());
			break;
		case 5:
			attr.setDefaultValue(_defaultValueMultiLineTextField.getValue());
			break;
		}
		attr.setRequired(_chkRequired.getValue());
		return attr;
	}
}
