<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, com.fentenia.server.DaoManager, com.fentenia.data.Customer, com.fentenia.data.CustomAttribute, com.fentenia.data.TicketCategory" %>
<%!
    private static String esc(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
%>
<%--
  Feedback widget form, opened by plugin/feedback.js in a frame on the customer's own site:
  plugin/form.jsp?cid=<url tail or "0">&ca=<captcha true|false>[&ext=priority,category,<custom attribute ids>]
  It posts to FeedbackServlet.hd, which creates the ticket (and the end user, by e-mail).
--%>
<%
    String cid = request.getParameter("cid");
    boolean captcha = Boolean.valueOf(request.getParameter("ca"));
    String ext = request.getParameter("ext");
    String from = request.getParameter("from");

    // same customer lookup as FeedbackServlet
    long customerID = -1;
    if (cid != null && cid.matches("\\d+")) {
        customerID = Long.parseLong(cid);
    } else if (cid != null) {
        Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(cid);
        if (customer != null) customerID = customer.getId();
    }
    String[] extFields = (ext == null || ext.length() == 0) ? new String[0] : ext.split(",");
%>
<!DOCTYPE html>
<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=UTF-8">
    <title>Feedback</title>
    <script type="text/javascript">
        var MESSAGES = {
            "ok": "Thank you. Your request has been received.",
            "wrong.captcha": "The text in the picture does not match. Please try again.",
            "invalid.email": "Please enter a valid e-mail address.",
            "Invalid Customer": "This form is not set up correctly."
        };
        function send(form) {
            var params = [];
            for (var i = 0; i < form.elements.length; i++) {
                var e = form.elements[i];
                if (!e.name || e.disabled || (e.tagName == "SELECT" && e.value === "")) continue;
                params.push(encodeURIComponent(e.name) + "=" + encodeURIComponent(e.value));
            }
            var x = new XMLHttpRequest();
            x.open("POST", "../FeedbackServlet.hd", true);
            x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            x.onreadystatechange = function () {
                if (x.readyState != 4) return;
                var answer = x.responseText.replace(/\s+$/, "");
                document.getElementById("message").textContent = MESSAGES[answer] || answer;
                if (answer == "ok") {
                    form.style.display = "none";
                } else if (document.getElementById("captchaImage")) {
                    document.getElementById("captchaImage").src = "captcha.jsp?t=" + new Date().getTime();
                }
            };
            x.send(params.join("&"));
            return false;
        }
    </script>
</head>
<body>
<p id="message"></p>
<% if (customerID < 0) { %>
<p>This form is not set up correctly.</p>
<% } else { %>
<form id="feedbackForm" onsubmit="return send(this);">
    <input type="hidden" name="cid" value="<%= esc(cid) %>"/>
    <input type="hidden" name="captcha_enabled" value="<%= captcha %>"/>
    <% if (from != null) { %><input type="hidden" name="from" value="<%= esc(from) %>"/><% } %>
    <table>
        <tr><td><label for="email">Your e-mail</label></td><td><input type="text" id="email" name="email" size="40"/></td></tr>
        <tr><td><label for="subject">Subject</label></td><td><input type="text" id="subject" name="subject" size="40"/></td></tr>
        <tr><td valign="top"><label for="description">Description</label></td>
            <td><textarea id="description" name="description" rows="8" cols="40"></textarea></td></tr>
<%
    for (String f : extFields) {
        f = f.trim();
        if ("priority".equals(f)) {
%>
        <tr><td><label for="priority">Priority</label></td>
            <td><select id="priority" name="priority">
                <option value="0">Low</option><option value="1" selected="selected">Normal</option>
                <option value="2">High</option><option value="3">Urgent</option>
            </select></td></tr>
<%
        } else if ("category".equals(f)) {
            List<TicketCategory> categories = DaoManager.getInstance().getCategoryDao(customerID).getCategories();
%>
        <tr><td><label for="category">Category</label></td>
            <td><select id="category" name="category"><option value=""></option>
<%          if (categories != null) for (TicketCategory c : categories) { %>
                <option value="<%= c.getID() %>"><%= esc(c.getCategory()) %></option>
<%          } %>
            </select></td></tr>
<%
        } else if (f.matches("\\d+")) {
            CustomAttribute a = DaoManager.getInstance().getTicketDao(customerID).getCustomAttribute(Long.parseLong(f));
            if (a == null) continue;
            String id = "attr" + a.getID();
            Object def = a.getDefaultValue();
%>
        <tr><td valign="top"><label for="<%= id %>"><%= esc(a.getName()) %></label></td><td>
<%          if (a.getType() == 4) { // enumeration: items joined with ';' %>
            <select id="<%= id %>" name="<%= esc(a.getName()) %>"><option value=""></option>
<%              for (String item : (def == null ? new String[0] : String.valueOf(def).split(";"))) { %>
                <option value="<%= esc(item) %>"><%= esc(item) %></option>
<%              } %>
            </select>
<%          } else if (a.getType() == 5) { // multi-line text %>
            <textarea id="<%= id %>" name="<%= esc(a.getName()) %>" rows="5" cols="40"><%= esc(def) %></textarea>
<%          } else { // text, number, date %>
            <input type="text" id="<%= id %>" name="<%= esc(a.getName()) %>" value="<%= esc(def) %>"/>
<%          } %>
        </td></tr>
<%
        }
    }
    if (captcha) {
%>
        <tr><td></td><td><img id="captchaImage" src="captcha.jsp?t=<%= System.currentTimeMillis() %>" alt=""/></td></tr>
        <tr><td><label for="captcha">Text in the picture</label></td><td><input type="text" id="captcha" name="j_captcha_response"/></td></tr>
<%  } %>
        <tr><td></td><td><input type="submit" value="Send"/></td></tr>
    </table>
</form>
<% } %>
</body>
</html>
