/*
 * A form for creating a new customer or editing an existing one, and for sending the result to the
 * main service. The constructor builds the fields, and in the hosted edition it adds edition,
 * deadline, staff and storage fields. It starts the asynchronous data source load and then fills
 * the fields through initData. Pressing Enter in the name field calls doSubmit. That calls
 * onSubmit, which validates through getCustomer and then calls updateCustomer or addCustomer
 * depending on whether a customer was passed in. A reply that is neither an error nor null ends in
 * the subclass's submitCallback.
 */
package com.fentenia.web.client.mgr;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.DateWrapper;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.TimeZoneCombo;

import java.util.ArrayList;
import java.util.Date;

public abstract class AddCustomerPanel extends FormPanel {

	private TextField<String> _nameField;
	private SimpleComboBox2<String> _dsCombo;
	private TextField<String> _siteField;
	private TimeZoneCombo _timeZoneCombo = new TimeZoneCombo();

	private SimpleComboBox2<Short> _editionCombo;
	private DateField _deadlineField;
	/**
	 * The customer being edited, or null when adding; initData, onSubmit and getCustomer all
	 * branch on it.
	 */
	private Customer _customer;

	private SimpleComboBox2<Short> _statusCombo;

	private TextField<String> _maxStaffCountField = new TextField<String>();
	private TextField<String> _additionalStorageField = new TextField<String>();

	private CheckBox _superCheckBox = new CheckBox();

	public AddCustomerPanel(Customer customer) {
		_customer = customer;
		setFrame(true);
		setHeaderVisible(false);

		_nameField = new TextField<String>();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().labelCustomerName());
		this.setLabelWidth(180);
		this.setFieldWidth(470);
		add(_nameField);
		_nameField.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent evt) {
				if (evt.getKeyCode() == 13) {
					doSubmit();
				}
			}

			// On every key release, the name is copied into the site address field when it is
			// blank or purely letters and digits. Typing "Acme2" sets the site to "Acme2"; typing
			// "Acme Co" stops the copying at the space, so the site keeps "Acme".
			public void componentKeyUp(ComponentEvent evt) {
				String v = _nameField.getValue();
				if (v == null || v.trim().length() == 0 || v.matches("[0-9a-zA-Z]+")) {
					// _siteField is only created further down in the constructor, hence the null
					// check.
					if (_siteField != null) {
						_siteField.setValue(v == null ? "" : v);
					}
				}
			}
		});

		// Edition, deadline, staff count and storage fields exist only in the hosted edition;
		// elsewhere _editionCombo and _deadlineField stay null.
		if (ClientState.getInstance().isHostedEdition()) {
			_editionCombo = new SimpleComboBox2<Short>();
			_editionCombo.setFieldLabel("Edition");

			_editionCombo.setDisplayField("label");
			_editionCombo.setEditable(false);
			_editionCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
			ListStore<SimpleComboStore<Short>> editionStore = new ListStore<SimpleComboStore<Short>>();
			editionStore.add(new SimpleComboStore<Short>("Free Edition", (short) 0, "label"));
			editionStore.add(new SimpleComboStore<Short>("Professional Edition", (short) 1, "label"));
			editionStore.add(new SimpleComboStore<Short>("Enterprise Edition", (short) 2, "label"));
			editionStore.add(new SimpleComboStore<Short>("Enterprise Trial Edition", (short) 3, "label"));
			_editionCombo.setStore(editionStore);
			add(_editionCombo);

			// deadline
			_deadlineField = new DateField();
			_deadlineField.setFieldLabel("Service To");
			add(_deadlineField);
			// The default deadline is today plus 30 days, and it may not be left blank.
			_deadlineField.setValue(new DateWrapper(new Date()).addDays(30).asDate());
			_deadlineField.setAllowBlank(false);

			_maxStaffCountField.setFieldLabel("Max Staff Count");
			add(_maxStaffCountField);
			_additionalStorageField.setFieldLabel("Additional Storage (MB)");
			add(_additionalStorageField);
		}

		_timeZoneCombo.setFieldLabel(AppGlobal.getAppConstants().labelTimeZone()
				+ "<span style='color:red;font-size:10px'>*</span>");
		add(_timeZoneCombo);

		_dsCombo = new SimpleComboBox2<String>();
		_dsCombo.setDisplayField("dsName");
		_dsCombo.setFieldLabel(AppGlobal.getAppConstants().labelDataSource());
		_dsCombo.setEditable(false);
		ListStore<SimpleComboStore<String>> store = new ListStore<SimpleComboStore<String>>();
		_dsCombo.setStore(store);

		// The data sources arrive asynchronously; when the list is not null, each name becomes
		// both label and value, and the first entry is selected.
		ServiceProvider.getInstance().getMainService().getDataSources(new LogoutCallback<ArrayList<String>>() {
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			public void doSuccess(ArrayList<String> dsList) {
				if (dsList != null) {
					for (String ds : dsList) {
						SimpleComboStore<String> s = new SimpleComboStore<String>(ds, ds, "dsName");
						_dsCombo.getStore().add(s);
					}
					_dsCombo.setValue(_dsCombo.getStore().getAt(0));
				}
			}
		});
		add(_dsCombo);

		// The site address row is a read-only prefix of the server URL plus "?c=", followed by
		// this editable tail field, which is what gets stored as the URL tail.
		_siteField = new TextField<String>();
		_siteField.setWidth(100);
		HorizontalPanel hp = new HorizontalPanel();
		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("370px");

		TextField<String> siteField = new TextField<String>();
		siteField.setReadOnly(true);
		siteField.setWidth(370);
		String s = AppGlobal.getServerURL() + "?" + "c" + "=";
		siteField.setValue(s);
		siteField.setStyleName("site-address");

		hp.add(siteField, td);

		td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("50px");
		hp.add(_siteField, td);

		AdapterField adf = new AdapterField(hp);
		adf.setFieldLabel(AppGlobal.getAppConstants().customerLoginURL());
		add(adf);

		AdapterField note = new AdapterField(new Html(
				"<div class=\"label-info\" style=\"color:gray;font-size:12px\"><strong>"
						+ AppGlobal.getAppConstants().note() + ":</strong>"
						+ AppGlobal.getAppConstants().noteSiteAddressRequirement() + "</div>"));
		note.setLabelSeparator("&nbsp;");
		add(note);

		_statusCombo = new SimpleComboBox2<Short>();
		_statusCombo.setFieldLabel(AppGlobal.getAppConstants().labelStatus());
		_statusCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
		_statusCombo.add((short) 0, AppGlobal.getAppConstants().statusUnverified());
		_statusCombo.add((short) 1, AppGlobal.getAppConstants().statusNormal());
		_statusCombo.add((short) 2, AppGlobal.getAppConstants().statusSuspended());
		// New customers default to status 1, the normal status.
		_statusCombo.setSimpleValue((short) 1);
		_statusCombo.setEditable(false);
		_statusCombo.setForceSelection(true);

		add(_statusCombo);

		if (_editionCombo != null) {
			_editionCombo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<Short>>() {
				public void selectionChanged(SelectionChangedEvent<SimpleComboStore<Short>> simpleComboStoreSelectionChangedEvent) {
					// Edition value 0 (Free) hides the deadline field; any other edition shows it,
					// and getCustomer only reads the deadline while it is visible.
					boolean isFreeEdition = simpleComboStoreSelectionChangedEvent.getSelectedItem().getValue() == 0;
					_deadlineField.setVisible(!isFreeEdition);
				}
			});
			// Change events on set-value are switched on before the default Free edition is set.
			// This lets setting it reach the listener above, which hides the deadline at the
			// start.
			_editionCombo.setFireChangeEventOnSetValue(true);
			_editionCombo.setSimpleValue((short) 0);
		}

		// Super
		_superCheckBox.setFieldLabel(AppGlobal.getAppConstants().labelSuper());
		add(_superCheckBox);

		initData();
	}

	/**
	 * In edit mode it copies the customer's values into the fields and locks the data source. It
	 * also locks the super checkbox once the customer is a sub or super customer. In add mode it
	 * sets a staff count of -1, storage of 0, and the signed-in customer's time zone.
	 */
	private void initData() {
		if (_customer != null) {
			_nameField.setValue(_customer.getName());
			_maxStaffCountField.setValue(String.valueOf(_customer.getMaxStaffCount()));
			_additionalStorageField.setValue(String.valueOf(_customer.getAdditionalStorage()));
			_dsCombo.setSimpleValue(_customer.getDataSource());
			_siteField.setValue(_customer.getUrlTail());
			_timeZoneCombo.setSimpleValue(_customer.getTimeZoneData());

			_dsCombo.setEnabled(false); // update data source is not allowed
			_statusCombo.setSimpleValue(_customer.getStatus());

			if (_editionCombo != null) {
				_editionCombo.setSimpleValue(_customer.getEdition());
				_deadlineField.setValue(_customer.getDeadLine());
			}

			_superCheckBox.setValue(_customer.isSuper());
			if (_customer.isSub() || _customer.isSuper()) {
				_superCheckBox.setEnabled(false);
			}
		} else {
			_maxStaffCountField.setValue("-1");
			_additionalStorageField.setValue("0");
			// The default time zone comes from AppGlobal.getCustomer(), not from any customer
			// being edited.
			_timeZoneCombo.setSimpleValue(AppGlobal.getCustomer().getTimeZoneData());
		}
	}

	/**
	 * Public entry point used by the Enter key in the name field; it only calls onSubmit.
	 */
	public void doSubmit() {
		onSubmit();
	}

	/**
	 * Builds a Customer from the form, or alerts and returns null at the first failed check, in
	 * the order name, site address, staff count and storage, data source, deadline.
	 */
	public Customer getCustomer() {
		String name = _nameField.getValue();
		if (name == null || name.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().customerNameRequired());
			return null;
		}

		String v = _siteField.getValue();
		if (v == null || v.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().noteEnterSiteAddress());
			return null;
		}
		
		// Only letters, digits, underscores and hyphens are accepted, so "my-site_1" passes and
		// "my site" or "site.com" fail.
		if (!v.matches("[a-zA-Z0-9_-]+")) {
			AppGlobal.alert(AppGlobal.getAppConstants().invalidSiteAddress());
			return null;
		}

		Customer customer = new Customer();
		customer.setName(name);
		// The staff count must fit in a short: "-1" parses, while "40000" or an empty field throws
		// and leads to the alert below.
		try {
			customer.setMaxStaffCount(Short.parseShort(_maxStaffCountField.getValue()));
			customer.setAdditionalStorage(Integer.parseInt(_additionalStorageField.getValue()));
		} catch (NumberFormatException e) {
			AppGlobal.alert("Please enter a valid number for max staff count and additional storage");
			return null;
		}

		SimpleComboStore<String> dsStore = _dsCombo.getValue();
		if (dsStore == null) {
			AppGlobal.alert("Please select a datasource");
			return null;
		}
		String dsName = dsStore.getValue();
		customer.setDataSource(dsName);
		customer.setUrlTail(v);
		if (_timeZoneCombo.getValue() != null) {
			customer.setTimeZoneData(_timeZoneCombo.getSimpleValue());
		}

		// The edition is read only in the hosted edition, where the combo exists. A hidden
		// deadline, as with the Free edition, is left unset. A blank visible deadline fails
		// validate and returns null without an alert from here.
		if (ClientState.getInstance().isHostedEdition()) {
			customer.setEdition(_editionCombo.getSimpleValue());
			if (_deadlineField.isVisible()) {
				if (!_deadlineField.validate()) {
					return null;
				}
				customer.setDeadLine(_deadlineField.getValue());
			}
		}

		customer.setStatus(_statusCombo.getSimpleValue());

		// Carrying over the id of the customer being edited is what lets updateCustomer address
		// the existing record.
		if (_customer != null)
			customer.setId(_customer.getId());

		customer.setSuper(_superCheckBox.getValue());

		return customer;
	}

	/**
	 * Validation failures have already alerted inside getCustomer, so a null result just stops
	 * here.
	 */
	private void onSubmit() {
		Customer customer = getCustomer();
		if (customer == null) {
			return;
		}

		if (_customer != null) {
			updateCustomer(customer);
		} else {
			addCustomer(customer);
		}
	}

	/**
	 * Sends the edited customer; a null reply shows the add-failed message, the same one used when
	 * adding, and any other reply calls submitCallback.
	 */
	private void updateCustomer(Customer customer) {
		ServiceProvider.getInstance().getMainService().updateCustomer(customer, new LogoutCallback<Customer>() {
			public void onFailure(Throwable throwable) {
				handleError(throwable);
			}

			public void doSuccess(Customer customer) {
				if (customer == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().addCustomerFailed());
				} else {
					submitCallback();
				}
			}
		});
	}

	/**
	 * Sends the new customer; a null reply alerts, and any other reply calls submitCallback.
	 */
	private void addCustomer(Customer customer) {
		ServiceProvider.getInstance().getMainService().addCustomer(customer, new LogoutCallback<Customer>() {
			public void onFailure(Throwable throwable) {
				handleError(throwable);
			}

			public void doSuccess(Customer customer) {
				if (customer == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().addCustomerFailed());
				} else {
					submitCallback();
				}
			}
		});
	}

	/**
	 * Maps the known server message codes "customer_exist", "url_used" and
	 * "hosted_config_mail_failed" to alerts. Any other failure goes to the generic request
	 * exception handler.
	 */
	private void handleError(Throwable throwable) {
		String message = throwable.getMessage();
		if ("customer_exist".equals(message))
			AppGlobal.alert(AppGlobal.getAppConstants().customerExist());
		else if ("url_used".equals(message)) {
			AppGlobal.alert("URL exists");
		} else {
			if ("hosted_config_mail_failed".equals(message)) {
				AppGlobal.alert(AppGlobal.getAppConstants().hostedConfigMailFailed());
			} else {
				AppGlobal.handleRequestException(throwable);
			}
		}
	}

	/**
	 * Called only after the service returns a non-null customer from an add or an update.
	 */
	public abstract void submitCallback();
}
