/*
 * Provides an advanced-search ticket tab. A collapsible west-side TicketSearchPanel passes its
 * conditions to the inherited doSubmit, and the loader's proxy sends each paging config to the
 * ticket service's advancedSearch. Results are sorted by COLUMN_NAMES[7], descending, by default,
 * and only the createDate column stays sortable. A keyword given to the constructor is placed in
 * the panel's subject field and searched once onComplete runs. The toolbar, delete and reload
 * behave as in the plain ticket tab.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.TicketSearchPanel;

import java.util.ArrayList;
import java.util.List;

public class TabTicketSearch extends TabTicket
{
	/**
	 * Assigned in createWest; search reads it, so search must not run before createWest has built
	 * the panel.
	 */
	private TicketSearchPanel _ticketSearchPanel;
	/**
	 * Null when the no-argument constructor is used, in which case onComplete starts no search.
	 */
	private String _keyword;
	
	public TabTicketSearch()
	{
	}
	
	public TabTicketSearch(String keyword)
	{
		_keyword = keyword;
	}

	/**
	 * Disables sorting on every column whose id is not "createDate"; for example, a subject column
	 * becomes unsortable, while the createDate column keeps sorting.
	 */
	protected void onComplete()
	{
		List<ColumnConfig> columns = _ticketGrid.getColumnModel().getColumns();
		for (ColumnConfig column : columns)
			if (!"createDate".equals(column.getId()))
				column.setSortable(false);
		// A keyword from the toolbar's quick search is searched once the search panel is built.
		if (_keyword != null)
			search();
	}

	/**
	 * The inherited loader setup runs first, and only then is the default sort set on _loader.
	 */
	protected void createLoader()
	{
		super.createLoader();
		_loader.setSortField(COLUMN_NAMES[7]);
		_loader.setSortDir(Style.SortDir.DESC);
	}

	protected RpcProxy getProxy()
	{
		return new RpcProxy()
		{
			// The load config is cast to PagingLoadConfig for advancedSearch, and the grid's
			// callback is passed through AppGlobal.getAsyncCallback.
			protected void load(Object o, AsyncCallback asyncCallback)
			{
				ServiceProvider.getInstance().getTicketService().advancedSearch((PagingLoadConfig)o, AppGlobal.getAsyncCallback(asyncCallback));
			}
		};
	}
	
	protected void createWest()
	{
		// The west region is 193 pixels wide, with 1-pixel margins, and can be collapsed or
		// floated.
		BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 193);
		westData.setCollapsible(true);
		westData.setMargins(new Margins(1));
		westData.setFloatable(true);
	
		_ticketSearchPanel = new TicketSearchPanel(true)
		{
		    // The qualified TabTicketSearch.this is required here: an unqualified doSubmit would
		    // call this overriding panel method again and recurse.
		    @Override
		    public void doSubmit(TicketSearchCondition condition)
		    {
		        TabTicketSearch.this.doSubmit(condition);
		    }
		};

		_ticketSearchPanel.setFrame(true);
		// A null keyword is passed through as it is when the tab was created without one.
		_ticketSearchPanel.setSubjectKeyword(_keyword);
		add(_ticketSearchPanel, westData);
	}
	
    protected ToolBar createToolBar()
	{
		ToolBar toolbar = new ToolBar();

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
	 * An empty or null selection returns before the prompt; after confirmation, every selected
	 * ticket is marked as trash and sent in a single updateMark call.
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
				// Reloads on any successful reply, whatever the returned string holds.
				reloadTickets();
			}
		});
	}
	
	/**
	 * Resets to the first page of PAGE_LIMIT rows and keeps the loader's current sort, which by
	 * default is the descending sort set in createLoader.
	 */
	protected void loadLabelTickets()
	{
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
	    config.setSortDir(_loader.getSortDir());
	    config.setSortField(_loader.getSortField());
		
	    _loader.load(config);
	}
	
	/**
	 * Refreshes the toolbar before reloading through the loader.
	 */
	public void reloadTickets()
	{
		refreshToolBar();
		_loader.load();
	}
	
	/**
	 * Searches with the search panel's conditions; the panel is set in createWest, so onComplete
	 * runs the constructor keyword's search.
	 */
	public void search()
	{
		// Uses the panel's current conditions, so edits made in the search panel since the last
		// search are included.
		doSubmit(_ticketSearchPanel.getSearchCondition());
	}
}
