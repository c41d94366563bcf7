<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>E-mail addresses</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>E-mail addresses</h2>
<%-- answer of do=add|delete|primary|validation; do=emails lists the addresses --%>
<s:if test="emailResult != null && emailResult['succeed'] != null">
    <s:if test="emailResult['succeed'] == 'true'"><p id="result">Done.</p></s:if>
    <s:else><p id="result">Failed: <s:property value="emailResult['error']"/></p></s:else>
</s:if>
<s:if test="userEmails != null">
<table border="1" cellpadding="4">
    <tr><th>E-mail</th><th>Primary</th><th>Verified</th><th></th></tr>
    <s:iterator value="userEmails">
    <tr>
        <td><s:property value="email"/></td>
        <td><s:if test="primary">yes</s:if></td>
        <td><s:if test="verified">yes</s:if><s:else><a href="profile.do?act=email&amp;do=validation&amp;email=<s:property value="email"/>">send validation mail</a></s:else></td>
        <td><s:if test="!primary">
            <a href="profile.do?act=email&amp;do=primary&amp;id=<s:property value="ID"/>&amp;email=<s:property value="email"/>">make primary</a> |
            <a href="profile.do?act=email&amp;do=delete&amp;id=<s:property value="ID"/>&amp;email=<s:property value="email"/>">delete</a>
        </s:if></td>
    </tr>
    </s:iterator>
</table>
</s:if>
<form method="post" action="profile.do">
    <input type="hidden" name="act" value="email"/>
    <input type="hidden" name="do" value="add"/>
    <input type="text" name="email"/> <input type="submit" value="Add e-mail"/>
</form>
<p><a href="profile.do?act=email&amp;do=emails">List</a> | <a href="profile.do">Profile</a></p>
</body>
</html>
