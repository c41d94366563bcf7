<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%!
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
%>
<%
    // Opened by the portal's login link: helpdesk_login.jsp[?c=<url tail>][&locale=..]
    String c = request.getParameter("c");
    String cid = request.getParameter("cid");
    // set by LoginServlet when the sign-in failed
    String error = request.getParameter("error");
%>
<!DOCTYPE html>
<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=UTF-8">
    <title>Help Desk - Log in</title>
    <script type="text/javascript" src="md5.js"></script>
    <script type="text/javascript">
        // LoginServlet compares user_password with the stored MD5 of the password
        function hashPassword(form) {
            form.user_password.value = md5(document.getElementById("password").value);
            return true;
        }
    </script>
</head>
<body>
<h2>Log in</h2>
<% if ("password_error".equals(error)) { %><p style="color:red">Wrong password.</p><% } else if ("user_not_exists".equals(error)) { %><p style="color:red">Unknown user name.</p><% } %>
<form method="post" action="LoginServlet.hd" target="_top" onsubmit="return hashPassword(this);">
    <% if (c != null && c.length() > 0) { %><input type="hidden" name="c" value="<%= esc(c) %>"/><% } %>
    <% if (cid != null && cid.length() > 0) { %><input type="hidden" name="cid" value="<%= esc(cid) %>"/><% } %>
    <input type="hidden" name="user_password" value=""/>
    <table>
        <tr><td><label for="user_name">User name</label></td>
            <td><input type="text" id="user_name" name="user_name" autofocus="autofocus"/></td></tr>
        <tr><td><label for="password">Password</label></td>
            <td><input type="password" id="password"/></td></tr>
        <tr><td></td><td><input type="submit" value="Log in"/></td></tr>
    </table>
</form>
</body>
</html>
