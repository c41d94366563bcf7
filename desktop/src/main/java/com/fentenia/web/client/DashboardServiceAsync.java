/*
 * Async partner of the empty dashboard service, also without methods.
 */
package com.fentenia.web.client;

public interface DashboardServiceAsync {

}
