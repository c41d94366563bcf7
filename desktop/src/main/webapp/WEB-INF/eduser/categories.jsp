<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<%-- options of the category select; the first entry ("--Please select--") has no value --%>
<s:iterator value="categories" status="st">
<option value="<s:if test="!#st.first"><s:property value="ID"/></s:if>"><s:property value="category"/></option>
</s:iterator>
