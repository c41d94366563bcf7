<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>FAQ</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>FAQ</h2>
<form method="get" action="faq.do">
    <input type="text" name="query" value="<s:property value="#parameters.query[0]"/>"/>
    <input type="submit" value="Search"/>
</form>
<s:if test="faqs == null || faqs.isEmpty()"><p>No FAQ found.</p></s:if>
<s:iterator value="faqs">
    <div class="faq">
        <h4><s:property value="question"/></h4>
        <div><s:property value="answer" escapeHtml="false"/></div>
    </div>
</s:iterator>
<%-- page is the offset of the first FAQ shown (FAQAction), 10 per page --%>
<%
    int offset = 0;
    try { offset = Integer.parseInt(request.getParameter("page")); } catch (Exception e) { offset = 0; }
    String q = request.getParameter("query");
    String qs = (q == null || q.length() == 0) ? "" : "&query=" + java.net.URLEncoder.encode(q, "UTF-8");
    pageContext.setAttribute("prevLink", "faq.do?page=" + Math.max(0, offset - 10) + qs);
    pageContext.setAttribute("nextLink", "faq.do?page=" + (offset + 10) + qs);
    pageContext.setAttribute("hasPrev", offset > 0);
%>
<p>
    <s:if test="#attr.hasPrev"><a href="<s:property value="#attr.prevLink"/>">Previous</a></s:if>
    <s:if test="faqs != null && faqs.size() == 10"><a href="<s:property value="#attr.nextLink"/>">Next</a></s:if>
</p>
</body>
</html>
