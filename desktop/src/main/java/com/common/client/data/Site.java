/*
 * Serializable server address made of host, port and SSL flag, with KEY_ string constants for
 * those three values. _isInitialized starts true and changes only through setInitialized. toString
 * gives host:port, e.g. server "h" and port 443 give "h:443", and a fresh instance gives "null:0".
 */
package com.common.client.data;

import java.io.Serializable;

public class Site implements Serializable {

	private String _server;
	private int _port;
	private boolean _useSSL;
	private boolean _isInitialized = true;
	
	public final static String KEY_SERVER = "site.server";
	public final static String KEY_PORT   = "site.port";
	public final static String KEY_SSL    = "site.ssl";
	

	public String getServer() {
		return _server;
	}

	public void setServer(String server) {
		this._server = server;
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		this._port = port;
	}

	public boolean isSSL() {
		return _useSSL;
	}

	public void setSSL(boolean b) {
		_useSSL = b;
	}
	
	public String toString(){
		return _server + ":" + _port;
	}
	
	public boolean isInitialized(){
		return _isInitialized;		
	}
	
	public void setInitialized(boolean b){
		_isInitialized = b;
	}
}
