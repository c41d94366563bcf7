/*
 * Passes the first GXT Select event to the subclass's handleClickEvent, then sets a flag that
 * blocks further Select events until a one-second GWT timer clears it.
 */
package com.allarel.web.client.search.listener;

import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.google.gwt.user.client.Timer;

public abstract class ClickListener<E extends BaseEvent> implements Listener<E> {
	private boolean _enableClick = true;

	private static final int DELAY_MILLISECOND = 1000;

	public abstract void handleClickEvent(E event);

	// Re-enables clicking after a short delay to suppress repeated clicks
	private void delayClick() {
		try {
			Timer t = new Timer() {
				public void run() {
					_enableClick = true;
				}
			};

			t.schedule(DELAY_MILLISECOND);

		} catch (Exception ie) {
			_enableClick = true;
		}
	}

	@Override
	public void handleEvent(E event) {
		// Events of other types are ignored, and a Select that arrives while the flag is false is
		// dropped rather than queued.
		if (event.getType() == Events.Select && _enableClick) {
			
			handleClickEvent(event);
			_enableClick = false;
			delayClick();
		}
	}

}
