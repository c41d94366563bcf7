/*
 * Carries an agent's connection and tray settings as a serializable bean: server, port and SSL
 * flag, proxy use and details, helpdesk address, a remote desktop request flag and tray
 * visibility. The setters store values without validation, and toString reports only the helpdesk
 * URL.
 */
package com.allarel.web.common;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AgentOptions implements Serializable
{
	/**
	 * Defaults when nothing is set are an empty server name and port -1, which lies outside the
	 * TCP port range 0 to 65535.
	 */
	private String server = "";
	private int port = -1;
	private boolean ssl;

	private boolean proxyEnabled;
	private boolean serverEnabled;
	
	private ProxyInfo proxy;
	private String helpdeskUrl;

	private boolean requestRemoteDesktop;

	/**
	 * Both tray flags start as true, while the other booleans start as false.
	 */
	private boolean showTray = true;
	private boolean showExitMenu = true;

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public boolean isSsl()
	{
		return ssl;
	}

	public void setSsl(boolean ssl)
	{
		this.ssl = ssl;
	}

	public ProxyInfo getProxy()
	{
		return proxy;
	}

	public void setProxy(ProxyInfo proxy)
	{
		this.proxy = proxy;
	}

	public String getHelpdeskUrl()
	{
		return helpdeskUrl;
	}

	public void setHelpdeskUrl(String helpdeskUrl)
	{
		this.helpdeskUrl = helpdeskUrl;
	}

	public boolean isRequestRemoteDesktop()
	{
		return requestRemoteDesktop;
	}

	public void setRequestRemoteDesktop(boolean requestRemoteDesktop)
	{
		this.requestRemoteDesktop = requestRemoteDesktop;
	}

	public boolean isShowTray()
	{
		return showTray;
	}

	public void setShowTray(boolean showTray)
	{
		this.showTray = showTray;
	}

	public boolean isShowExitMenu()
	{
		return showExitMenu;
	}

	public void setShowExitMenu(boolean showExitMenu)
	{
		this.showExitMenu = showExitMenu;
	}

	public boolean isProxyEnabled()
	{
		return proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled)
	{
		this.proxyEnabled = proxyEnabled;
	}

	public boolean isServerEnabled()
	{
		return serverEnabled;
	}

	public void setServerEnabled(boolean b)
	{
		this.serverEnabled = b;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// Only the helpdesk URL is printed, so server, port and proxy never appear in logs that
		// use toString; a null URL prints as the text null.
		sb.append("helpdesk url: ").append(this.helpdeskUrl);
		
		return sb.toString();
	}
}
