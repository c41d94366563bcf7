package com.allarel.web.client;

import com.extjs.gxt.ui.client.widget.button.Button;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.Element;

/**
 * A menu button drawn without the button frame: only its label (HTML) and the menu arrow show, so
 * it can sit on the header bar or above the dashboard like a link.
 */
public class BorderlessMenu extends Button {

	public BorderlessMenu(String html) {
		super(html);
	}

	@Override
	protected void onRender(Element target, int index) {
		super.onRender(target, index);
		// The frame is the background of the table cells around the label.
		NodeList<com.google.gwt.dom.client.Element> cells = getElement().getElementsByTagName("td");
		for (int i = 0; i < cells.getLength(); i++) {
			cells.getItem(i).getStyle().setProperty("background", "none");
		}
	}
}
