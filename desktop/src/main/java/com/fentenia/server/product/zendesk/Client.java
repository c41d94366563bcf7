/*
 * Fetches XML listings from a Zendesk account over HTTP using one username and password. The
 * constructor fixes the base URL from the customer name or the zendesk.url system property, and
 * registers the credentials on one shared HttpClient. Each getter then sends a GET for a path
 * under that base. It returns the body as a string on status 200, returns null on any other
 * status, and lets I/O failures escape as IOException. The connection is released after every
 * request, whatever the outcome.
 */
package com.fentenia.server.product.zendesk;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Client implements Serializable
{
	static Log _logger = LogFactory.getLog(Client.class);

	/**
	 * One client holds the credentials set in the constructor and carries every request, so all
	 * getters authenticate the same way.
	 */
	private HttpClient _httpClient = new HttpClient();
	private String _host;
	private String _base;

	public Client(String customer, String username, String password)
	{
		_host = customer + ".zendesk.com";
		// The system property zendesk.url (e.g. http://127.0.0.1:8091) points every request at a
		// stand-in instead; unset, the base stays https://<customer>.zendesk.com.
		_base = System.getProperty("zendesk.url", "https://" + _host);
		URI base = URI.create(_base);

		// The credentials apply only to the base's host and port (443 for the https URLs). A
		// null realm accepts any realm the server names.
		_httpClient.getState().setCredentials(
				new AuthScope(base.getHost(), base.getPort() < 0 ? 443 : base.getPort(), null), 
		        new UsernamePasswordCredentials(username, password));
	}
	
	public String getOrganizations() throws IOException
	{
		GetMethod get = new GetMethod(_base+"/organizations.xml");
		// Lets the client answer an authentication challenge with the credentials registered for
		// the base's host and port.
		get.setDoAuthentication(true);
		
		try
		{
			int status = _httpClient.executeMethod(get);
			// Only 200 counts as success; any other status gives null rather than an exception, so
			// callers must test for null before parsing.
			if (status != 200)
			{
				return null;
			}
			// The body is read here, before the finally block releases the connection it comes
			// from.
			return get.getResponseBodyAsString();
		}
		finally
		{
			// Runs on every path, including a thrown IOException, so the shared client's
			// connection is always handed back.
			get.releaseConnection();
		}
	}
	
/**
 * Same request pattern as getOrganizations, against /groups.xml.
 */
public String getGroups() throws IOException
	{
		GetMethod get = new GetMethod(_base+"/groups.xml");
		get.setDoAuthentication(true);
		
		try
		{
			int status = _httpClient.executeMethod(get);
			if (status != 200)
			{
				return null;
			}
			return get.getResponseBodyAsString();
		}
		finally
		{
			get.releaseConnection();
		}
	}
	
	public String getUsers() throws IOException
	{
		GetMethod get = new GetMethod(_base+"/users.xml");
		get.setDoAuthentication(true);
		
		try
		{
			int status = _httpClient.executeMethod(get);
			if (status != 200)
			{
				return null;
			}
			return get.getResponseBodyAsString();
		}
		finally
		{
			get.releaseConnection();
		}
	}
	
	public String getViews() throws IOException
	{
		GetMethod get = new GetMethod(_base+"/views.xml");
		get.setDoAuthentication(true);
		
		try
		{
			int status = _httpClient.executeMethod(get);
			if (status != 200)
			{
				return null;
			}
			return get.getResponseBodyAsString();
		}
		finally
		{
			get.releaseConnection();
		}
	}
	
	public String getTicketsByView(long viewID) throws IOException
	{
		// The view id goes straight into the path: view 42 requests <base>/rules/42.xml.
		GetMethod get = new GetMethod(_base+"/rules/"+viewID+".xml");
		get.setDoAuthentication(true);
		
		try
		{
			int status = _httpClient.executeMethod(get);
			if (status != 200)
			{
				return null;
			}
			return get.getResponseBodyAsString();
		}
		finally
		{
			get.releaseConnection();
		}
	}
	
	public String getTags() throws IOException
	{
		GetMethod get = new GetMethod(_base+"/tags.xml");
		get.setDoAuthentication(true);
		
		try
		{
			int status = _httpClient.executeMethod(get);
			if (status != 200)
			{
				return null;
			}
			return get.getResponseBodyAsString();
		}
		finally
		{
			get.releaseConnection();
		}
	}
	
	public String getMacros() throws IOException
	{
		GetMethod get = new GetMethod(_base+"/macros.xml");
		get.setDoAuthentication(true);
		
		try
		{
			int status = _httpClient.executeMethod(get);
			if (status != 200)
			{
				return null;
			}
			return get.getResponseBodyAsString();
		}
		finally
		{
			get.releaseConnection();
		}
	}
}
