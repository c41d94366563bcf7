package com.allarel.web.common;

import java.io.Serializable;

/**
 * Proxy server an agent goes through to reach the server.
 */
@SuppressWarnings("serial")
public class ProxyInfo implements Serializable
{
	private String host;
	private int port;
	private String username;
	private String password;

	public ProxyInfo()
	{
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

}
