/*
 * Declares server calls to list, add, delete, sort and apply ticket labels. getLabels is
 * overloaded: with no argument it returns all labels, and with a ticket id it returns model
 * labels.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.TicketLabel;
import com.fentenia.web.client.data.ModelTicketLabel;

import java.util.ArrayList;
import java.util.HashMap;

public interface LabelService extends RemoteService
{
	ArrayList<TicketLabel> getLabels() ;	
	String deleteLabel(TicketLabel label) ;
	TicketLabel addLabel(TicketLabel label) ;
	String applyLabels(ArrayList<Long> tickets, ArrayList<Long> labels) ;
	String sortLabels(HashMap<Long, Short> labels) ;
	ArrayList<ModelTicketLabel> getLabels(String ticketId) ;
}
