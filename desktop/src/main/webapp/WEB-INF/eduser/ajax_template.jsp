<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Ticket template</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>Ticket template</h2>
<p>New tickets are written on the <a href="ticket.do?act=create">create ticket</a> page.</p>
</body>
</html>
