/*
 * Receives the payment provider's order notification, fetches the full order and its subscription
 * from the provider's API, and records them for the referring customer. The customer is found by
 * the OrderReferrer URL tail, and the order XML fills an AccountOrder with the first item's
 * subscription reference, product name, quantity and the status date. A second call adds the
 * subscription's customer URL, and then the order is saved, the edition and its end date are set,
 * and users are trimmed to the bought agent count. Errors inside the try block are logged, not
 * returned.
 */
package com.fentenia.server.billing;

import com.fentenia.data.AccountOrder;
import com.fentenia.data.Customer;
import com.fentenia.server.DaoManager;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.time.DateUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class OrderNotificationServlet extends HttpServlet {
    static Log _logger = LogFactory.getLog(OrderNotificationServlet.class);
    /**
     * The Z is matched as a literal character, so the statusChanged timestamp is read in the JVM's
     * default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /** The payment provider's API; the system property billing.api (e.g. http://127.0.0.1:8092) points it at a stand-in. */
    public static final String API = System.getProperty("billing.api", "https://api.fastspring.com");

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        _logger.info("NOTIFICATIONNNNNNNNNNNNNNNNNNN.BUILD: 2011.6.22-16:06");
        String referrer = req.getParameter("OrderReferrer");
        _logger.info("referrer: " + referrer);
        String orderReference = req.getParameter("OrderReference");
        _logger.info("orderReference: " + orderReference);
        Customer customer = DaoManager.getInstance().getCustomerDao().getCustomerByURL(referrer);
        _logger.info("customer: " + customer);
        long cid = customer.getId();
        _logger.info("cid: " + cid);

        GetMethod getOrder = new GetMethod(API + "/company/examplecorp/order/" + orderReference);
        GetMethod getSubscription = null;


        try {
            HttpClient orderClient = createAPIClient();
            int sc = orderClient.executeMethod(getOrder);
            if (sc == 200) {
                String orderXML = getOrder.getResponseBodyAsString();
                _logger.info("order xml: " + orderXML);

                //parse order
                Document orderDoc = DocumentHelper.parseText(orderXML);
                Element orderRootElement = orderDoc.getRootElement();
                String status = orderRootElement.elementTextTrim("status");
                String statusChanged = orderRootElement.elementTextTrim("statusChanged");
                // Only the first orderItem is read, so an order with several items records just
                // that one, and this absolute path expects the root element to be named order.
                Element orderItem = (Element) orderRootElement.selectSingleNode("//order/orderItems/orderItem");
                String subscriptionReference = orderItem.elementTextTrim("subscriptionReference");

                String productName = orderItem.elementTextTrim("productName");
                String quantity = orderItem.elementTextTrim("quantity");

                _logger.info("subscriptionReference: " + subscriptionReference);
                _logger.info("date: " + statusChanged);
                _logger.info("productName: " + productName);
                _logger.info("quantity: " + quantity);
                _logger.info("status: " + status);


                AccountOrder order = new AccountOrder();
                order.setCustomerId(cid);
                order.setOrderID(orderReference);
                order.setInvoiceUrl("https://sites.fastspring.com/examplecorp/order/invoice/" + orderReference);
                order.setSubscriptionID(subscriptionReference);
                order.setEdition(productName);
                // A missing or non-numeric quantity throws NumberFormatException here, which the
                // final catch logs, so nothing is saved.
                order.setAgents(Integer.parseInt(quantity));
                try {
                    // An unparseable date leaves the order date null: the order is still saved,
                    // but the edition update below is skipped.
                    Date date = DATE_FORMAT.parse(statusChanged);
                    order.setDate(date);
                } catch (ParseException e) {
                    _logger.error("", e);
                }

                //get subscription to extract customer Url
                HttpClient subscriptionClient = createAPIClient();
                // This lookup is optional: a non-200 status only logs a warning, and the order is
                // saved without a subscription URL.
                getSubscription = new GetMethod(API + "/company/examplecorp/subscription/" + subscriptionReference);
                int sc2 = subscriptionClient.executeMethod(getSubscription);
                if (sc2 == 200) {
                    String subscriptionXML = getSubscription.getResponseBodyAsString();
                    _logger.info("subscription xml: " + subscriptionXML);
                    Document subscriptionDoc = DocumentHelper.parseText(subscriptionXML);
                    Element subscriptionRootElement = subscriptionDoc.getRootElement();
                    String customerUrl = subscriptionRootElement.elementTextTrim("customerUrl");
                    order.setSubscriptionUrl(customerUrl);
                } else {
                    _logger.warn(getSubscription.getStatusLine());
                }


                DaoManager.getInstance().getPrefDao(cid).saveOrder(order);
                Date orderDate = order.getDate();
                if (orderDate != null) {
                    Date end;
                    // Names containing annual in any case get a one-year term from the order date,
                    // and all others get one month. DateUtils clamps the day, so an order on the
                    // 31st ends on the 30th when the next month has 30 days.
                    if (order.getEdition().toLowerCase().contains("annual")) {
                        end = DateUtils.addYears(orderDate, 1);
                    } else {
                        end = DateUtils.addMonths(orderDate, 1);
                    }
                    short edition;
                    // Code 2 goes to names containing enterprise and 1 to all others, so a name
                    // such as Enterprise Annual yields code 2 with a one-year end.
                    if (order.getEdition().toLowerCase().contains("enterprise")) {
                        edition = 2;
                    } else {
                        edition = 1;
                    }
                    _logger.info("end: " + end);
                    DaoManager.getInstance().getPrefDao(cid).updateEdition(edition, end);
                }

                // Runs even when no order date was parsed, passing the purchased agent count to
                // keepUsers.
                DaoManager.getInstance().getUserDao(cid).keepUsers(order.getAgents());
            } else {
                _logger.error(getOrder.getStatusLine());
            }

        } catch (HttpException e) {
            _logger.error("", e);
        } catch (IOException e) {
            _logger.error("", e);
        } catch (DocumentException e) {
            _logger.error("", e);
        } catch (Exception e) {
            _logger.error("", e);
        } finally {
            getOrder.releaseConnection();
            if (getSubscription != null) {
                getSubscription.releaseConnection();
            }
        }
    }

    /**
     * Creates a client that sends Basic credentials preemptively, scoped to the API host and port,
     * with user api and the apiKey system property as password. A base URL with no explicit port
     * is scoped to 443, so an https URL without a port gives AuthScope(host, 443).
     */
    public static HttpClient createAPIClient() {
        HttpClient httpClient = new HttpClient();
        httpClient.getParams().setAuthenticationPreemptive(true);
        URI api = URI.create(API);
        httpClient.getState().setCredentials(new AuthScope(api.getHost(), api.getPort() < 0 ? 443 : api.getPort(), null), new UsernamePasswordCredentials("api", System.getProperty("apiKey")));
        return httpClient;
    }

}
