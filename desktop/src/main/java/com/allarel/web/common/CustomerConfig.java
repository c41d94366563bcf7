package com.allarel.web.common;

import java.io.Serializable;

/**
 * Per-customer settings, stored as XStream XML in customer_t.proxy_c.
 */
@SuppressWarnings("serial")
public class CustomerConfig implements Serializable
{
	private ProxyInfo proxy;

	public CustomerConfig()
	{
	}

	public ProxyInfo getProxy()
	{
		return proxy;
	}

	public void setProxy(ProxyInfo proxy)
	{
		this.proxy = proxy;
	}

}
