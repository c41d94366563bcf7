/*
 * Serializable holder of edition info, a customer and that customer's settings, exposed as public
 * fields.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.common.client.ui.CustomerSettings;

import java.io.Serializable;
import java.util.Map;

public class InitialData implements Serializable
{
	public Map<String, String> editionInfo;
	public Customer customer;
	public CustomerSettings customerSettings;
}
