<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Edit profile</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>Edit profile</h2>
<form method="post" action="profile.do">
    <input type="hidden" name="act" value="edit"/>
    <input type="hidden" name="do" value="submit"/>
    <table>
        <tr><td>User name</td><td><s:property value="user.name"/></td></tr>
        <tr><td><label for="displayName">Display name</label></td>
            <td><input type="text" id="displayName" name="user.displayName" value="<s:property value="user.displayName"/>"/></td></tr>
        <tr><td><label for="phone">Phone</label></td>
            <td><input type="text" id="phone" name="user.phone" value="<s:property value="user.phone"/>"/></td></tr>
        <tr><td><label for="address">Address</label></td>
            <td><input type="text" id="address" name="user.address" size="50" value="<s:property value="user.address"/>"/></td></tr>
        <tr><td><label for="postCode">Post code</label></td>
            <td><input type="text" id="postCode" name="user.postCode" value="<s:property value="user.postCode"/>"/></td></tr>
        <tr><td></td><td><input type="submit" value="Save"/> <a href="profile.do">Cancel</a></td></tr>
    </table>
</form>
</body>
</html>
