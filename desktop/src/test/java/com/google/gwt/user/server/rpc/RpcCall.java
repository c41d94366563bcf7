package com.google.gwt.user.server.rpc;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

/** Test helper: runs a call on a deployed GWT-RPC servlet with the thread-local request GWT would set. */
public final class RpcCall {
	private RpcCall() {
	}

	public static <T> T call(AbstractRemoteServiceServlet servlet, HttpServletRequest request, Callable<T> call)
			throws Exception {
		synchronized (servlet) {
			if (servlet.perThreadRequest == null)
				servlet.perThreadRequest = new ThreadLocal<HttpServletRequest>();
		}
		servlet.perThreadRequest.set(request);
		try {
			return call.call();
		} finally {
			servlet.perThreadRequest.remove();
		}
	}
}
