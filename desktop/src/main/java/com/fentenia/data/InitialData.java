package com.fentenia.data;

import com.common.client.data.AppEdition;
import com.common.client.data.Site;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.web.client.data.ModelTicketRule;

import java.io.Serializable;
import java.util.List;

/**
 * Everything the help-desk page needs at start, fetched in one call. Only edition and site are
 * filled when no customer is found, and the user's data only when a user is signed in.
 */
public class InitialData implements Serializable {

    public AppEdition edition;
    public Site site;
    public Customer customer;
    public Customer superCustomer;
    public User user;
    public PrefGlobal pref;
    public boolean isServiceExpired;
    public Preferences userPref;
    public AccountOrder accountOrder;
    public List<TicketTemplate> templates;
    public List<TicketView> views;
    public PagingLoadResult<ModelTicketRule> slaViews;
    public List<TicketType> ticketTypes;
    public List<TicketLabel> labels;
    public boolean hasOtherMailboxes;
}
