// STAND-IN: not part of the product. Plays the payment provider's order/subscription API for the
// hosted edition's billing (com.fentenia.server.billing.OrderNotificationServlet,
// ChangeSubscriptionServlet, com.fentenia.web.server.PrefServiceImpl): a plain HTTP server (JDK
// com.sun.net.httpserver) on 127.0.0.1 holding the orders below. Every order starts UNPAID (status
// "open", its subscription "inactive"); the stand-in never marks anything paid by itself. Only an
// explicit call of a test or a tester does:   POST /stand-in/order/<reference>/paid
//
// API (HTTP Basic user "api", password = the key the help desk's JVM gets as -DapiKey):
//   GET  /company/<company>/order/<reference>                order XML
//   GET  /company/<company>/subscription/<reference>         subscription XML
//   PUT  /company/<company>/subscription/<reference>         body <subscription><productPath/><quantity/>...;
//                                                            200 + subscription XML, 409 while inactive
//   POST /company/<company>/subscription/<reference>/renew   201, 409 while inactive (no charge is made)
//   GET  /account/<subscription>                             the customer's subscription page (text)
// Another company, an unknown reference or a wrong key answer 404 / 404 / 401.
//
//   java BillingStandIn.java [port] [api key] [company]      defaults: 8092 stand-in-key examplecorp
// The help desk reaches it when its JVM has -Dbilling.api=http://127.0.0.1:8092 -DapiKey=stand-in-key.
// Its provider webhook is then driven by hand, e.g.
//   curl -d OrderReferrer=<tenant url tail> -d OrderReference=EX-0001 http://127.0.0.1:8080/desktop/OrderNotificationServlet.hd

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BillingStandIn {
	static class Subscription {
		String reference, productName, status = "inactive", statusChanged;
		int quantity;
	}

	static class Order {
		String reference, referrer, status = "open", statusChanged;
		Subscription subscription;
	}

	static final Map<String, Order> ORDERS = new LinkedHashMap<String, Order>();
	static final Map<String, Subscription> SUBSCRIPTIONS = new LinkedHashMap<String, Subscription>();
	static String base;

	static void order(String reference, String referrer, String subscription, String product, int quantity) {
		Subscription s = new Subscription();
		s.reference = subscription;
		s.productName = product;
		s.quantity = quantity;
		s.statusChanged = now();
		Order o = new Order();
		o.reference = reference;
		o.referrer = referrer;
		o.subscription = s;
		o.statusChanged = s.statusChanged;
		ORDERS.put(reference, o);
		SUBSCRIPTIONS.put(subscription, s);
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static String orderXml(Order o) {
		Subscription s = o.subscription;
		return "<order><reference>" + o.reference + "</reference><status>" + o.status + "</status>"
				+ "<statusChanged>" + o.statusChanged + "</statusChanged><test>true</test><currency>USD</currency>"
				+ "<referrer>" + o.referrer + "</referrer><orderItems><orderItem>"
				+ "<productDisplay>" + s.productName + "</productDisplay><productName>" + s.productName + "</productName>"
				+ "<quantity>" + s.quantity + "</quantity><subscriptionReference>" + s.reference + "</subscriptionReference>"
				+ "</orderItem></orderItems></order>";
	}

	static String subscriptionXml(Subscription s) {
		return "<subscription><reference>" + s.reference + "</reference><status>" + s.status + "</status>"
				+ "<statusChanged>" + s.statusChanged + "</statusChanged><cancelable>true</cancelable>"
				+ "<customerUrl>" + base + "/account/" + s.reference + "</customerUrl>"
				+ "<productName>" + s.productName + "</productName><quantity>" + s.quantity + "</quantity>"
				+ "<end/></subscription>";
	}

	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** "/help-desk-enterprise-monthly" gives "Help Desk Enterprise Monthly". */
	static String productName(String path) {
		StringBuilder sb = new StringBuilder();
		for (String w : path.replace("/", "").split("-"))
			if (!w.isEmpty())
				sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
		String key = args.length > 1 ? args[1] : "stand-in-key";
		String company = args.length > 2 ? args[2] : "examplecorp";
		final String expected = "Basic " + Base64.getEncoder().encodeToString(("api:" + key).getBytes(StandardCharsets.UTF_8));
		order("EX-0001", "acme", "EX-SUB-0001", "Help Desk Professional Monthly", 2);
		order("EX-0002", "acme", "EX-SUB-0002", "Help Desk Enterprise Annual", 5);

		final Pattern api = Pattern.compile("/company/([^/]+)/(order|subscription)/([^/]+)(/renew)?");
		final Pattern paid = Pattern.compile("/stand-in/order/([^/]+)/paid");
		final Pattern account = Pattern.compile("/account/([^/]+)");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", (HttpExchange ex) -> {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String body;
			try (InputStream in = ex.getRequestBody()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;)
					buf.write(b, 0, n);
				body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			}
			int status = 404;
			String answer = "";
			synchronized (ORDERS) {
				Matcher m;
				if ((m = paid.matcher(path)).matches() && "POST".equals(method)) {
					Order o = ORDERS.get(m.group(1));
					if (o != null) {
						o.status = "completed";
						o.statusChanged = now();
						o.subscription.status = "active";
						o.subscription.statusChanged = o.statusChanged;
						status = 200;
						answer = orderXml(o);
					}
				} else if ((m = account.matcher(path)).matches() && SUBSCRIPTIONS.containsKey(m.group(1))) {
					Subscription s = SUBSCRIPTIONS.get(m.group(1));
					status = 200;
					answer = "Subscription " + s.reference + ": " + s.productName + ", " + s.quantity + " agents, " + s.status;
				} else if ((m = api.matcher(path)).matches()) {
					if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
						ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"API\"");
						status = 401;
					} else if (company.equals(m.group(1))) {
						boolean isOrder = "order".equals(m.group(2));
						boolean renew = m.group(4) != null;
						Order o = isOrder ? ORDERS.get(m.group(3)) : null;
						Subscription s = isOrder ? null : SUBSCRIPTIONS.get(m.group(3));
						if (o != null && !renew && "GET".equals(method)) {
							status = 200;
							answer = orderXml(o);
						} else if (s != null && !renew && "GET".equals(method)) {
							status = 200;
							answer = subscriptionXml(s);
						} else if (s != null && !"active".equals(s.status) && ("PUT".equals(method) || renew)) {
							status = 409;
							answer = "<error>subscription " + s.reference + " is not active (its order is not paid)</error>";
						} else if (s != null && !renew && "PUT".equals(method)) {
							String productPath = element(body, "productPath");
							String quantity = element(body, "quantity");
							if (productPath != null && !productPath.isEmpty())
								s.productName = productName(productPath);
							if (quantity != null)
								s.quantity = Integer.parseInt(quantity);
							s.statusChanged = now();
							status = 200;
							answer = subscriptionXml(s);
						} else if (s != null && renew && "POST".equals(method)) {
							status = 201;
						}
					}
				}
			}
			System.out.println(method + " " + path + " -> " + status);
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", answer.startsWith("<") ? "application/xml; charset=utf-8" : "text/plain; charset=utf-8");
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Payment provider stand-in on " + base + " (company " + company + ", orders " + ORDERS.keySet() + " unpaid)");
	}
}
