<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=UTF-8">
    <title>Log in</title>
    <script type="text/javascript" src="${pageContext.request.contextPath}/md5.js"></script>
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
<%-- error is set by LoginServlet when the sign-in failed --%>
<% if ("password_error".equals(request.getParameter("error"))) { %><p style="color:red">Wrong password.</p><% } else if ("user_not_exists".equals(request.getParameter("error"))) { %><p style="color:red">Unknown user name.</p><% } %>
<%-- params is "c=<url tail>" or "cid=<id>" (LoginAction); LoginServlet reads the customer from it --%>
<form method="post" action="${pageContext.request.contextPath}/LoginServlet.hd<s:if test="params != null && params.length() > 0">?<s:property value="params"/></s:if>"
      onsubmit="return hashPassword(this);">
    <input type="hidden" name="user_password" value=""/>
    <table>
        <tr><td><label for="user_name">User name</label></td>
            <td><input type="text" id="user_name" name="user_name" autofocus="autofocus"/></td></tr>
        <tr><td><label for="password">Password</label></td>
            <td><input type="password" id="password"/></td></tr>
        <tr><td></td><td><input type="submit" value="Log in"/></td></tr>
    </table>
</form>
<p><a href="register.do<s:if test="params != null && params.length() > 0">?<s:property value="params"/></s:if>">Register</a></p>
</body>
</html>
