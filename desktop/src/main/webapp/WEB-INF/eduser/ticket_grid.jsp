<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<?xml version="1.0" encoding="UTF-8"?>
<%-- one page of tickets in the jqGrid XML reader format --%>
<rows>
<page><s:property value="page"/></page>
<total><s:property value="total"/></total>
<records><s:property value="records"/></records>
<s:iterator value="tickets">
<row id="<s:property value="ID"/>">
<cell><s:property value="ID"/></cell>
<cell><s:property value="subject" escapeHtml="false" escapeXml="true"/></cell>
<cell><s:property value="status.name" escapeHtml="false" escapeXml="true"/></cell>
<cell><s:property value="priority"/></cell>
<cell><s:date name="createDate" format="yyyy-MM-dd HH:mm"/></cell>
<cell><s:date name="lastModifiedDate" format="yyyy-MM-dd HH:mm"/></cell>
</row>
</s:iterator>
</rows>
