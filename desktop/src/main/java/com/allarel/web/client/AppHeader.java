package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Image;

/**
 * Top bar of the desktop client: the logo on the left, a row of header buttons and separators on
 * the right, on the customer's header background colour.
 */
public class AppHeader extends LayoutContainer {
	private Image _logo = new Image();
	private HorizontalPanel _buttons = new HorizontalPanel();

	public AppHeader(int height) {
		setStyleName("app-header");
		setHeight(height);
		String backgroundColor = ClientState.getInstance().getCustomerSettings().getHeaderBackgroundColor();
		if (backgroundColor != null) {
			setStyleAttribute("backgroundColor", backgroundColor);
		}

		_logo.setHeight((height - 6) + "px");
		_logo.getElement().getStyle().setFloat(com.google.gwt.dom.client.Style.Float.LEFT);
		_logo.getElement().getStyle().setProperty("margin", "3px 10px");
		add(_logo);

		_buttons.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
		_buttons.setHeight(height);
		_buttons.setStyleAttribute("float", "right");
		_buttons.setStyleAttribute("marginRight", "10px");
		_buttons.setLayoutOnChange(true);
		add(_buttons);
	}

	public void setLogo(String url) {
		_logo.setUrl(url);
	}

	public void addButton(Button button) {
		_buttons.add(button);
	}

	/**
	 * A "|" between two header buttons, in the given CSS colour.
	 */
	public void addSeparator(String colour) {
		Html separator = new Html("<span style=\"margin:0 4px;color:" + SafeHtmlUtils.htmlEscape(colour) + "\">|</span>");
		_buttons.add(separator);
	}
}
