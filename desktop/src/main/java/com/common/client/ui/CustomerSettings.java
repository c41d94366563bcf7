/*
 * Serializable holder for per-customer UI settings: an open registration flag, an email signature
 * and the header colours.
 */
package com.common.client.ui;

import java.io.Serializable;

public class CustomerSettings implements Serializable {
	/**
	 * Colours are CSS hex strings; the setters store whatever string is given without checking it.
	 */
	public static final String DEFAULT_BG_COLOR = "#195695";
	public static final String DEFAULT_TEXT_COLOR = "#FFFFFF";

	/**
	 * Open registration is off and the signature is null until set; both header colours start at
	 * the defaults above.
	 */
	private boolean _enableOpenRegister = false;
	private String _emailSignature;
	private String _headerBackground = DEFAULT_BG_COLOR;
	private String _headerFontColor = DEFAULT_TEXT_COLOR;

	public void setOpenRegister(boolean openRegister) {
		_enableOpenRegister = openRegister;
	}

	public boolean enableOpenRegister() {
		return _enableOpenRegister;
	}

	public void setEmailSignature(String signature) {
		_emailSignature = signature;
	}

	public String getEmailSignature() {
		return _emailSignature;
	}

	public void setHeaderBackgroundColor(String color) {
		_headerBackground = color;
	}

	public String getHeaderBackgroundColor() {
		return _headerBackground;
	}

	public void setHeaderFontColor(String color) {
		_headerFontColor = color;
	}

	public String getHeaderFontColor() {
		return _headerFontColor;
	}
	
}
