<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Profile</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>Profile</h2>
<p>
    <a href="ajax.do?act=profile&amp;tab=profile">Edit profile</a> |
    <a href="ajax.do?act=profile&amp;tab=appearance">Language and time zone</a> |
    <a href="profile.do?act=email&amp;do=emails">E-mail addresses</a> |
    <a href="ajax.do?act=profile&amp;tab=picture">Picture</a> |
    <a href="ajax.do?act=profile&amp;tab=password">Password</a>
</p>
<s:if test="user != null">
<table>
    <tr><td>User name</td><td><s:property value="user.name"/></td></tr>
    <tr><td>Display name</td><td><s:property value="user.displayName"/></td></tr>
    <tr><td>E-mail</td><td><s:property value="user.primaryEmailAccount"/></td></tr>
    <tr><td>Phone</td><td><s:property value="user.phone"/></td></tr>
    <tr><td>Address</td><td><s:property value="user.address"/></td></tr>
    <tr><td>Post code</td><td><s:property value="user.postCode"/></td></tr>
    <tr><td>Language</td><td><s:property value="user.language"/></td></tr>
    <tr><td>Time zone</td><td><s:property value="user.timezoneID"/></td></tr>
    <s:if test="user.photo != null">
        <tr><td>Picture</td><td><img src="${pageContext.request.contextPath}/data/<s:property value="user.photo"/>" alt=""/></td></tr>
    </s:if>
</table>
</s:if>
</body>
</html>
