package com.allarel.common;

import java.io.Serializable;

/**
 * A call the agent posts to a server URL (AgentCallFactory.execute).
 */
@SuppressWarnings("serial")
public class HttpCall implements Serializable
{
	private String _url;

	public HttpCall(String url)
	{
		_url = url;
	}

	public String getURL()
	{
		return _url;
	}
}
