<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Register</title></head>
<body>
<h2>Register</h2>
<%-- registration itself runs in the help desk page (act=register, LoginService.registerUser) --%>
<p><a href="${pageContext.request.contextPath}/helpdesk.html?act=register<s:if test="#parameters.c != null">&amp;c=<s:property value="#parameters.c[0]"/></s:if><s:elseif test="#parameters.cid != null">&amp;cid=<s:property value="#parameters.cid[0]"/></s:elseif>">Create an account</a></p>
<p><a href="login.do">Log in</a></p>
</body>
</html>
