package com.allarel.web.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Constants;

/**
 * Texts of the chat and command panels, and the names that the pushlet client gives to the
 * agent's messages in the page's #chatForm (read by ChatPanel and ScreenshotPanel).
 */
public interface ChatConstants extends Constants {

	public static final ChatConstants INSTANCE = GWT.create(ChatConstants.class);

	/**
	 * Each message from the agent is a field of #chatForm whose name starts with INCOMING, then
	 * "_" and the direction (AGENT_DIR, compared in upper case).
	 */
	public static final String INCOMING = "incoming";
	public static final String AGENT_DIR = "AGENT";

	public String me();

	public String connection_failed();

	public String session_ended();
}
