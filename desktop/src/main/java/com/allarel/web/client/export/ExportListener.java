/*
 * Collects key-value parameters that subclasses add, turns them into a query string after the host
 * page base URL and a servlet path, and opens that URL in a new browser window to start a
 * download.
 */
package com.allarel.web.client.export;

import com.allarel.web.common.CommunicateParameters;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Export button Listener for exporting data from client part.
 */
public abstract class ExportListener extends SelectionListener<ButtonEvent>
		implements CommunicateParameters.ExportParameters {
	private HashMap<String, Serializable> _parameterMap = new HashMap<String, Serializable>();

	protected void addParameter(String parameterKey, Serializable parameterValue) {
		_parameterMap.put(parameterKey, parameterValue);
	}

	public String getDownloadPath(String servletPath) {
		StringBuffer downloadPath = new StringBuffer();
		downloadPath.append(GWT.getHostPageBaseURL()).append(servletPath);

		if (!_parameterMap.isEmpty()) {
			downloadPath.append("?");
			for (Map.Entry<String, Serializable> entry : _parameterMap.entrySet()) {
				downloadPath.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
			// Drops the '&' left after the last pair, so parameters a=1 and b=2 give
			// ...servletPath?a=1&b=2; pair order follows the map's iteration order, not the order
			// of addParameter calls.
			downloadPath.deleteCharAt(downloadPath.length() - 1);
		}
		return downloadPath.toString();
	}

	public void doDownload(String exportPath) {
		Window.open(getDownloadPath(exportPath), "", "");
	}

}
