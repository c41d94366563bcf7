package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

/**
 * Shows an agent's screenshot image, refreshed over a pushlet channel joined in the constructor.
 */
public class ScreenshotPanel extends LayoutContainer {
	private AgentInfo _agent;
	private Image _image;

	public ScreenshotPanel(AgentInfo agent) {
		_agent = agent;
		// The pushlet script is fetched only when the page has a global $; init then uses the PL
		// object on the window.
		loadDojo();
		init(ClientState.getInstance().getUser().getName(), String.valueOf(_agent
				.getAgentID()), GWT.getHostPageBaseURL());
		setLayout(new BorderLayout());
		createResultPanel();
		refresh();

	}

	private Widget createResultPanel() {

		BorderLayoutData northData = new BorderLayoutData(
				Style.LayoutRegion.CENTER);
		northData.setMargins(new Margins(5, 5, 0, 5));
		northData.setSplit(true);
		if (_image != null) {
			_image.removeFromParent();
		}
		_image = new Image();
		add(_image, northData);
		layout();

		return _image;

	}

	// dimension is given as "width,height" in pixels
	public void setImage(String dimension) {
		_image
				.setUrl("/desktop/RemoteImageServlet.hd?screenshot=true&agentID="
						+ _agent.getAgentID()
						+ "&session="
						+ System.currentTimeMillis());
		if (dimension != null && dimension.contains(",")) {
			int pos = dimension.indexOf(",");
			_image.setWidth(dimension.substring(0, pos) + "px");
			_image.setHeight(dimension.substring(pos + 1) + "px");
		}

	}

	public void refresh() {
		// The agent ID is sent as the target and "screenshot" as the command; chat adds the
		// w/h/x/y parameters for every command except "refresh".
		chat(ClientState.getInstance().getUser().getName(), String.valueOf(_agent
				.getAgentID()), "screenshot");
	}

	public String getFrom() {
		return ClientState.getInstance().getUser().getName();
	}

	public String getTo() {
		return String.valueOf(_agent.getAgentID());
	}

	public void sendCommand(String cmd) {
		cmd(ClientState.getInstance().getUser().getName(), String.valueOf(_agent
				.getAgentID()), cmd, String.valueOf(System
				.currentTimeMillis()));
	}

	native void loadDojo() /*-{
		if (typeof $wnd.$ != 'undefined') {
			$wnd.$.getScript("pushlet-client.js", function() {
			});
		}
	}-*/;

	/**
	 * onRefresh scans the form for incoming agent messages, calls setImage with the text after
	 * "sendfile:", and keeps requesting "refresh" while the chat window is visible.
	 */
	native void init(String from, String to, String serverURL) /*-{
		var self = this;

		function onListen() {
			$wnd.$wnd.$wnd.$wnd.chatui.agentClient(from);
			$wnd.$wnd.$wnd.$wnd.chatui.chatInit(from, to, "");
		}

		function onRefresh() {

			var form = $doc.getElementById("chatForm");
			var incoming = @com.allarel.web.client.ChatConstants::INCOMING;
			var agentDir = @com.allarel.web.client.ChatConstants::AGENT_DIR;
			var result = [];
			var dir;
			var lastName;
			var item;
			for (i = 0; i < form.elements.length; i++) {
				item = form.elements[i];
				if (item.name.indexOf(incoming) != -1) {
					lastName = item.name;
					dir = item.name.substring(item.name.indexOf(incoming)
							+ incoming.length + 1, item.name
							.indexOf(incoming.length + 1)).toUpperCase();
					if (dir == agentDir) {
						if (item.value.indexOf("sendfile") != -1) {
							self.@com.allarel.web.client.ScreenshotPanel::setImage(Ljava/lang/String;)(item.value.substring(
									"sendfile:".length, item.value.length));
						}
					}
					result.push(dir
							+ ":"
							+ item.value
									.substring(
											(item.value.indexOf("sendfile:") == 0 ? "sendfile:"
													.length : 0),
											item.value.length));
				}
			}
			if (typeof lastName != 'undefined') {
				form.elements.remove(lastName);
			}
			if (result.length != 0
					&& (result.length > 1 || (item.value.indexOf('[') != 0 && item.value
							.indexOf(']') != (item.value.length - 1)))) {

				$wnd.$wnd.$wnd.$wnd.chatui.appendChat(result);

			}
			if (!($wnd.$wnd.$wnd.$wnd.win.isHidden())) {
				$wnd.$wnd.$wnd.$wnd.chat(from, to, "refresh");
			}
		

		}

		function onEvents() {

		}

		function onAbort() {
			alert("onAbort called");
		}

		function onError() {
			alert("onError called");
		}

		$wnd.$wnd.$wnd.$wnd.PL._init();
		$wnd.$wnd.$wnd.$wnd.PL.setDebug(true);
		$wnd.$wnd.$wnd.$wnd.PL.setVerbose(true);
		$wnd.$wnd.$wnd.$wnd.PL.setErrorHandler(onError);
		$wnd.$wnd.$wnd.$wnd.PL.setAbortHandler(onAbort);

		$wnd.$wnd.$wnd.$wnd.PL.setEventHandler(onEvents);
		$wnd.$wnd.$wnd.$wnd.PL.join(onListen, onRefresh, "localhost", serverURL
						+ "pushlet.srv");
	}-*/;

	/**
	 * The "refresh" command is sent without geometry parameters; every other command carries w, h,
	 * x and y set to 0. A successful post sends a pushlet heartbeat.
	 */
	native void chat(String from, String to, String cmd)/*-{

		var params = "sessionID="
				+ $wnd.$wnd.$wnd.$wnd
						.$wnd.$wnd.$wnd.$wnd.$wnd.sessionID
				+ "&cmd=" + encodeURIComponent(cmd);

		if (cmd != "refresh"){
			params+= "&params=w:0,h:0,x:0,y:0";
		}

		$wnd.$wnd.$wnd.$wnd.$
				.doScreenPost(
						$wnd.$wnd.$wnd.$wnd.$wnd.$wnd.$wnd.$wnd.pushletURL,
						params, function(msg) {
							$wnd.$wnd.$wnd.$wnd.$wnd.PL
							.sendHeartbeat();
						}, function(err) {

						});
	}-*/;

	native void cmd(String from, String to, String cmd, String params)/*-{
		$wnd.$wnd.$wnd.$wnd.chat(from, to, cmd);
	
		return true;
	}-*/;
	
	/**
	 * Leaves the pushlet session and clears the pending window timeout; the from and to arguments
	 * are not used.
	 */
	public native void leave(String from, String to)/*-{
		$wnd.$wnd.$wnd.$wnd.PL.leave();
		$wnd.clearTimeout($wnd.$wnd.$wnd.$wnd.timeout);
	}-*/;

}
