/*
 * Serializable GXT bean-model record of one outgoing mail server setup: host, port, credentials,
 * sender, TLS options, an optional BCC and the owning customer id. Ids 0 and 1 mark the two global
 * entries, primary and secondary, and equality compares ids only.
 */
package com.common.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SMTPSettings implements Serializable, BeanModelTag
{
    /**
     * 25 is the usual plain SMTP port and 465 the usual implicit-TLS port; only DEFAULT_PORT is
     * applied here, as the initial _port.
     */
    public static final int DEFAULT_PORT = 25;
    public static final int DEFAULT_SSL_PORT = 465;
    
    public static final long ID_PRIMARY = 0;

    public static final long ID_SECONDARY = 1;

    /**
     * Stays -1 until setId is called, so any two unsaved instances are equal under equals.
     */
    private long _id = -1;
    private String _host;
    private int _port = DEFAULT_PORT;
    /**
     * Username and password start empty and their setters turn null into empty, so the getters
     * never return null.
     */
    private String _username = "";
    private String _password = "";
    private String _from;
    private boolean _isSecure;
    private boolean _startTLS;
    private long _cid = -1;
    private String _bcc;

    public String getHost()
    {
        return _host;
    }

    public void setHost(String host)
    {
        _host = host;
    }

    public int getPort()
    {
        return _port;
    }

    public void setPort(int port)
    {
        _port = port;
    }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        if (username == null)
        {
            username = "";
        }
        this._username = username;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        if (password == null)
        {
            password = "";
        }
        this._password = password;
    }

    public String getFrom()
    {
        return _from;
    }

    public void setFrom(String from)
    {
        _from = from;
    }

    public boolean isSecure()
    {
        return _isSecure;
    }

    public void setSecure(boolean secure)
    {
        _isSecure = secure;
    }
    
    public boolean isStartTLS() {
		return _startTLS;
	}

	public void setStartTLS(boolean b) {
		_startTLS = b;
	}
	
	public void setCustomerID(long cid){
		_cid = cid;
	}
	
	public long getCustomerID(){
		return _cid;
	}

	/**
	 * Only getId is compared; host, credentials and customer id play no part.
	 */
	public boolean equals(Object o){
		if(o instanceof SMTPSettings){
			SMTPSettings target = (SMTPSettings)o;
			if(getId() == target.getId()){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	public long getId() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}
	
	/**
	 * True for ids 0 and 1 whatever the customer id; an unsaved -1 is not global.
	 */
	public boolean isGlobal(){
		return (getId() == ID_PRIMARY || getId() == ID_SECONDARY);
	}
	
	@Override
	public String toString(){
		return _host + ":" + _port +
		"; username:" + _username +
		"; from:" + _from +
		"; customerID:" + _cid;
	}
	
	public String getBcc(){
		return _bcc;
	}
	
	public void setBcc(String bcc){
		_bcc = bcc;
	}
}
