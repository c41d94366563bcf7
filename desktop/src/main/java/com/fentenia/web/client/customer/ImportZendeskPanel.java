/*
 * Collects a Zendesk subdomain, user name and password, asks the import service for that account's
 * ticket views, shows them as checkboxes in a dialog, and submits the ticked ones for import.
 * Pressing Next runs doSubmit, which validates the three fields and disables the button while the
 * views request runs. The button is re-enabled whether the request succeeds or fails. The dialog's
 * OK handler reads getCustomer, getUsername and getPassword again, so the fields must still hold
 * the credentials when OK is pressed.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.TicketView;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class ImportZendeskPanel extends FormPanel
{
	private TextField<String> _customerField;
	private TextField<String> _usernameField;
	private TextField<String> _passwordField;

	Button _btnSubmit;

	public ImportZendeskPanel()
	{
		setHeadingHtml("Import data from Zendesk");

		MultiField customerFieldWrapper;

		_customerField = new TextField<String>();
		_customerField.setAllowBlank(false);
		// The text field takes only the subdomain and the MultiField shows the fixed suffix after
		// it, so typing acme stands for acme.zendesk.com.
		customerFieldWrapper = new MultiField(AppGlobal.getAppConstants().siteAddress(), _customerField, new AdapterField(new Text(".zendesk.com")));
		add(customerFieldWrapper);

		_usernameField = new TextField<String>();
		_usernameField.setAllowBlank(false);
		_usernameField.setFieldLabel(AppGlobal.getAppConstants().labelUserName());
		add(_usernameField);
		
		_passwordField = new TextField<String>();
		_passwordField.setAllowBlank(false);
		_passwordField.setPassword(true);
		_passwordField.setFieldLabel(AppGlobal.getAppConstants().labelPassword());
		add(_passwordField);
		
		setWidth(400);
		setFrame(true);
		
		_btnSubmit = new Button("Next", new SelectionListener<ButtonEvent>()
		{
			@Override
			public void componentSelected(ButtonEvent buttonEvent)
			{
				doSubmit();
			}
		});
		addButton(_btnSubmit);
		
		init();
	}
	
	public void doSubmit()
	{
		if (!validate())
			return;
		
		// Disabling the button blocks a second request while the views are being fetched; both
		// callbacks below turn it back on.
		_btnSubmit.setEnabled(false);
		ServiceProvider.getInstance().getImportService().getZendeskViews(getCustomer(), getUsername(), getPassword(),
				new LogoutCallback<ArrayList<TicketView>>()
				{
					@Override
					public void onFailure(Throwable throwable)
					{
						_btnSubmit.setEnabled(true);						
						AppGlobal.handleRequestException(throwable);
					}
					
					@Override
					public void doSuccess(ArrayList<TicketView> views)
					{
						_btnSubmit.setEnabled(true);
						// A null list is reported as a failed import, while an empty list still
						// opens the dialog with no checkboxes.
						if (views == null)
						{
							AppGlobal.alert(AppGlobal.getAppConstants().importFailed());
							return;
						}
						
						FormPanel viewsForm = new FormPanel();
						viewsForm.setHeaderVisible(false);

						final CheckBoxGroup viewsGroup = new CheckBoxGroup();
						viewsGroup.setFieldLabel(AppGlobal.getAppConstants().ticketView());
						viewsGroup.setOrientation(Style.Orientation.VERTICAL);

						for (TicketView view : views)
						{
							CheckBox viewCheck = new CheckBox();
							viewCheck.setBoxLabel(view.getName());
							// Each checkbox stores its TicketView under the key view, so the
							// ticked boxes map straight back to view objects without matching by
							// name.
							viewCheck.setData("view", view);
							viewsGroup.add(viewCheck);
						}
						viewsForm.add(viewsGroup);

						final ConfirmDialog viewsDialog = new ConfirmDialog(viewsForm, true)
						{
							@Override
							public void doOk()
							{
								// The LogoutCallback below needs the dialog in order to hide it,
								// and inside that callback this refers to the callback instead.
								final ConfirmDialog dialog = this;
								// OK is disabled so the import is sent only once; a successful
								// import hides the dialog.
								getOkButton().setEnabled(false);
								ArrayList<TicketView> selectedViews = new ArrayList<TicketView>();
								List<CheckBox> values = viewsGroup.getValues();
								 
								// Only boxes whose value is true contribute their stored view, so
								// ticking two of five boxes sends two views.
								for (CheckBox check : values)
									if (check.getValue())
										selectedViews.add(check.<TicketView>getData("view"));
								
								// The credentials are read from the panel fields again rather than
								// carried over from the views request.
								ServiceProvider.getInstance().getImportService().importZendesk(getCustomer(), getUsername(), getPassword(), selectedViews,
										new LogoutCallback<String>()
										{
											@Override
											public void onFailure(Throwable throwable)
											{
												AppGlobal.handleRequestException(throwable);
											}

											@Override
											public void doSuccess(String result)
											{
												dialog.hide();
											}
										});
							}
						};
						viewsDialog.setHeadingHtml("Select Views To Import");
						viewsDialog.setWidth(400);
						viewsDialog.setDraggable(false);
						viewsDialog.setResizable(false);
						viewsDialog.show();
					}
				});
	}
	
	private void init()
	{
		
	}
	
	public boolean validate()
	{
		// Because of the short-circuit &&, checking stops at the first invalid field and the later
		// fields are not marked.
		return _customerField.validate() && _usernameField.validate() && _passwordField.validate();
	}

	public String getCustomer()
	{
		return _customerField.getValue();
	}
	
	public String getUsername()
	{
		return _usernameField.getValue();
	}
	
	public String getPassword()
	{
		return _passwordField.getValue();
	}
}
