<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<%-- card of one user (ajax.do?act=user&uid=) --%>
<div class="user-info">
    <s:if test="user != null">
        <s:if test="user.photo != null"><img src="${pageContext.request.contextPath}/data/<s:property value="user.photo"/>" alt=""/></s:if>
        <b><s:property value="user.displayName != null && user.displayName.length() > 0 ? user.displayName : user.name"/></b>
        <div><s:property value="user.primaryEmailAccount"/></div>
        <s:if test="user.phone != null"><div><s:property value="user.phone"/></div></s:if>
    </s:if>
</div>
