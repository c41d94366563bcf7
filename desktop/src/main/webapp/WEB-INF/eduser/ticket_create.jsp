<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=UTF-8">
    <title>Create a ticket</title>
    <script type="text/javascript">
        function loadSubCategories(sel) {
            var sub = document.getElementById("subCategory");
            if (!sel.value) { sub.innerHTML = ""; return; }
            var x = new XMLHttpRequest();
            x.open("GET", "ticket.do?act=sub_categories&categoryId=" + encodeURIComponent(sel.value), true);
            x.onreadystatechange = function () {
                if (x.readyState == 4 && x.status == 200) sub.innerHTML = x.responseText;
            };
            x.send(null);
        }
        // an empty select is left out, so no category id "" is sent
        function beforeSubmit(form) {
            var c = form.elements["ticket.category.ID"], s = form.elements["ticket.subCategory.ID"];
            if (!c.value) c.disabled = true;
            if (!s.value) s.disabled = true;
            return true;
        }
    </script>
</head>
<body>
<%@ include file="header.jspf" %>
<h2>Create a ticket</h2>
<%@ include file="attach_upload.jspf" %>
<form method="post" action="ticket.do" onsubmit="return beforeSubmit(this);">
    <input type="hidden" name="act" value="create"/>
    <input type="hidden" name="do" value="submit"/>
    <table>
        <tr><td><label for="subject">Subject</label></td>
            <td><input type="text" id="subject" name="ticket.subject" size="60" value="<s:property value="ticket.subject"/>"/></td></tr>
        <tr><td><label for="category">Category</label></td>
            <td><select id="category" name="ticket.category.ID" onchange="loadSubCategories(this)">
                <s:iterator value="categories" status="st">
                    <option value="<s:if test="!#st.first"><s:property value="ID"/></s:if>"><s:property value="category"/></option>
                </s:iterator>
            </select>
            <select id="subCategory" name="ticket.subCategory.ID"></select></td></tr>
        <tr><td><label for="priority">Priority</label></td>
            <td><select id="priority" name="ticket.priority">
                <option value="0">Low</option>
                <option value="1" selected="selected">Normal</option>
                <option value="2">High</option>
                <option value="3">Urgent</option>
            </select></td></tr>
        <tr><td valign="top"><label for="description">Description</label></td>
            <td><textarea id="description" name="ticket.description" rows="12" cols="60"><s:property value="ticket.description"/></textarea></td></tr>
        <tr><td></td><td><input type="submit" value="Submit"/></td></tr>
    </table>
</form>
</body>
</html>
