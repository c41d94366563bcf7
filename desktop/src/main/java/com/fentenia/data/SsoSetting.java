/*
 * SSO settings: an enabled flag, login and logout URLs, a shared secret, and a space-separated
 * list of IP patterns that permitted checks.
 */
package com.fentenia.data;

import java.io.Serializable;

public class SsoSetting implements Serializable
{
	private boolean enabled;
	private String remoteLoginUrl;
	private String remoteLogoutUrl;
	private String ipRange;
	private String sharedSecret;

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setRemoteLoginUrl(String url)
	{
		remoteLoginUrl = url;
	}

	public String getRemoteLoginUrl()
	{
		return remoteLoginUrl;
	}

	public void setRemoteLogoutUrl(String url)
	{
		remoteLogoutUrl = url;
	}

	public String getRemoteLogoutUrl()
	{
		return remoteLogoutUrl;
	}

	public void setIpRange(String ipRange)
	{
		this.ipRange = ipRange;
	}

	public String getIpRenate()
	{
		return ipRange;
	}

	public void setSharedSecret(String sharedSecret)
	{
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public boolean permitted(String ip)
	{
		if (ipRange == null)
			return true;

		if (ip == null)
			return false;

		String[] ranges = ipRange.split(" ");
		boolean permitted = false;
		for (String range : ranges)
		{
			if (ip.matches(range))
			{
				permitted = true;
				break;
			}
		}
		
		return permitted;
	}
}
