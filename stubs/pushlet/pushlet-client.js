/*
 * STAND-IN: not part of the product. Replaces the pushlet client library that the desktop client's
 * ScreenshotPanel (and the chat/command panels) load as pushlet-client.js; it provides only the PL
 * calls those panels make and talks to the stand-in servlet at pushlet.srv (PushletStubServlet).
 *
 * Each message the agent sends to the user is written into the page's form #chatForm as one hidden
 * field named  PL.incoming + "_" + PL.agentDir + (PL.incoming.length + 1) + "_" + n  (the shape the
 * panel's onRefresh parses; PL.incoming / PL.agentDir must equal ChatConstants.INCOMING /
 * ChatConstants.AGENT_DIR lower-cased), and the panel's refresh callback is called once per field.
 * The page must define: the form #chatForm, the globals sessionID (set here on join) and chatui
 * (its chatInit(from, to) is called by the panel's listen callback and keeps from/to).
 * Loading the file again (the panel fetches it with $.getScript) keeps the running PL.
 */
var PL = window.PL || {
	incoming: "incoming",
	agentDir: "agent",
	url: null,
	id: null,
	debug: false,
	verbose: false,
	onError: null,
	onAbort: null,
	onEvent: null,
	onRefresh: null,
	count: 0,

	_init: function () {
		PL.url = null;
		PL.id = null;
	},

	setDebug: function (on) {
		PL.debug = on;
	},

	setVerbose: function (on) {
		PL.verbose = on;
	},

	setErrorHandler: function (handler) {
		PL.onError = handler;
	},

	setAbortHandler: function (handler) {
		PL.onAbort = handler;
	},

	setEventHandler: function (handler) {
		PL.onEvent = handler;
	},

	_log: function (text) {
		if (PL.debug && window.console) {
			console.log("PL: " + text);
		}
	},

	_request: function (method, query, async, done) {
		var x = new XMLHttpRequest();
		x.open(method, PL.url + (method == "GET" ? "?" + query : ""), async);
		if (method == "POST") {
			x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		if (async) {
			x.onreadystatechange = function () {
				if (x.readyState == 4) {
					done(x);
				}
			};
		}
		x.send(method == "POST" ? query : null);
		if (!async && done) {
			done(x);
		}
		return x;
	},

	/*
	 * Joins synchronously (the panel posts with the global sessionID right after), calls onListen,
	 * binds the session to chatui's from/to, then polls for the agent's messages.
	 */
	join: function (onListen, onRefresh, host, url) {
		PL.url = url;
		PL.onRefresh = onRefresh;
		var x = PL._request("GET", "p_event=join", false, null);
		if (x.status != 200) {
			if (PL.onError) PL.onError();
			return;
		}
		PL.id = x.responseText;
		window.sessionID = PL.id;
		PL._log("joined " + PL.id + " at " + url + " (" + host + ")");
		var form = document.getElementById("chatForm");
		if (form && !form.elements.remove) {
			// the panel removes a read field with form.elements.remove(name)
			form.elements.remove = function (name) {
				var field = form.elements[name];
				if (field) field.parentNode.removeChild(field);
			};
		}
		if (onListen) onListen();
		var ui = window.chatui || {};
		PL._request("POST", "p_event=listen&p_id=" + encodeURIComponent(PL.id)
			+ "&from=" + encodeURIComponent(ui.from || "") + "&to=" + encodeURIComponent(ui.to || ""), false, null);
		PL._fetch(PL.id);
	},

	_fetch: function (id) {
		PL._request("GET", "p_event=fetch&p_id=" + encodeURIComponent(id), true, function (x) {
			if (PL.id != id) {
				return;
			}
			if (x.status == 404) {
				PL.id = null;
				if (PL.onAbort) PL.onAbort();
				return;
			}
			if (x.status != 200) {
				PL.id = null;
				if (PL.onError) PL.onError();
				return;
			}
			var lines = x.responseText.split("\n");
			for (var i = 0; i < lines.length; i++) {
				if (lines[i].length > 0) {
					PL._deliver(decodeURIComponent(lines[i].replace(/\+/g, " ")));
				}
			}
			PL._fetch(id);
		});
	},

	_deliver: function (say) {
		if (PL.verbose) PL._log("agent says " + say);
		if (PL.onEvent) PL.onEvent({ say: say });
		var form = document.getElementById("chatForm");
		if (form) {
			var field = document.createElement("input");
			field.type = "hidden";
			field.name = PL.incoming + "_" + PL.agentDir + (PL.incoming.length + 1) + "_" + (PL.count++);
			field.value = say;
			form.appendChild(field);
		}
		if (PL.onRefresh) PL.onRefresh();
	},

	sendHeartbeat: function () {
		if (PL.id) {
			PL._request("GET", "p_event=hb&p_id=" + encodeURIComponent(PL.id), true, function () {
			});
		}
	},

	leave: function () {
		if (PL.id) {
			var id = PL.id;
			PL.id = null;
			PL._request("GET", "p_event=leave&p_id=" + encodeURIComponent(id), true, function () {
			});
		}
	}
};
