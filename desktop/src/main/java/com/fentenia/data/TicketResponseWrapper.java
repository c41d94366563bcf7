/*
 * Bundles a page of client ticket models with a long-keyed map of int arrays, a time value and a
 * hasNew flag that defaults to true, so GWT RPC can send them together.
 */
package com.fentenia.data;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.fentenia.web.client.data.ModelTicket;

import java.util.Map;

public class TicketResponseWrapper implements IsSerializable {

    public PagingLoadResult<ModelTicket> tickets;
    public Map<Long, int[]> map;
    public long time;
    public boolean hasNew = true;
}
