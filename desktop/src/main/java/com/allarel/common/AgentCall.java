package com.allarel.common;

/**
 * An agent's remote call to the server: posted as XStream XML in the form field "call" of
 * DeskMainServlet.hd, where MainServlet runs the AgentCallService method named _methodName with this
 * call. The field names are part of the protocol (XStream writes them as __methodName, __parameters).
 */
@SuppressWarnings("serial")
public class AgentCall extends HttpCall
{
	private String _methodName;
	private Object[] _parameters;
	private long _customerID = -1;
	private long _agentID = -1;

	public AgentCall(String url)
	{
		super(url);
	}

	public String getMethodName()
	{
		return _methodName;
	}

	public void setMethodName(String methodName)
	{
		_methodName = methodName;
	}

	public Object[] getParameters()
	{
		return _parameters;
	}

	public void setParameters(Object... parameters)
	{
		_parameters = parameters;
	}

	public long getCustomerID()
	{
		return _customerID;
	}

	public void setCustomerID(long customerID)
	{
		_customerID = customerID;
	}

	public long getAgentID()
	{
		return _agentID;
	}

	public void setAgentID(long agentID)
	{
		_agentID = agentID;
	}
}
