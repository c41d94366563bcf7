<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=UTF-8">
    <title>Password</title>
    <script type="text/javascript" src="${pageContext.request.contextPath}/md5.js"></script>
    <script type="text/javascript">
        // passwords are stored and compared as MD5 (ProfileAction.executePassword); an empty field stays empty
        function hashPasswords(form) {
            var ids = ["oldPassword", "newPassword", "newPassword2"];
            for (var i = 0; i < 3; i++) {
                var v = document.getElementById(ids[i]).value;
                form.elements["passwords"][i].value = v.length > 0 ? md5(v) : "";
            }
            return true;
        }
    </script>
</head>
<body>
<%@ include file="header.jspf" %>
<h2>Change password</h2>
<form method="post" action="profile.do" onsubmit="return hashPasswords(this);">
    <input type="hidden" name="act" value="password"/>
    <input type="hidden" name="passwords" value=""/>
    <input type="hidden" name="passwords" value=""/>
    <input type="hidden" name="passwords" value=""/>
    <table>
        <tr><td><label for="oldPassword">Current password</label></td><td><input type="password" id="oldPassword"/></td></tr>
        <tr><td><label for="newPassword">New password</label></td><td><input type="password" id="newPassword"/></td></tr>
        <tr><td><label for="newPassword2">New password again</label></td><td><input type="password" id="newPassword2"/></td></tr>
        <tr><td></td><td><input type="submit" value="Change"/> <a href="profile.do">Cancel</a></td></tr>
    </table>
</form>
</body>
</html>
