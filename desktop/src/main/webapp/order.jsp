<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.fentenia.data.AccountOwner, com.fentenia.data.Customer" %>
<%!
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
%>
<%-- Subscription page of a hosted customer (order.jsp?c=<url tail>, opened by the help desk when the service
     has expired). The order is placed at the payment provider's store; the provider then calls
     OrderNotificationServlet.hd with OrderReferrer = the referrer sent here (the customer's URL tail). --%>
<jsp:useBean id="order" class="com.fentenia.server.billing.Order" scope="request"/>
<jsp:setProperty name="order" property="urlTail" param="c"/>
<%
    Customer customer = order.getUrlTail() == null ? null : order.getCustomer();
    AccountOwner owner = customer == null ? null : order.getOwner();
%>
<!DOCTYPE html>
<html>
<head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Order</title></head>
<body>
<h2>Order new service</h2>
<% if (customer == null) { %>
<p>Unknown customer.</p>
<% } else { %>
<form method="post" action="https://sites.fastspring.com/examplecorp/api/order">
    <input type="hidden" name="referrer" value="<%= esc(order.getUrlTail()) %>"/>
    <% if (owner != null) { %>
    <input type="hidden" name="contact_company" value="<%= esc(owner.getCompanyName()) %>"/>
    <input type="hidden" name="contact_email" value="<%= esc(owner.getEmail()) %>"/>
    <input type="hidden" name="contact_phone" value="<%= esc(owner.getPhone()) %>"/>
    <% } %>
    <table>
        <tr><td>Customer</td><td><%= esc(order.getUrlTail()) %></td></tr>
        <tr><td valign="top">Edition</td>
            <td><label><input type="radio" name="product_1_path" value="/entannual" checked="checked"/> Enterprise Annual</label><br/>
                <label><input type="radio" name="product_1_path" value="/entmonthly"/> Enterprise Monthly</label><br/>
                <label><input type="radio" name="product_1_path" value="/proannual"/> Professional Annual</label><br/>
                <label><input type="radio" name="product_1_path" value="/promonthly"/> Professional Monthly</label></td></tr>
        <tr><td><label for="quantity">Agents</label></td>
            <td><input type="number" id="quantity" name="product_1_quantity" min="1" value="5"/></td></tr>
        <tr><td></td><td><input type="submit" value="Order"/></td></tr>
    </table>
</form>
<% } %>
</body>
</html>
