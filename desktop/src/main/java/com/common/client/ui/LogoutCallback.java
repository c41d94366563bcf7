package com.common.client.ui;

import com.google.gwt.user.client.Timer;
import com.fentenia.web.client.comm.AppHeader;

public abstract class LogoutCallback<T> extends AppCallback<T> {
	private static int _timeout = 30 * 60 * 1000;
	/**
	 * Created at class load, so the idle logout countdown starts as soon as this class is first
	 * used.
	 */
	private static Timer _timer = createLogoutTimer(_timeout);
	
	private static Timer createLogoutTimer(final int timeout) {
		final Timer timer = new Timer() {
			@Override
			public void run() {
				UIUtils.log("Timeout, to logout");
				AppHeader.logout();
			}
		};
		
		timer.schedule(timeout);
		return timer;
	}
	
	public static void resetTimer() {
		if (_timer != null)
			_timer.cancel();
		// A timeout of zero or less leaves no timer running, disabling automatic logout.
		if (_timeout > 0)
			_timer = createLogoutTimer(_timeout);
	}
	
	public LogoutCallback() {
		super();
	}
	
	/**
	 * Every successful call restarts the idle countdown before the subclass handles the result.
	 */
	public void onSuccess(T t) {
		resetTimer();
		doSuccess(t);
	}
	
	public abstract void doSuccess(T t);

	/**
	 * Set timeout value for session timeout in milliseconds. 
	 * If timeout <= 0, it means the system will not be logged out automatically. 
	 * 
	 * @param sessionTimeout
	 */
	public static void setTimeout(int sessionTimeout) {
		_timeout = sessionTimeout;
		resetTimer();
	}
}
