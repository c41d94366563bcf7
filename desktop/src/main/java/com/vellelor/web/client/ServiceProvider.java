/*
 * Hands out one lazily built RPC proxy for VelleLorService that is shared by the whole client,
 * with its endpoint pointed at VelleLor.hd under the host page base URL.
 */
package com.vellelor.web.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

public class ServiceProvider {

	private static ServiceProvider _instance = null;

	/**
	 * Static, so one proxy is cached across all callers, and it is set up on the first
	 * getHomeService call.
	 */
	private static VelleLorServiceAsync _homeService = null;

	private ServiceProvider() {

	}

	public static ServiceProvider getInstance() {
		if (_instance == null) {
			_instance = new ServiceProvider();
		}

		return _instance;
	}

	public VelleLorServiceAsync getHomeService() {
		if (_homeService == null) {
			_homeService = GWT.create(VelleLorService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _homeService;
			String url;
			// Overrides the "home" path from @RemoteServiceRelativePath with VelleLor.hd under the
			// host page base.
			url = GWT.getHostPageBaseURL() + "VelleLor.hd";

			// This must run before the first RPC call, because the proxy sends its requests to
			// whatever entry point is set at that moment.
			entryPoint.setServiceEntryPoint(url);
		}

		return _homeService;
	}

}
