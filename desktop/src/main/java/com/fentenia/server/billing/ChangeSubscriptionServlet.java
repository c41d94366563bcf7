/*
 * Handles a POST that changes a customer's billing subscription. It reads the customer URL tail,
 * product path and quantity from request parameters, then finds the customer and the subscription
 * ID of its last account order. It then sends a PUT with an XML subscription body to the payment
 * provider's API, using the client and base URL from OrderNotificationServlet. The outcome is
 * written as one plain line to the response, while failures before the call are only logged and
 * leave the response empty.
 */
package com.fentenia.server.billing;

import com.fentenia.data.Customer;
import com.fentenia.server.DaoManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ChangeSubscriptionServlet extends HttpServlet {

    static Log _logger = LogFactory.getLog(ChangeSubscriptionServlet.class);

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        // -1 means no customer was found, and it stays -1 if the lookup throws, which the check
        // below relies on.
        long customerID = -1;
        String urlTail = req.getParameter("c");
        String path = req.getParameter("path");
        int quantity = -1;
        try {
            // A missing or non-numeric quantity ends the request here with only a log entry.
            quantity = Integer.parseInt(req.getParameter("quantity"));
        } catch (Exception e) {
            _logger.error("", e);
            return;
        }


        try {
            Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(urlTail);
            customerID = customer.getId();
        } catch (Exception e) {
            _logger.error("", e);
        }
        if (customerID == -1) {
            _logger.error("invalid customer");
            return;
        }
        HttpClient httpClient = OrderNotificationServlet.createAPIClient();
        String subscriptionID = DaoManager.getInstance().getPrefDao(customerID).getLastAccountOrder().getSubscriptionID();
        PutMethod method = new PutMethod(OrderNotificationServlet.API + "/company/examplecorp/subscription/" + subscriptionID);
        String xml = createSubscriptionXML(path, quantity);
        StringRequestEntity entity = null;
        try {
            entity = new StringRequestEntity(xml,
                    "application/xml",
                    "utf-8");
            method.setRequestEntity(entity);
            int sc = httpClient.executeMethod(method);
            _logger.info("response: " + method.getResponseBodyAsString());
            // Only status 200 counts as success, so any other status, including other 2xx codes,
            // produces the failure message.
            if (sc == 200) {
                res.getWriter().println("Subscription is changed successfully. ");
            } else {
                res.getWriter().println("Failed to change subscription. ");
            }
        } catch (UnsupportedEncodingException e) {
            _logger.error("", e);
        } catch (HttpException e) {
            _logger.error("", e);
        } catch (IOException e) {
            _logger.error("", e);
        } finally {
            // Runs on every path, so the connection is released even when the call or writing the
            // reply fails.
            method.releaseConnection();
        }

    }

    /**
     * Builds the PUT body: a subscription root with productPath and quantity, proration set to
     * true and an empty no-end-date element. For example, quantity 3 becomes the text 3.
     */
    public static String createSubscriptionXML(String path, int quantity) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("subscription");

        root.addElement("productPath").addText(path);
        root.addElement("quantity").addText(String.valueOf(quantity));
        root.addElement("proration").addText("true");
        root.addElement("no-end-date");
        return doc.asXML();
    }

}
