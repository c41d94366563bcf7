package com.allarel.web.client;

import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.widget.Html;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Runs commands on an agent's computer: each typed command goes to the agent with action "cmd"
 * over the same pushlet session as the chat, and the agent's output is shown below it.
 */
public class CmdPanel extends ChatPanel {

	public CmdPanel(AgentInfo agent) {
		super(agent);
	}

	@Override
	protected String getAction() {
		return "cmd";
	}

	@Override
	protected void appendLine(String who, String text, boolean mine) {
		String html = mine ? "<div><b>&gt; " + SafeHtmlUtils.htmlEscape(text) + "</b></div>"
				: "<pre style=\"margin:0;font-family:monospace\">" + SafeHtmlUtils.htmlEscape(text) + "</pre>";
		_history.add(new Html(html));
		showLast();
	}
}
