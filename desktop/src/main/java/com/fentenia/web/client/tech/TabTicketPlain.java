/*
 * Provides a ticket tab with auto-refresh turned off. It builds the main area, then opens a ticket
 * whose id was left in the "_Tid" cookie. The toolbar always offers labels, close, assign, spam
 * reporting and a management menu, and adds delete and edit only when the user's permissions
 * allow. Deleting marks the selected tickets as trash through updateMark and then reloads the
 * list. Searches are ignored until build has set the complete flag.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;

public class TabTicketPlain extends TabTicket
{
	public TabTicketPlain()
	{
		// Turns off the inherited auto-refresh flag for this tab.
		_autoRefreshEnabled = false;
	}
	
	protected void build()
	{
		createMain();

		// The flag is set before the cookie ticket opens and before onComplete runs, so doSearch
		// accepts conditions from this point on.
		complete = true;
		
		// The cookie carries a ticket id: for example, "42" parses to 42, that ticket is opened,
		// and the cookie is removed so it is not reopened by a later build. A non-numeric value
		// shows an alert and leaves the cookie in place.
		String tid = AppCookie.getCookie("_Tid");
		if(tid != null)
		{
			long ticketID;
			try
			{
				ticketID = Long.parseLong(tid);
				_ticketWithDetailPanel.viewTicket(ticketID);
				AppCookie.removeCookie("_Tid");
			}
			catch(NumberFormatException nfe)
			{
				AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
			}
		}
		
		// This runs whether the cookie was absent, valid or unparsable.
		onComplete();
	}
	
    protected ToolBar createToolBar()
	{
		ToolBar toolbar = new ToolBar();

		// The delete button depends on the delete permission and the edit button on the edit
		// permission; every other control is always added.
		if (AppGlobal.canDeleteTicket())
		{
			toolbar.add(new SeparatorToolItem());
			addDeleteTicketButton(toolbar);
		}

		toolbar.add(new SeparatorToolItem());
		addLabelButton(toolbar);

		if (AppGlobal.canEditTicket())
		{
			toolbar.add(new SeparatorToolItem());
			addEditButton(toolbar);
		}

		addCloseTicketButton(toolbar);

		toolbar.add(new SeparatorToolItem());
		addAssignButton(toolbar);
		
		// Add the "Report Spam" "Unreport Spam" buttons.
		_btnReportSpam = createReportSpamButton();
		toolbar.add(new SeparatorToolItem());
		toolbar.add(_btnReportSpam);
		
		_btnUnreportSpam = createUnreportSpamButton();
		// Only the report button is visible at first; the unreport button starts hidden.
		_btnUnreportSpam.setVisible(false);
		toolbar.add(_btnUnreportSpam);

		Button btnManage = new Button(AppGlobal.getAppConstants().txtManagement());
		btnManage.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.preference()));

		Menu menuManage = new Menu();
		MenuItem itemManageCategory = new MenuItem(AppGlobal.getAppConstants().labelCategory(), new SelectionListener<MenuEvent>()
		{
			public void componentSelected(MenuEvent menuEvent)
			{
				manageCategory();
			}
		});
		itemManageCategory.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.category()));
		menuManage.add(itemManageCategory);
		
		MenuItem itemManageCustomAttribute = new MenuItem(AppGlobal.getAppConstants().txtCustomAttribute(), new SelectionListener<MenuEvent>()
		{
			public void componentSelected(MenuEvent menuEvent)
			{
				manageCustomAttribute();
			}			
		});
		itemManageCustomAttribute.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.customAttribute()));
		menuManage.add(itemManageCustomAttribute);
		
		MenuItem itemManageCannedReply = new MenuItem(AppGlobal.getAppConstants().cannedReply(), new SelectionListener<MenuEvent>()
		{
			public void componentSelected(MenuEvent menuEvent)
			{
				manageCannedReply();
			}			
		});
		// In this tab, only the canned-reply menu item is given an explicit width.
		itemManageCannedReply.setWidth("300");
		itemManageCannedReply.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.cannedReply()));
		menuManage.add(itemManageCannedReply);
		
		btnManage.setMenu(menuManage);

		toolbar.add(new SeparatorToolItem());
		toolbar.add(btnManage);

		// Add storage space exceed message label.
		storageExceedMsg = createStorageExceedMessage();
		toolbar.add(storageExceedMsg);

		// Set it invisible.
		storageExceedMsg.setVisible(false);
		
		return toolbar;
	}
	
	/**
	 * A null or empty selection returns silently, before the confirmation prompt appears.
	 */
	protected void deleteTickets()
	{
		ArrayList<Ticket> tickets = getSelectedTickets();
		
		if (tickets == null || tickets.size() == 0)
			return;
		
		if(!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
			return;

		// Mark 101 flags the tickets as deleted.
		for (Ticket t : tickets)
			t.setMarkAs(Ticket.MARK_AS_TRASH);
		
		// Any successful reply reloads the list, whatever string the server returns.
		ServiceProvider.getInstance().getTicketService().updateMark(tickets, new LogoutCallback<String>()
		{
			@Override
			public void onFailure(Throwable throwable)
			{
				AppGlobal.handleRequestException(throwable);
			}
			
			@Override
			public void doSuccess(String s)
			{
				reloadTickets();
			}
		});
	}
	
	/**
	 * Starts from offset 0 with PAGE_LIMIT rows while keeping the loader's current sort field and
	 * direction.
	 */
	protected void loadLabelTickets()
	{
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
	    config.setSortDir(_loader.getSortDir());
	    config.setSortField(_loader.getSortField());
		
	    _loader.load(config);
	}
	
	/**
	 * The toolbar is refreshed before the loader reloads.
	 */
	public void reloadTickets()
	{
		refreshToolBar();
		_loader.load();
	}	
	
	/**
	 * Conditions arriving before build has finished are dropped, not queued.
	 */
	public void doSearch(TicketSearchCondition condition)
	{
		if (!complete)
			return;
		
		doSubmit(condition);
	}
}
