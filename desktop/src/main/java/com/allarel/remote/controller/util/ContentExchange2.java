/*
 * Collects the HTTP response headers of a Jetty content exchange into a caller-supplied Properties
 * object as Jetty reports them; a repeated header name keeps only its last value.
 */
package com.allarel.remote.controller.util;

import java.util.Properties;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.io.Buffer;

class ContentExchange2 extends ContentExchange {
	Properties _headers;

	public ContentExchange2(Properties prop) {
		_headers = prop;
	}

	protected void onResponseHeader(Buffer name, Buffer value) {
		// With no Properties supplied, headers are simply dropped.
		if (_headers == null)
			return;
		_headers.setProperty(name.toString(), value.toString());
	}

	public Properties getHeaders() {
		return _headers;
	}

	public String getHeader(String name) {
		return _headers.getProperty(name);
	}
}
