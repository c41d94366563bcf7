/*
 * Builds a form for editing browser settings, a home page and a proxy, and converts between that
 * form and a TaskIEConfig task. setTask copies an existing IEConfig into the widgets. getTask
 * reads the widgets back into a new IEConfig. checkFields validates the input before submission.
 * Two checkbox-toggled field sets share their expanded state with the validators: an expanded
 * field set means its settings apply. The proxy combo box selects the proxy mode and drives
 * whether the proxy detail fields are enabled.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.allarel.task.TaskIEConfig;
import com.allarel.web.common.IEConfig;
import com.allarel.web.common.IEConfig.IEProxy;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.ui.Widget;

public class IESettingPanel extends ActionSettingPanel
{
	/**
	 * Used as the placeholder value of the URL fields; the validators treat a field holding only
	 * this prefix as empty.
	 */
	private final static String PREFIX = "http://";
	
	private TextField<String> _homePageField = new TextField<String>();
	private TextField<String> _addressField = new TextField<String>();
	private NumberField _portField = new NumberField();
	private TextField<String> _proxyOverrideField = new TextField<String>();

	/**
	 * Keys are 1 for using a proxy and 2 for not using one. These match the codes returned by
	 * getProxyServerAction.
	 */
	private MapComboBox<Integer> _proxyServerComboBox = new MapComboBox<Integer>();
	private MapComboBox<Integer> _byPassProxyServerComboBox = new MapComboBox<Integer>();
	private FieldSet _normalSettingFieldSet = new FieldSet();
	private FieldSet _proxyFieldSet = new FieldSet();
	private boolean checkProxyFieldSet()
	{
		if ( 1 == _proxyServerComboBox.getSelectedValue() )
		{
			if ( (_addressField.getValue() == null)
					|| ( _addressField.getValue().equals(PREFIX) )
					|| ( _addressField.getValue().trim().length() <= PREFIX.length() ) )
			{
				this.showWarningInfo(AppGlobal.getConstants().attention(), AppGlobal.getMessages().wrong_address());
				return false;
			}
			if ( _portField.getValue() == null || _portField.getValue().toString().trim().length() == 0 )
			{
				this.showWarningInfo(AppGlobal.getConstants().attention(), AppGlobal.getMessages().wrong_port());
				return false;
			}
		}
		return true;
	}
	private boolean checkNormalSettingFieldSet()
	{
		return _normalSettingFieldSet.isExpanded() && checkHomePageField();
	}
	/**
	 * A home page passes only when it is non-null, differs from the prefix ignoring case, and is
	 * not blank.
	 */
	private boolean checkHomePageField()
	{
		return (_homePageField.getValue() != null)
			&& (!PREFIX.equalsIgnoreCase(_homePageField.getValue()))
			&& (_homePageField.getValue().trim().length() > 0);
	}
	private boolean isApplyProxy()
	{
		return _proxyFieldSet.isExpanded();
	}
	
	/**
	 * An expanded proxy field set short-circuits the check, so only the proxy fields are validated
	 * then. Otherwise the general field set must be enabled with a valid home page; if not, the
	 * method warns and focuses the home page field.
	 */
	public boolean checkFields()
	{
		if(isApplyProxy())
		{
			return checkProxyFieldSet();
		}
		else if(checkNormalSettingFieldSet() == false)
		{
			this.showWarningInfo(AppGlobal.getConstants().attention(),
					AppGlobal.getMessages().please_configure_at_least_one_setting());
			_homePageField.focus();
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
	public IESettingPanel()
	{
		super();
		// init must run before createSettingContent so every field already has its label, default
		// value and enabled state when it is added.
		init();
		this.setLayout(new FitLayout());
		this.setWidth(600);
		this.setHeight(420);
		this.add(createSettingContent());
		this.layout();
	}
	
	public IESettingPanel(Task task)
	{
		this();
		setTask(task);
	}
	
	/**
	 * Returns 0 when there is no proxy, 1 when the proxy is enabled and 2 when it is disabled. For
	 * example, a proxy with enableProxy() false yields 2, which selects "not use proxy" in the
	 * combo box.
	 */
	private Integer getProxyServerAction(IEProxy proxy)
	{
		if ( proxy == null )
		{
			return 0;
		}
		else if ( proxy.enableProxy() )
			return 1;
		else
			return 2;
	}
	
	/**
	 * Tasks of any other type are ignored. A null home page collapses the general field set and
	 * leaves the prefix as placeholder text.
	 */
	public void setTask(Task task)
	{
		if(task instanceof TaskIEConfig)
		{
			TaskIEConfig ieConfigTask = (TaskIEConfig)task;
			IEConfig config = ieConfigTask.getConfig();
			boolean enableHomePage = (config.getHomePage() != null);
			if ( !enableHomePage )
				_normalSettingFieldSet.collapse();
			_homePageField.setValue(enableHomePage?config.getHomePage():PREFIX);
			IEProxy proxy = config.getProxy();
			if (getProxyServerAction(proxy) == 0)
			{
				_proxyFieldSet.collapse();
			}
			else
			{
				_proxyFieldSet.expand();
				_proxyServerComboBox.setSelectedValue(getProxyServerAction(proxy));
				// Setting the value alone does not run the Select listener, so the event is fired
				// by hand to enable or disable the detail fields to match the loaded mode.
				_proxyServerComboBox.fireEvent(Events.Select, new FieldEvent(_proxyServerComboBox));
				// Details are copied only for an enabled proxy; a disabled proxy leaves the
				// defaults in place.
				if (1 == getProxyServerAction(proxy))
				{
					_addressField.setValue(proxy.getProxyServer());
					_portField.setValue(proxy.getProxyPort());
					_byPassProxyServerComboBox.setSelectedValue(proxy.getByPassStatus());
					_proxyOverrideField.setValue(proxy.getProxyOverride());
				}
			}
		}
	}

	private void init()
	{
		initHomePageField();
		initProxyServerComboBox();
		initAddressField();
		initPortField();
		initByPassProxyServerComboBox();
		initProxyOverrideField();
	}

	private void initHomePageField()
	{
		this._homePageField.setValue(PREFIX);
	}
	
	private void initProxyServerComboBox()
	{
		_proxyServerComboBox.setWidth(124);
		_proxyServerComboBox.addContent(1, AppGlobal.getConstants().use_proxy_server());
		_proxyServerComboBox.addContent(2, AppGlobal.getConstants().not_use_proxy_server());
		_proxyServerComboBox.setSelectedValue(2);
		_proxyServerComboBox.setFieldLabel(AppGlobal.getConstants().proxy_server());
		// Enables the address, port, bypass and override fields only for mode 1 and disables them
		// for any other selection.
		_proxyServerComboBox.addListener(Events.Select, new Listener<FieldEvent>(){
			public void handleEvent(FieldEvent event)
			{
				if ( _proxyServerComboBox.getSelectedValue() == 1 )
				{
					_addressField.setEnabled(true);
					_portField.setEnabled(true);
					_byPassProxyServerComboBox.setEnabled(true);
					_proxyOverrideField.setEnabled(true);
				}
				else
				{
					_addressField.setEnabled(false);
					_portField.setEnabled(false);
					_byPassProxyServerComboBox.setEnabled(false);
					_proxyOverrideField.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Offers bypass codes 0 to 2, labelled by IEProxy, with 0 preselected. The box stays disabled
	 * until proxy mode 1 is chosen.
	 */
	private void initByPassProxyServerComboBox()
	{
		_byPassProxyServerComboBox.setWidth(124);
		_byPassProxyServerComboBox.addContent(0, IEProxy.getDisplayTextByPassStatus(0));
		_byPassProxyServerComboBox.addContent(1, IEProxy.getDisplayTextByPassStatus(1));
		_byPassProxyServerComboBox.addContent(2, IEProxy.getDisplayTextByPassStatus(2));
		_byPassProxyServerComboBox.setSelectedValue(0);
		_byPassProxyServerComboBox.setFieldLabel(AppGlobal.getConstants().bypass_for_local_addresses());
		_byPassProxyServerComboBox.setEnabled(false);
	}

	private void initAddressField()
	{
		_addressField.setFieldLabel(AppGlobal.getConstants().address());
		// Prefilled with the prefix, which checkProxyFieldSet rejects until a host is appended.
		_addressField.setValue(PREFIX);
		_addressField.setEnabled(false);
	}
	
	private void initPortField()
	{
		_portField.setFieldLabel(AppGlobal.getConstants().port());
		_portField.setEnabled(false);
		_portField.setAllowDecimals(false);
		_portField.setAllowNegative(false);
		// An Integer editor with no decimals or negatives makes getValue return an Integer, which
		// getPortFieldValue relies on when it casts.
		_portField.setPropertyEditorType(Integer.class);
	}
	
	private void initProxyOverrideField()
	{
		_proxyOverrideField.setFieldLabel(AppGlobal.getConstants().bypass_for_addresses_beginning_with());
		_proxyOverrideField.setEnabled(false);
	}
	
	public Widget createSettingContent()
	{
		FormPanel panel = new FormPanel();
		panel.setLayout(new FormLayout());
		panel.setHeaderVisible(false);
		panel.setWidth(400);
		panel.setScrollMode(Style.Scroll.AUTO);
		panel.setBodyBorder(false);
		// general settings
		{
			FormLayout tempLayout = new FormLayout();
			tempLayout.setLabelWidth(200);
			_normalSettingFieldSet.setLayout(tempLayout);
			_normalSettingFieldSet.setHeadingHtml(AppGlobal.getConstants().general_settings());
			_normalSettingFieldSet.setCollapsible(false);
			{
				this._homePageField.setFieldLabel(AppGlobal.getConstants().home_page());
				_normalSettingFieldSet.add(this._homePageField);
			}
			// The checkbox toggle lets the user switch the general settings on or off; the
			// validators read that as the expanded state.
			_normalSettingFieldSet.setCheckboxToggle(true);
			panel.add(_normalSettingFieldSet);
		}
		// proxy settings
		{
			FormLayout fieldSetLayout = new FormLayout();
			fieldSetLayout.setLabelWidth(200);
			_proxyFieldSet.setLayout(fieldSetLayout);
			_proxyFieldSet.setHeadingHtml(AppGlobal.getConstants().proxy_settings());
			_proxyFieldSet.setCollapsible(true);
			// The proxy settings start collapsed, so no proxy applies until the user ticks the
			// checkbox or setTask expands the field set.
			_proxyFieldSet.setExpanded(false);
			{
				_proxyFieldSet.add(_proxyServerComboBox);
				_proxyFieldSet.add(_addressField);
				_proxyFieldSet.add(_portField);
				_proxyFieldSet.add(_byPassProxyServerComboBox);
				_proxyFieldSet.add(_proxyOverrideField);
			}
			_proxyFieldSet.setCheckboxToggle(true);
			panel.add(_proxyFieldSet);
		}
		
		return panel;
	}
	
	private Integer getPortFieldValue()
	{
		if(_portField.getValue()==null) return null;
		return ((Integer)_portField.getValue());
	}
	@Override
	public Task getTask()
	{
		TaskIEConfig task = new TaskIEConfig();
		task.setTaskName(AppGlobal.getConstants().ie_settings());
		IEConfig config = new IEConfig();
		if(checkNormalSettingFieldSet())
			config.setHomePage(_homePageField.getValue());
		// A proxy is written only when its field set is expanded and valid; the validation here
		// can show the same warnings as checkFields. Mode 2 produces a proxy with enableProxy
		// false and no details, and setTask maps that back to mode 2.
		if(isApplyProxy()&&checkProxyFieldSet())
		{
			IEProxy proxy = new IEProxy();
			if ( _proxyServerComboBox.getSelectedValue() == 2 )
				proxy.setEnableProxy(false);
			else
			{
				proxy.setEnableProxy(true);
				proxy.setProxyOverride(_proxyOverrideField.getValue());
				proxy.setProxyPort(getPortFieldValue());
				proxy.setProxyServer(_addressField.getValue());
				proxy.setByPassStatus(_byPassProxyServerComboBox.getSelectedValue());
			}
			config.setProxy(proxy);
		}
		task.setIEConfig(config);
		
		return task;
	}

	/**
	 * Must stay equal to the width and height set in the constructor.
	 */
	@Override
	public int getW()
	{
		return 600;
	}

	@Override
	public int getH()
	{
		return 420;
	}
}
