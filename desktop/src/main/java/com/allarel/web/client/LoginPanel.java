/*
 * Builds the GWT/GXT sign-in form and sends its credentials to the login service. Both the Enter
 * key in the password field and the sign-in button call submitForm, which reads the two fields,
 * hashes the password with AppGlobal.md5, picks a customer id and makes an asynchronous login
 * call. Failures and empty input are shown in one shared red label that submitForm hides again at
 * the start of each attempt. A successful login stores the user name in a cookie and reloads the
 * page, adding the user's locale to the URL when one is set.
 */
package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.common.client.ui.CommonClientBundle;
import com.allarel.user.User;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

public class LoginPanel extends FormPanel {

	/**
	 * Hidden red label at the top of the form; showMessage fills it and shows it, and submitForm
	 * hides it so an old error does not stay up during a new attempt.
	 */
	private Text _errorMsg;

	public LoginPanel() {
		setHeadingHtml(AppGlobal.getConstants().signed_in_with_your_idesktop_account());
		setFrame(true);
		setWidth(360);

		buildUI();
		Window.setTitle("iDesktop Login");
	}

	private void buildUI() {
		setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.login_icon()));

		_errorMsg = new Text();
		_errorMsg.setStyleAttribute("color", "red");
		_errorMsg.setVisible(false);
		add(_errorMsg);

		final TextField<String> usernameField = new TextField<String>();
		usernameField.setFieldLabel(AppGlobal.getConstants().user_name());
		usernameField.focus();
		add(usernameField);

		final TextField<String> passwordField = new TextField<String>();
		passwordField.setFieldLabel(AppGlobal.getConstants().password());
		passwordField.setPassword(true);
		passwordField.addKeyListener(new KeyListener() {

			public void componentKeyPress(ComponentEvent event) {
				int code = event.getKeyCode();
				if (code == KeyCodes.KEY_ENTER) {
					submitForm(usernameField, passwordField);
				}
			}

		});
		add(passwordField);

		addText("<font color='#666666'>" + DesktopMessages.INSTANCE.default_username_password() + "</font>");

		// When served over plain HTTP, offer a link to the secure port
		String protocol = Window.Location.getProtocol();
		// The secure-access link is added only when the page protocol does not contain "https".
		if (protocol != null && protocol.toLowerCase().indexOf("https") < 0) {
			HorizontalPanel hp = new HorizontalPanel();
			hp.setTableWidth("100%");
			Anchor link = new Anchor(AppGlobal.getConstants().secure_access());
			link.setStyleName("hyperlink");
			link.addStyleName("lnk-secure-access");
			link.addClickHandler(new ClickHandler() {

				public void onClick(ClickEvent e) {
					String path = Window.Location.getPath();
					String host = Window.Location.getHost();
					// Removes any port from the host, so "myhost:8080" becomes "myhost" before
					// port 9009 is appended; pos > 0 skips hosts with no colon.
					int pos = host.indexOf(":");
					if (pos > 0) {
						host = host.substring(0, pos);
					}
					redirectToUrl("https://" + host + ":9009" + path);
				}
			});
			hp.add(link, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));

			if (ClientState.getInstance().isMSPEdition()) {
			}
			add(hp);
		}

		Button btn = new Button(AppGlobal.getConstants().sign_in(), new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent event) {
				submitForm(usernameField, passwordField);
			}
		});
		addButton(btn);
		setButtonAlign(Style.HorizontalAlignment.CENTER);
	}

	/**
	 * JSNI method that assigns the top-level window location, which makes the browser navigate to
	 * the given URL.
	 */
	private static native void redirectToUrl(String url)/*-{
														$wnd.location = url;
														}-*/;

	private void submitForm(TextField<String> usernameField, TextField<String> passwordField) {
		_errorMsg.setVisible(false);
		String username = usernameField.getValue();
		String password = passwordField.getValue();
		// Stops here before any service call; valid has already shown the warning.
		if (!valid(username, password)) {
			return;
		}
		User user = new User();
		user.setName(username);
		user.setPassword(AppGlobal.md5(password));

		long cid = 0;
		// A "customer" property in the client state wins over the cid URL parameter, and the id
		// stays 0 when neither one is given.
		String cidStr = (String) ClientState.getInstance().getProperty("customer");
		if (cidStr != null) {
			cid = Long.parseLong(cidStr);
		} else {
			String strCid = Window.Location.getParameter("cid");
			if (strCid != null && strCid.trim().length() > 0) {
				try {
					cid = Long.parseLong(strCid);
				} catch (NumberFormatException nfe) {
				}
			}
		}
		user.setCustomerID(cid);

		ServiceProvider.getInstance().getLoginService().login(user, new AsyncCallback<User>() {

			@Override
			public void onFailure(Throwable caught) {
				// A StatusCodeException is a failure at the HTTP level of the GWT RPC, so it is
				// reported as the server being down.
				if (caught instanceof StatusCodeException) {
					showMessage(AppGlobal.getMessages().server_down());
				} else if ("user_mismatch".equals(caught.getMessage())) {
					showMessage(AppGlobal.getMessages().signed_in_with_another_user());
				} else {
					showMessage("Error: unknown error occurs");
				}
			}

			@Override
			public void onSuccess(User user) {
				// A null user means the server turned down the credentials without throwing.
				if (user != null) {
					// With no expiry given, this is a cookie for the browser session only.
					Cookies.setCookie("user", user.getName());
					RootPanel.get().clear();

					if (user.getLanguage() != null) {
						String url = Window.Location.getHref();
						// Strips any existing locale parameter and then repairs the query start,
						// e.g. "app.html?locale=fr&x=1" becomes "app.html&x=1" and then
						// "app.html?x=1", so the branch below appends "&locale=de".
						url = url.replaceAll("[&,\\?]locale=[^&]*", "").replaceAll("\\.html&", "\\.html?");
						if (url.indexOf("?") > 0) {
							url = url + "&locale=" + user.getLanguage();
						} else {
							url = url + "?locale=" + user.getLanguage();
						}
						AppGlobal.redirectTo(url);
					} else {
						AppGlobal.reload();
					}
				} else {
					showMessage(AppGlobal.getMessages().warning_failed_to_login());
				}
			}

		});
	}

	private boolean valid(String username, String password) {
		// Only null values are rejected; any other value, short or long, is passed through to the
		// server.
		if (username == null || password == null) {
			showMessage(AppGlobal.getMessages().warning_user_name_and_password_are_required());
			return false;
		}

		return true;
	}

	private void showMessage(String msg) {
		_errorMsg.setText(msg);
		_errorMsg.setVisible(true);
	}

	/**
	 * Wraps a new LoginPanel in a container sized to the browser's client area at call time, and
	 * uses CenterLayout to center the 360-pixel-wide form in it.
	 */
	public static LayoutContainer createLoginView() {
		LayoutContainer main = new LayoutContainer();
		main.setStyleName("loginWindow");
		main.setSize(Window.getClientWidth(), Window.getClientHeight());
		CenterLayout layout = new CenterLayout();
		main.setLayout(layout);
		main.add((Widget) new LoginPanel());

		return main;
	}

}
