/*
 * Stacks a general settings panel above an appearance panel on one scrolling page. applySettings
 * starts a chain: the general panel applies first, its callback applies the appearance panel, and
 * that panel's callback calls this panel's applyCallback. applyCallback is empty here, so a
 * subclass can override it to run after both panels have applied.
 */
package com.fentenia.web.client.tech;

import com.extjs.gxt.ui.client.Style;
import com.fentenia.web.client.comm.PrefPanel;

public class PersonalSettingsPanel extends PrefPanel {
	private PrefGeneralPanel _generalPanel;
	private PrefAppearancePanel _appearancePanel;

	public PersonalSettingsPanel() {
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);

		setScrollMode(Style.Scroll.AUTO);

		_generalPanel = new PrefGeneralPanel() {
			@Override
			protected void applyCallback() {
				_appearancePanel.applySettings();
			}
		};
		add(_generalPanel);

		_appearancePanel = new PrefAppearancePanel() {
			@Override
			protected void applyCallback() {
				PersonalSettingsPanel.this.applyCallback();
			}

		};
		add(_appearancePanel);
	}

	@Override
	public void applySettings() {
		_generalPanel.applySettings();
	}

	@Override
	protected void applyCallback() {
	}
}
