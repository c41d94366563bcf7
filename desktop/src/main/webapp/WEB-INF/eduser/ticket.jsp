<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Ticket</title></head>
<body>
<%@ include file="header.jspf" %>
<s:if test="ticket == null"><p>Ticket not found.</p></s:if>
<s:else>
<h2>#<s:property value="ticket.ID"/> <s:property value="ticket.subject"/></h2>
<table>
    <tr><td>Status</td><td><s:property value="ticket.status.name"/></td></tr>
    <tr><td>Priority</td><td><s:property value="ticket.priority"/></td></tr>
    <tr><td>Category</td><td><s:property value="ticket.category.category"/>
        <s:if test="ticket.subCategory != null"> / <s:property value="ticket.subCategory.category"/></s:if></td></tr>
    <tr><td>Created</td><td><s:date name="ticket.createDate" format="yyyy-MM-dd HH:mm"/>
        by <s:property value="ticket.creator.name"/></td></tr>
    <tr><td>Updated</td><td><s:date name="ticket.lastModifiedDate" format="yyyy-MM-dd HH:mm"/></td></tr>
    <s:if test="ticket.dueDate != null"><tr><td>Due</td><td><s:date name="ticket.dueDate" format="yyyy-MM-dd HH:mm"/></td></tr></s:if>
</table>
<div class="description"><s:property value="ticket.description" escapeHtml="false"/></div>
<s:if test="ticket.attaches != null && !ticket.attaches.isEmpty()">
    <p>Attachments:
    <s:iterator value="ticket.attaches">
        <a href="${pageContext.request.contextPath}/AttachServlet.hd?attachID=<s:property value="ID"/>&amp;attachType=ticket"><s:property value="displayName"/></a>
    </s:iterator>
    </p>
</s:if>

<p>
    <a href="ticket.do?act=comment&amp;tid=<s:property value="ticket.ID"/>">Add a comment</a>
    <s:if test="ticket.status == null || (ticket.status.ID != 2 && ticket.status.ID != 3)">
        | <a href="ticket.do?act=view&amp;tid=<s:property value="ticket.ID"/>&amp;oper=resolve">Mark as solved</a>
    </s:if>
</p>

<h3>Comments</h3>
<s:if test="ticketComments == null || ticketComments.isEmpty()"><p>No comments.</p></s:if>
<s:iterator value="ticketComments">
    <div class="comment">
        <p><b><s:property value="commenter.name"/></b> <s:date name="date" format="yyyy-MM-dd HH:mm"/></p>
        <div><s:property value="content" escapeHtml="false"/></div>
        <s:if test="attaches != null && !attaches.isEmpty()">
            <p>Attachments:
            <s:iterator value="attaches">
                <a href="${pageContext.request.contextPath}/AttachServlet.hd?attachID=<s:property value="ID"/>&amp;attachType=comment"><s:property value="displayName"/></a>
            </s:iterator>
            </p>
        </s:if>
    </div>
    <hr/>
</s:iterator>
</s:else>
</body>
</html>
