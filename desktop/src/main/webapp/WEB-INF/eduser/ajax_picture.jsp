<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Picture</title></head>
<body>
<%@ include file="header.jspf" %>
<h2>Picture</h2>
<%-- result of profile.do?act=upload (ProfileAction.executeUpload) --%>
<s:if test="uploadResult == '0'"><p>The picture has been saved.</p></s:if>
<s:elseif test="uploadResult == '1'"><p>Please choose a picture file.</p></s:elseif>
<s:elseif test="uploadResult != null"><p>The picture could not be saved (<s:property value="uploadResult"/>).</p></s:elseif>
<s:if test="user != null && user.photo != null">
    <p><img src="${pageContext.request.contextPath}/data/<s:property value="user.photo"/>?time=<%= System.currentTimeMillis() %>" alt=""/></p>
</s:if>
<form method="post" action="profile.do?act=upload" enctype="multipart/form-data">
    <input type="file" name="userPicture" accept="image/*"/>
    <input type="submit" value="Upload"/> <a href="profile.do">Back</a>
</form>
</body>
</html>
