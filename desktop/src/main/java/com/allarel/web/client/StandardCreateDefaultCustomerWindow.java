/*
 * Shows a modal window where the user confirms the server name and port, then creates the default
 * customer through two chained main-service calls. init derives default values from the host page
 * URL and builds the fields and the OK button, and buildUI, which runs after it, places them in
 * the window. On OK, doSubmit validates the fields and sends the site with setSite. Only if that
 * call returns true does it call initStandardEdition with a customer of id 0 named "default".
 * Subclasses supply onCreateSuccess, which runs after both calls succeed.
 */
package com.allarel.web.client;

import com.common.client.data.Site;
import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.search.listener.ClickListener;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Widget;

/**
 * Asks for the server site info and creates the default customer, whose id is zero.
 */
abstract class StandardCreateDefaultCustomerWindow extends Window{

	public StandardCreateDefaultCustomerWindow(Site site, String heading){
		super();
		setSize(380, 150);
		setModal(true);
		setHeadingHtml(heading);
		setLayout(new FitLayout());
		// A given site's server fills the field before init runs, and init keeps any non-empty
		// value rather than the URL host. _serverField already exists here because field
		// initializers run before the constructor body.
		if (site != null){
			_serverField.setValue(site.getServer());
		}
		// init must run before buildUI, because buildUI adds _portField and _submitBtn, which init
		// creates.
		init();
		buildUI();
	}
	public boolean validateServerSiteInfoField(String server, Integer port){
		// Returns false and shows a warning when the server is null or only whitespace, or when
		// the port is missing.
		if (server == null || server.trim().length() == 0 || port == null ){
			MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().wrong_server_info(),
					null);

            return false;
        }

        return true;
	}

	public abstract void onCreateSuccess();
	public abstract void onCreateFailure();

	private TextField<String> _serverField = new TextField<String>();
	
	private NumberField _portField;

	private Button _submitBtn;

	private void init(){
		// server and optional port are taken from the host page URL
		String hostPage = GWT.getHostPageBaseURL();

		int begin = 0;
		if(hostPage.startsWith("https://"))
			begin = "https://".length();
		else
			begin = "http://".length();
		int end = hostPage.indexOf("/", begin);
		String s = hostPage.substring(begin, end);
		String []sa = s.split(":");
		String server = sa[0];
		String port = null;
		if(sa.length > 1)
			port = sa[1];

		_serverField.setFieldLabel(AppGlobal.getConstants().server());
		_serverField.setAllowBlank(false);

		if(_serverField.getValue() == null || _serverField.getValue().length() == 0)
			_serverField.setValue(server);

		_portField = new NumberField();
		_portField.setPropertyEditorType(Integer.class);
		_portField.setFieldLabel(AppGlobal.getConstants().port());
		_portField.setAllowBlank(false);
		// The field defaults to 80 when the URL has no port or its port fails to parse;
		// "host:8080" yields 8080.
		int p = 80;
		if(port != null){
			try{
			p = Integer.parseInt(port);
			}catch (NumberFormatException nfe){
				//ignore
			}
		}
		_portField.setValue(p);
		_submitBtn = new Button(AppGlobal.getConstants().ok());
		_submitBtn.addListener(Events.Select, new ClickListener<ButtonEvent>(){
			@Override
			public void handleClickEvent(ButtonEvent event) {
                doSubmit();
            }
		});
	}
	private boolean validate()
	{
		// The cast relies on the Integer property editor set in init, so the field's number value
		// is an Integer.
		return validateServerSiteInfoField(_serverField.getValue(), (Integer)_portField.getValue());
	}

	/**
	 * Collects the server site info from the form fields.
	 */
	private Site getServerSiteInfo()
	{
		Site site = new Site();
		site.setServer(_serverField.getValue());
		// Only reached after validate has passed, so the port value is non-null here.
		site.setPort(_portField.getValue().intValue());
		return site;
	}

	private void doSubmit(){
		if(validate()){
			final MessageBox waitBox =  MessageBox.wait(AppGlobal.getConstants().please_wait(),"",
					AppGlobal.getConstants().initializing());

			// Disabled so a second submit can't start while the calls run; every callback path
			// below closes the wait box and re-enables the button.
			_submitBtn.setEnabled(false);
			ServiceProvider.getInstance().getMainService().setSite(getServerSiteInfo(), new LogoutCallback<Boolean>() {
							@Override
							public void doSuccess(Boolean aBoolean) {
								// A false result from setSite ends the flow with a
								// failed-to-update alert, and no customer is created.
								if(aBoolean){
									ServiceProvider.getInstance().getMainService().initStandardEdition(getCustomerInfo(),new LogoutCallback<Void>(){
									@Override
									protected void doFailure(Throwable throwable) {
										waitBox.close();
                                        _submitBtn.setEnabled(true);
										// The server reports an existing customer as a failure
										// whose message is exactly "exist"; any other failure gets
										// a generic alert.
										if  ("exist".equals(throwable.getMessage())){
											MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().customer_exists(), null);
										}
										else {
											MessageBox.alert(AppGlobal.getConstants().warning(), "Error occurs. ", null);
										}
									}

									@Override
									public void doSuccess(Void result) {
										waitBox.close();
                                        _submitBtn.setEnabled(true);

										// Reached only after both setSite and initStandardEdition
										// have succeeded.
										onCreateSuccess();
									}
								});
								}else {
									waitBox.close();
									_submitBtn.setEnabled(true);

									MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_update(),
										null);
								}

							}

							@Override
							protected void doFailure(Throwable throwable) {
								waitBox.close();
								_submitBtn.setEnabled(true);

								MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_update(),
									null);
							}
						});
		}
	}

	private FormPanel createServerCfgFieldSet(){
		FormPanel fieldSet = new FormPanel();
		fieldSet.setHeaderVisible(false);
		fieldSet.setAutoHeight(true);

		fieldSet.add(_serverField);
		fieldSet.add(_portField);
		
		fieldSet.setFrame(true);
		return fieldSet;
	}

	private DesktopCustomer getCustomerInfo(){
		DesktopCustomer customer =new DesktopCustomer();
		// The fixed id 0 and the name "default" make this the default customer.
		customer.setId(0L);
		customer.setName("default");
		return customer;
	}
	private void buildUI(){
		 add(createServerCfgFieldSet());
		 setButtonAlign(Style.HorizontalAlignment.CENTER);
		 addButton(_submitBtn);
	}
}
