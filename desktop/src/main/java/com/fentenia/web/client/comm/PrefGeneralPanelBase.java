package com.fentenia.web.client.comm;

/**
 * Borderless, headerless preference page whose apply and callback hooks do nothing by default.
 */
public abstract class PrefGeneralPanelBase extends PrefPanel {
	
	public PrefGeneralPanelBase() {
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
	}

	@Override
	public void applySettings() {
		// nothing needs to do here
	}
	
	protected void applyCallback() {
		// nothing needs to do here
	}

}
