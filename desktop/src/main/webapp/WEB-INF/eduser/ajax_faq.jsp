<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>FAQ</title></head>
<body>
<%@ include file="header.jspf" %>
<%-- with answer=true the action clears the question and only the answer is shown --%>
<s:if test="faq != null">
    <s:if test="faq.question != null"><h2><s:property value="faq.question"/></h2></s:if>
    <div><s:property value="faq.answer" escapeHtml="false"/></div>
</s:if>
<s:else><p>FAQ not found.</p></s:else>
</body>
</html>
