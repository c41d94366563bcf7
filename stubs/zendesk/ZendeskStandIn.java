// STAND-IN: not part of the product. Plays a Zendesk account for the help desk's "Import from
// Zendesk" (com.fentenia.server.product.zendesk.Client): a plain HTTP server (JDK com.sun.net.httpserver)
// on 127.0.0.1 answering the XML endpoints the client calls, from the small account held below:
//   GET /organizations.xml /groups.xml /users.xml /views.xml /rules/<view id>.xml /tags.xml /macros.xml
// Every request needs HTTP Basic credentials (default admin@example.com / secret); without them the
// answer is 401 with a Basic challenge, as the client expects. Unknown paths and views answer 404.
//
//   java ZendeskStandIn.java [port] [user] [password]        defaults: 8091 admin@example.com secret
// The help desk reaches it when its JVM has -Dzendesk.url=http://127.0.0.1:8091 (the site name typed
// in the import form is then not used).

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ZendeskStandIn {
	static final Map<String, String> DATA = new HashMap<String, String>();

	static {
		DATA.put("/groups.xml", "<groups type=\"array\" count=\"2\">"
				+ "<group><id type=\"integer\">11</id><name>Support</name><is-active type=\"boolean\">true</is-active>"
				+ "<users type=\"array\"><user><id type=\"integer\">101</id><name>Ann Agent</name></user></users></group>"
				+ "<group><id type=\"integer\">12</id><name>Billing</name><is-active type=\"boolean\">true</is-active>"
				+ "<users type=\"array\"/></group>"
				+ "</groups>");
		DATA.put("/organizations.xml", "<organizations type=\"array\" count=\"2\">"
				+ "<organization><id type=\"integer\">21</id><name>Acme Ltd</name><group-id type=\"integer\">11</group-id>"
				+ "<is-shared type=\"boolean\">true</is-shared><details>Key customer</details>"
				+ "<created-at type=\"datetime\">2010-03-05T10:20:30+01:00</created-at></organization>"
				+ "<organization><id type=\"integer\">22</id><name>Globex</name><group-id type=\"integer\" nil=\"true\"></group-id>"
				+ "<is-shared type=\"boolean\">false</is-shared><details></details>"
				+ "<created-at type=\"datetime\">2010-04-01T08:00:00+01:00</created-at></organization>"
				+ "</organizations>");
		DATA.put("/users.xml", "<users type=\"array\" count=\"3\">"
				+ user(101, "Ann Agent", "ann.agent@example.com", 2, "", "<group><id type=\"integer\">11</id><name>Support</name></group>")
				+ user(102, "Bob Buyer", "bob@acme.example", 0, "21", "")
				+ user(103, "Carla Client", "carla@globex.example", 0, "22", "")
				+ "</users>");
		DATA.put("/views.xml", "<views type=\"array\" count=\"2\">"
				+ "<view><id type=\"integer\">31</id><title>My unsolved tickets</title><is-active type=\"boolean\">true</is-active></view>"
				+ "<view><id type=\"integer\">32</id><title>Recently solved tickets</title><is-active type=\"boolean\">true</is-active></view>"
				+ "</views>");
		// view 31: a problem, an incident linked to it, a question; view 32 repeats the incident and adds a solved task
		DATA.put("/rules/31.xml", "<tickets type=\"array\" count=\"3\">"
				+ ticket(1, "Mail server down", "Nobody can send mail.", 102, "101", 3, 4, 2, "")
				+ ticket(2, "Cannot send invoice", "Sending fails since this morning.", 103, "", 2, 3, 1, "1")
				+ ticket(3, "How do I reset my password?", "Where is the link?", 102, "101", 1, 1, 1, "")
				+ "</tickets>");
		DATA.put("/rules/32.xml", "<tickets type=\"array\" count=\"2\">"
				+ ticket(2, "Cannot send invoice", "Sending fails since this morning.", 103, "", 2, 3, 1, "1")
				+ ticket(4, "Renew certificate", "Done.", 103, "101", 4, 2, 3, "")
				+ "</tickets>");
		DATA.put("/tags.xml", "<tags type=\"array\" count=\"2\"><tag><name>mail</name><count type=\"integer\">2</count></tag>"
				+ "<tag><name>billing</name><count type=\"integer\">1</count></tag></tags>");
		DATA.put("/macros.xml", "<macros type=\"array\" count=\"1\"><macro><id type=\"integer\">41</id><title>Close and thank</title>"
				+ "<availability-type>everyone</availability-type></macro></macros>");
	}

	static String user(long id, String name, String email, int roles, String orgId, String groups) {
		return "<user><id type=\"integer\">" + id + "</id><name>" + name + "</name><email>" + email + "</email>"
				+ "<roles type=\"integer\">" + roles + "</roles><is-verified type=\"boolean\">true</is-verified>"
				+ "<photo-url nil=\"true\"></photo-url>"
				+ "<organization-id type=\"integer\"" + (orgId.isEmpty() ? " nil=\"true\">" : ">" + orgId) + "</organization-id>"
				+ "<groups type=\"array\">" + groups + "</groups>"
				+ "<created-at type=\"datetime\">2010-03-05T10:20:30+01:00</created-at></user>";
	}

	static String ticket(long niceId, String subject, String description, long requester, String assignee, int type,
			int priority, int status, String problem) {
		return "<ticket><nice-id type=\"integer\">" + niceId + "</nice-id><subject>" + subject + "</subject>"
				+ "<description>" + description + "</description>"
				+ "<requester-id type=\"integer\">" + requester + "</requester-id>"
				+ "<assignee-id type=\"integer\"" + (assignee.isEmpty() ? " nil=\"true\">" : ">" + assignee) + "</assignee-id>"
				+ "<ticket-type-id type=\"integer\">" + type + "</ticket-type-id>"
				+ "<priority-id type=\"integer\">" + priority + "</priority-id>"
				+ "<status-id type=\"integer\">" + status + "</status-id>"
				+ "<group-id type=\"integer\">11</group-id><organization-id type=\"integer\" nil=\"true\"></organization-id>"
				+ "<problem-id type=\"integer\"" + (problem.isEmpty() ? " nil=\"true\">" : ">" + problem) + "</problem-id>"
				+ "<created-at type=\"datetime\">2010-05-0" + niceId + "T09:30:00+02:00</created-at>"
				+ "<due-date type=\"datetime\" nil=\"true\"></due-date>"
				+ "<updated-at type=\"datetime\">2010-05-10T12:00:00+02:00</updated-at></ticket>";
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		String user = args.length > 1 ? args[1] : "admin@example.com";
		String password = args.length > 2 ? args[2] : "secret";
		final String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			String body = null;
			int status;
			if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Web Password\"");
				status = 401;
			} else if (!"GET".equals(ex.getRequestMethod()) || (body = DATA.get(path)) == null) {
				status = 404;
			} else {
				status = 200;
			}
			System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
			byte[] bytes = (body == null ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Zendesk stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " (user " + user + ")");
	}
}
