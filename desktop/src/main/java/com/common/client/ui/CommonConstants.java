package com.common.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Constants;

/**
 * Interface to represent the constants contained in resource bundle:
 * 'CommonConstants.properties'.
 */
public interface CommonConstants extends Constants {
	/**
	 * GWT generates the implementation, reading each method's value from the properties file under
	 * the key matching the method name.
	 */
	public static final CommonConstants INSTANCE = (CommonConstants) GWT.create(CommonConstants.class);

	/**
	 * Translated "Refresh".
	 *
	 * @return translated "Refresh"
	 */
	String refresh();

	/**
	 * Translated "Refresh Period".
	 *
	 * @return translated "Refresh Period"
	 */
	String refresh_period();

	/**
	 * Translated "seconds".
	 *
	 * @return translated "seconds"
	 */
	String seconds();

	/**
	 * Translated "minutes".
	 *
	 * @return translated "minutes"
	 */
	String minutes();

	/**
	 * Translated "Apply".
	 *
	 * @return translated "Apply"
	 */
	String apply();

	/**
	 * Translated "Stop".
	 *
	 * @return translated "Stop"
	 */
	String stop();

	/**
	 * Translated "Back"
	 * 
	 * @return translated "Back"
	 */
	String back();

}
