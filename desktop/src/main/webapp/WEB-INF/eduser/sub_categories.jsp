<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<option value=""></option>
<s:iterator value="subCategories">
<option value="<s:property value="ID"/>"><s:property value="category"/></option>
</s:iterator>
