<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Add a comment</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>Add a comment to ticket #<s:property value="tid"/></h2>
<%@ include file="attach_upload.jspf" %>
<form method="post" action="ticket.do">
    <input type="hidden" name="act" value="comment"/>
    <input type="hidden" name="do" value="submit"/>
    <input type="hidden" name="ticketComment.ticketID" value="<s:property value="tid"/>"/>
    <textarea name="ticketComment.content" rows="10" cols="60"></textarea><br/>
    <input type="submit" value="Submit"/>
    <a href="ticket.do?act=view&amp;tid=<s:property value="tid"/>">Cancel</a>
</form>
</body>
</html>
