package com.allarel.web.client;

import com.allarel.web.common.AgentInfo;
import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Chat with the user of an agent's computer over the pushlet channel (pushlet.srv), as
 * ScreenshotPanel does: the panel joins a session in the constructor, posts each line with action
 * "chat", and shows what the agent sends back. leave() ends the session.
 */
public class ChatPanel extends LayoutContainer {
	protected AgentInfo _agent;
	protected LayoutContainer _history;
	private TextField<String> _input;
	private String _url = GWT.getHostPageBaseURL() + "pushlet.srv";

	public ChatPanel(AgentInfo agent) {
		_agent = agent;
		setLayout(new BorderLayout());

		_history = new LayoutContainer();
		_history.setScrollMode(Style.Scroll.AUTO);
		_history.setStyleAttribute("backgroundColor", "white");
		_history.setStyleAttribute("padding", "5px");
		_history.setBorders(true);
		BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		centerData.setMargins(new Margins(5, 5, 0, 5));
		add(_history, centerData);

		_input = new TextField<String>();
		_input.addKeyListener(new KeyListener() {
			@Override
			public void componentKeyPress(ComponentEvent event) {
				// Enter sends, as the window's Send button does.
				if (event.getKeyCode() == KeyCodes.KEY_ENTER) {
					sendMessage();
					event.stopEvent();
				}
			}
		});
		BorderLayoutData southData = new BorderLayoutData(Style.LayoutRegion.SOUTH, 30);
		southData.setMargins(new Margins(5));
		add(_input, southData);

		join(getFrom(), getTo(), _url);
	}

	public String getFrom() {
		return ClientState.getInstance().getUser().getName();
	}

	public String getTo() {
		return String.valueOf(_agent.getAgentID());
	}

	/**
	 * Sends the typed text to the agent and shows it in the history; blank text is not sent.
	 */
	public void sendMessage() {
		String text = _input.getValue();
		if (text == null || text.trim().length() == 0) {
			return;
		}
		post(_url, getAction(), text.trim());
		appendLine(ChatConstants.INSTANCE.me(), text.trim(), true);
		_input.setValue(null);
		_input.focus();
	}

	/**
	 * The pushlet action that carries the typed text to the agent.
	 */
	protected String getAction() {
		return "chat";
	}

	protected void appendLine(String who, String text, boolean mine) {
		_history.add(new Html("<div><b>" + SafeHtmlUtils.htmlEscape(who) + ":</b> "
				+ SafeHtmlUtils.htmlEscape(text) + "</div>"));
		showLast();
	}

	protected void showLast() {
		_history.layout();
		_history.getElement().setScrollTop(_history.getElement().getScrollHeight());
	}

	private void onIncoming(String text) {
		appendLine(String.valueOf(_agent.getDeviceName()), text, false);
	}

	private void onNotice(boolean error) {
		_history.add(new Html("<div style=\"color:gray\"><i>"
				+ (error ? ChatConstants.INSTANCE.connection_failed() : ChatConstants.INSTANCE.session_ended())
				+ "</i></div>"));
		showLast();
	}

	/**
	 * Joins the pushlet session bound to this user and agent. Each message arrives as a field of the
	 * page's #chatForm named INCOMING + "_" + its direction; every such field is removed from the
	 * form, and only those of the agent's direction (AGENT_DIR) are shown as the agent's lines.
	 */
	private native void join(String from, String to, String url) /*-{
		var self = this;
		var incoming = @com.allarel.web.client.ChatConstants::INCOMING;
		var agentDir = @com.allarel.web.client.ChatConstants::AGENT_DIR;

		function onListen() {
			$wnd.chatui.chatInit(from, to, "");
		}

		function onRefresh() {
			var form = $doc.getElementById("chatForm");
			if (form == null) {
				return;
			}
			var fields = [];
			for (var i = 0; i < form.elements.length; i++) {
				if (form.elements[i].name.indexOf(incoming) == 0) {
					fields.push(form.elements[i]);
				}
			}
			for (var j = 0; j < fields.length; j++) {
				fields[j].parentNode.removeChild(fields[j]);
				if (fields[j].name.substring(incoming.length + 1).toUpperCase().indexOf(agentDir) == 0) {
					self.@com.allarel.web.client.ChatPanel::onIncoming(Ljava/lang/String;)(fields[j].value);
				}
			}
		}

		$wnd.PL._init();
		$wnd.PL.setErrorHandler(function() {
			self.@com.allarel.web.client.ChatPanel::onNotice(Z)(true);
		});
		$wnd.PL.setAbortHandler(function() {
			self.@com.allarel.web.client.ChatPanel::onNotice(Z)(false);
		});
		$wnd.PL.setEventHandler(function() {
		});
		$wnd.PL.join(onListen, onRefresh, "localhost", url);
	}-*/;

	private native void post(String url, String action, String text) /*-{
		var self = this;
		var params = "sessionID=" + encodeURIComponent($wnd.sessionID) + "&action="
				+ encodeURIComponent(action) + "&cmd=" + encodeURIComponent(text);
		$wnd.$.doScreenPost(url, params, function(msg) {
			$wnd.PL.sendHeartbeat();
		}, function(err) {
			self.@com.allarel.web.client.ChatPanel::onNotice(Z)(true);
		});
	}-*/;

	/**
	 * Leaves the pushlet session; the agent is told that the session ended.
	 */
	public native void leave(String from, String to) /*-{
		$wnd.PL.leave();
	}-*/;
}
