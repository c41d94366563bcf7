<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Password</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>Change password</h2>
<s:if test="changePasswordResult['succeed'] == 'true'"><p id="result">The password has been changed.</p></s:if>
<s:else><p id="result">The password was not changed: <s:property value="changePasswordResult['error']"/></p></s:else>
<p><a href="ajax.do?act=profile&amp;tab=password">Change password</a> | <a href="profile.do">Profile</a></p>
</body>
</html>
