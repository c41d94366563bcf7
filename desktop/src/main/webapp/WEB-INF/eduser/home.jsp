<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Home</title></head>
<body>
<%@ include file="header.jspf" %>

<s:if test="welcomePage != null">
    <div class="welcome">
        <h2><s:property value="welcomePage.title"/></h2>
        <div><s:property value="welcomePage.content" escapeHtml="false"/></div>
    </div>
</s:if>

<h3>My tickets</h3>
<table border="1" cellpadding="4">
    <tr><td><a href="ticket.do">Total</a></td><td><s:property value="totalTicket"/></td></tr>
    <tr><td><a href="ticket.do?view=open">Open</a></td><td><s:property value="openTicket"/></td></tr>
    <tr><td><a href="ticket.do?view=pending">Pending</a></td><td><s:property value="pendingTicket"/></td></tr>
    <tr><td><a href="ticket.do?view=resolved">Solved</a></td><td><s:property value="solvedTicket"/></td></tr>
    <tr><td><a href="ticket.do?view=closed">Closed</a></td><td><s:property value="closedTicket"/></td></tr>
    <tr><td>Overdue</td><td><s:property value="overdueTicket"/></td></tr>
    <tr><td>Due today</td><td><s:property value="dueTodayTicket"/></td></tr>
</table>
<p><a href="ticket.do?act=create">Create a ticket</a></p>

<h3>Announcements</h3>
<s:if test="announcements == null || announcements.isEmpty()"><p>No announcements.</p></s:if>
<s:iterator value="announcements">
    <div class="announcement">
        <h4><s:property value="title"/></h4>
        <div><s:property value="content" escapeHtml="false"/></div>
    </div>
</s:iterator>

<h3>FAQ</h3>
<form method="get" action="home.do">
    <input type="text" name="query" value="<s:property value="#parameters.query[0]"/>"/>
    <input type="submit" value="Search FAQ"/>
</form>
<s:if test="faqs == null || faqs.isEmpty()"><p>No FAQ found.</p></s:if>
<ul>
<s:iterator value="faqs">
    <li><a href="ajax.do?act=faq&amp;id=<s:property value="id"/>"><s:property value="question"/></a></li>
</s:iterator>
</ul>
<p><a href="faq.do">All FAQs</a></p>
</body>
</html>
