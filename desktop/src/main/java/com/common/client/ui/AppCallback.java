/*
 * Base RPC callback that sorts failures into three cases. HTTP status errors whose message
 * contains SESSION_EXPIRED start a five-second countdown that reloads the page, and other status
 * errors show an alert. All remaining failures go to doFailure, which subclasses may override.
 * Subclasses still supply onSuccess.
 */
package com.common.client.ui;

import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.ProgressBar;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;

/**
 * Abstract call back class, which will handle session time out issue.
 *
 * @param <T>
 */
public abstract class AppCallback<T> implements AsyncCallback<T> {
    @Override
    public void onFailure(Throwable throwable) {
        // StatusCodeException is how GWT RPC reports a non-200 HTTP response, so the session
        // marker is looked for in its message.
        if (throwable instanceof StatusCodeException) {
            if (throwable.getMessage().contains("SESSION_EXPIRED")) {
                showSessionTimeout();
            } else {
                MessageBox.alert("Error", throwable.getMessage(), null);
            }
        } else {
            doFailure(throwable);
        }
    }

    public static void showSessionTimeout() {
        final MessageBox box = MessageBox.progress("Session expired",
                "Session timed out. You have to log in again.", "Redirect to login page within 5 seconds.");
        final ProgressBar bar = box.getProgressBar();
        final Timer t = new Timer() {
            float i;

            @Override
            public void run() {
                i += 1;
                // i is a float so i / 5 gives a fraction: after the second tick the bar is at 0.4.
                bar.updateProgress(i / 5, "Redirect to login page in " + (5 - i) + " seconds. ");
                if (i >= 5) {
                    // The timer cancels itself before the reload so it cannot fire again.
                    this.cancel();
                    box.close();
                    Window.Location.reload();
                }
            }
        };

        // Ticks once a second, so the reload comes about five seconds after the box opens.
        t.scheduleRepeating(1000);
    }

    /**
     * Handle failure except for session time out. Subclass should overwrite this method.
     *
     * @param throwable
     */
    protected void doFailure(Throwable throwable) {
        // Default handling only shows the message in an alert.
        MessageBox.alert("Error", throwable.getMessage(), null);
    }

}
