<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Announcement</title></head>
<body>
<%@ include file="header.jspf" %>
<s:if test="announcement != null">
    <h2><s:property value="announcement.title"/></h2>
    <div><s:property value="announcement.content" escapeHtml="false"/></div>
</s:if>
<s:else><p>Announcement not found.</p></s:else>
</body>
</html>
