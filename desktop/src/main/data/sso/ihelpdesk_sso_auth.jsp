<%-- Help desk single sign-on. Put this page behind your site's own login and give its address as the help
     desk's Remote Login URL. It sends the user your web server signed in (request.getRemoteUser()) on to the
     help desk, signed with the shared secret; fill in the user's e-mail address if your site knows it. --%>
<%@ page import="java.net.URLEncoder, java.security.MessageDigest, java.util.Base64" %><%
String sharedSecret = "{$SHARED_SECRET}";
String ssoUrl = "{$SSO_URL}";
String username = request.getRemoteUser();
String email = "";
if (username == null) {
	response.sendError(401);
	return;
}
String parameters = Base64.getEncoder().encodeToString(("username=" + username + "&email=" + email).getBytes("UTF-8"));
StringBuilder hash = new StringBuilder();
for (byte b : MessageDigest.getInstance("SHA-1").digest((sharedSecret + "@@" + username + "@@" + email).getBytes("UTF-8")))
	hash.append(String.format("%02x", b));
response.sendRedirect(ssoUrl + "&parameters=" + URLEncoder.encode(parameters, "UTF-8") + "&hash=" + hash);
%>
