package com.allarel.remote.controller.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.io.ByteArrayBuffer;

/**
 * The viewer's HTTP link to RemoteImageServlet.hd: fetches frames and posts input events. The url
 * already carries the agentID parameter.
 */
public class GetServerData {
	private final String _url;
	private final String _sessionID;
	private final HttpClient _client;

	public GetServerData(String url, String sessionID) {
		_url = url;
		_sessionID = sessionID;
		_client = new HttpClient();
		_client.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
		try {
			_client.start();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the HTTP client", e);
		}
	}

	public String getSessionID() {
		return _sessionID;
	}

	/**
	 * GETs the next frame (the whole screen when fullImage is set). The given properties are sent as
	 * request headers and then replaced by the response headers. Returns the body (a zipped frame),
	 * or null when the request did not complete.
	 */
	public byte[] getHttpData(boolean fullImage, Properties headers) throws IOException, InterruptedException {
		ContentExchange2 exchange = new ContentExchange2(headers);
		exchange.setMethod("GET");
		exchange.setURL(_url + "&full=" + fullImage);
		Enumeration<?> names = headers.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			exchange.setRequestHeader(name, headers.getProperty(name));
		}
		headers.clear();
		_client.send(exchange);
		if (exchange.waitForDone() != HttpExchange.STATUS_COMPLETED) {
			return null;
		}
		return exchange.getResponseContentBytes();
	}

	/**
	 * POSTs input event lines for the agent (action=input).
	 */
	public void sendEvents(String events) throws IOException, InterruptedException {
		ContentExchange2 exchange = new ContentExchange2(null);
		exchange.setMethod("POST");
		exchange.setURL(_url + "&action=input");
		exchange.setRequestHeader("Session-ID", _sessionID);
		exchange.setRequestContentType("text/plain; charset=UTF-8");
		exchange.setRequestContent(new ByteArrayBuffer(events.getBytes("UTF-8")));
		_client.send(exchange);
		exchange.waitForDone();
	}

	public void shutdown() throws Exception {
		_client.stop();
	}
}
