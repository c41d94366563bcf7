/*
 * Declares DashboardService on top of RemoteServiceBase and adds no methods of its own.
 */
package com.fentenia.web.server;

import com.fentenia.web.client.DashboardService;

public class DashboardServiceImpl extends RemoteServiceBase implements DashboardService
{
}
