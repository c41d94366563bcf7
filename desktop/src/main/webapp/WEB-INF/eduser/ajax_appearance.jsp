<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Language and time zone</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>Language and time zone</h2>
<s:set var="lang" value="user.language"/>
<s:set var="tz" value="user.timezoneID"/>
<form method="post" action="profile.do">
    <input type="hidden" name="act" value="edit"/>
    <input type="hidden" name="do" value="submit"/>
    <table>
        <tr><td><label for="language">Language</label></td>
            <td><select id="language" name="user.language">
                <%-- the locales the help desk is built with --%>
                <% String[][] langs = {{"en", "English"}, {"zh", "Chinese"}, {"fr", "French"}, {"de", "German"}, {"es", "Spanish"}, {"ja", "Japanese"}};
                   for (String[] l : langs) { pageContext.setAttribute("l", l[0]); pageContext.setAttribute("ln", l[1]); %>
                <option value="${l}" <s:if test="#lang == #attr.l">selected="selected"</s:if>>${ln}</option>
                <% } %>
            </select></td></tr>
        <tr><td><label for="timezone">Time zone</label></td>
            <td><select id="timezone" name="timezone">
                <% for (String id : java.util.TimeZone.getAvailableIDs()) { pageContext.setAttribute("z", id); %>
                <option value="${z}" <s:if test="#tz == #attr.z">selected="selected"</s:if>>${z}</option>
                <% } %>
            </select></td></tr>
        <tr><td></td><td><input type="submit" value="Save"/> <a href="profile.do">Cancel</a></td></tr>
    </table>
</form>
</body>
</html>
