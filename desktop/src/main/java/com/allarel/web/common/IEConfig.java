package com.allarel.web.common;

import java.io.Serializable;

/**
 * Internet Explorer settings to apply on the agent: home page and proxy.
 */
@SuppressWarnings("serial")
public class IEConfig implements Serializable
{
	private String homePage;
	private IEProxy proxy;

	public IEConfig()
	{
	}

	public String getHomePage()
	{
		return homePage;
	}

	public void setHomePage(String homePage)
	{
		this.homePage = homePage;
	}

	public IEProxy getProxy()
	{
		return proxy;
	}

	public void setProxy(IEProxy proxy)
	{
		this.proxy = proxy;
	}

	/**
	 * Proxy settings. byPassStatus tells whether local addresses bypass the proxy:
	 * 0 leave as is, 1 bypass, 2 do not bypass.
	 */
	public static class IEProxy implements Serializable
	{
		private static final String[] BY_PASS_STATUS_TEXTS = {"Unchanged", "Yes", "No"};

		private boolean enableProxy;
		private String proxyServer;
		private Integer proxyPort;
		private String proxyOverride;
		private Integer byPassStatus;

		public IEProxy()
		{
		}

		public boolean enableProxy()
		{
			return enableProxy;
		}

		public void setEnableProxy(boolean enableProxy)
		{
			this.enableProxy = enableProxy;
		}

		public String getProxyServer()
		{
			return proxyServer;
		}

		public void setProxyServer(String proxyServer)
		{
			this.proxyServer = proxyServer;
		}

		public Integer getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(Integer proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public String getProxyOverride()
		{
			return proxyOverride;
		}

		public void setProxyOverride(String proxyOverride)
		{
			this.proxyOverride = proxyOverride;
		}

		public Integer getByPassStatus()
		{
			return byPassStatus;
		}

		public void setByPassStatus(Integer byPassStatus)
		{
			this.byPassStatus = byPassStatus;
		}

		public static String getDisplayTextByPassStatus(int status)
		{
			if (status < 0 || status >= BY_PASS_STATUS_TEXTS.length)
			{
				return "";
			}
			return BY_PASS_STATUS_TEXTS[status];
		}
	}
}
