/*
 * Extends the shared Customer data with a desktop-side CustomerConfig held through a plain getter
 * and setter.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.allarel.web.common.CustomerConfig;

public class DesktopCustomer extends Customer {
	
	private CustomerConfig config;
	
	public CustomerConfig getConfig() {
		return config;
	}

	public void setConfig(CustomerConfig config) {
		this.config = config;
	}
}
