<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Error</title></head>
<body>
<p>The request could not be completed.</p>
<s:actionerror/>
<s:fielderror/>
<p><a href="home.do">Home</a></p>
</body>
</html>
