<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:iterator value="assignees">
<option value="<s:property value="id"/>"><s:property value="displayName != null && displayName.length() > 0 ? displayName : name"/></option>
</s:iterator>
