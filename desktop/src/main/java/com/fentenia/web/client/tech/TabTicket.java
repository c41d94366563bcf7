/*
 * Builds the technician ticket tab. A west card panel switches between a label list and a filter
 * panel, and a center area holds a paged ticket grid with a detail panel and an action toolbar.
 * Grid data comes from a GXT paging loader whose RPC proxy calls doReload. doReload sends the load
 * config and the last load time to the ticket service, and it fills the store only when the
 * response reports new data. A one-minute timer replays the last config, and an MD5 signature of
 * the returned page decides whether to refresh and to prefix the window title. Toolbar actions act
 * on the grid selection and reload on success.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.ClientState;
import com.common.client.ui.CommonClientBundle;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.DateWrapper;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Document;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.SplitButton;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.CardLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.menu.CheckMenuItem;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.fentenia.data.Condition;
import com.fentenia.data.Customer;
import com.fentenia.data.Group;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Sent;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketResponseWrapper;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.CannedReplyPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.DraftPanel;
import com.fentenia.web.client.comm.LabelManagePanel;
import com.fentenia.web.client.comm.SentPanel;
import com.fentenia.web.client.comm.SimpleCheckBox;
import com.fentenia.web.client.comm.TicketFilterPanel;
import com.fentenia.web.client.comm.TicketGridBase;
import com.fentenia.web.client.comm.TicketLabelPanel;
import com.fentenia.web.client.comm.TicketPanel;
import com.fentenia.web.client.comm.TicketWithDetailPanel;
import com.fentenia.web.client.comm.TicketsEditPanel;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Uses COLUMN_NAMES, PAGE_LIMIT and createColumnConfigs inherited from TicketGridBase. The widgets
 * are built only after the code-split fragment loads, so most fields stay null until build has
 * run.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class TabTicket extends TicketGridBase {

	// Paged grid of BeanModel rows wrapping ModelTicket beans. Every toolbar action reads its
	// selection model to find the tickets to act on.
	protected Grid<BeanModel> _ticketGrid;
	// The single loader behind the grid's store. Every load path (reloadTickets, doFilter,
	// doSubmit, loadLabelTickets, loadTickets) calls load on it, and each of those paths builds a
	// fresh config carrying the loader's current sort field and direction.
	protected BasePagingLoader _loader;
	protected ContentPanel westContainer;
	protected TicketFilterPanel ticketFilterPanel;
	protected TicketWithDetailPanel _ticketWithDetailPanel;
	protected ToolBar toolbar;
	protected Button createTicketButton;
	protected Button applyLabelButton;
	protected Button bulkEditButton;
	protected Button _btnReportSpam;
	protected Button _btnUnreportSpam;
	// Filter split button whose "filter" data key (for example "unclosed" or "last_week") is read
	// by getFilterCondition and refreshMoreMenu.
	protected SplitButton _filterButton;
	protected Menu _typeMenu;
	protected TextField<String>	searchField;
	protected Button _nonTicketButton;
	protected Button _emptyButton;
	protected Label storageExceedMsg;
	protected TicketLabelPanel _ticketLabelPanel;
	// Set by build once the west and center widgets exist. loadTickets returns without doing
	// anything while it is false.
	protected boolean complete = false;
	// Read only inside createLoader. Clearing it before the loader is created keeps the shared
	// polling timer from starting.
	protected boolean _autoRefreshEnabled = true;
	// Fit-layout host for the center region. It holds the detail panel, the sent-mail panel or the
	// drafts panel, one at a time, and several methods swap its content with removeAll followed by
	// add.
	private LayoutContainer _centerContainer;

	// BorderLayout gives the tab west and center regions. Layout-on-change makes later adds
	// re-layout, which matters because every child is added after render.
	public TabTicket() {
		setHeaderVisible(false);
		setLayout(new BorderLayout());
		setLayoutOnChange(true);
	}

	// Rendering defers widget creation through GWT.runAsync, so build runs only after the split
	// fragment loads. If the fragment fails to load, the global request handler gets the error and
	// the tab stays empty.
	@Override
	public void onRender(Element parent, int index) {
		super.onRender(parent, index);
		GWT.runAsync(new RunAsyncCallback() {
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			public void onSuccess() {
				build();
			}
		});
	}

	// createWest and createMain must both finish before onComplete. onComplete's label selection
	// touches _ticketGrid and _centerContainer, which createMain creates, and it goes through the
	// label panel, which createWest creates.
	protected void build() {
		createWest();
		createMain();
		complete = true;
		// A "_Tid" cookie asks for one ticket to be opened at once. The cookie is removed before
		// parsing, so a non-numeric value is dropped and does not come back on the next build.
		String tid = AppCookie.getCookie("_Tid");
		if (tid != null) {
			try {
				AppCookie.removeCookie("_Tid");
				long ticketID = Long.parseLong(tid);
				_ticketWithDetailPanel.viewTicket(ticketID);
			} catch (NumberFormatException nfe) {
				AppGlobal.getAppConstants().getTicketFailed();
			}
		}
		onComplete();
	}

	// The "view" page parameter picks the first load. "me" runs the label/filter based
	// reloadTickets. "super" opens the filter panel with assign-to-super set and filters. Any
	// other value, or none, selects label index 0 in the label panel.
	protected void onComplete() {
		String view = AppGlobal.getParameter("view");
		if ("me".equals(view))
			loadTickets(true);
		else if ("super".equals(view)) {
			showFilterPanel();
			ticketFilterPanel.setAssignToSuper(true);
			ticketFilterPanel.doFilter();
		} else
			_ticketLabelPanel.selectLabel(0);
	}

	// The west region is collapsible, floatable and split. The 193 passed to the constructor is
	// replaced by setSize(200). A CardLayout shows either the filter panel or the label panel,
	// never both.
	protected void createWest() {
		BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 193);
		westData.setCollapsible(true);
		westData.setMargins(new Margins(1));
		westData.setFloatable(true);
		westData.setSplit(true);
		westData.setSize(200);
		westData.setHideCollapseTool(true);
		westContainer = new ContentPanel(new CardLayout());
		westContainer.setBorders(false);
		westContainer.setBodyBorder(false);
		westContainer.setStyleName("ticket-panel-side-box");
		westContainer.setStyleAttribute("padding", "1px");
		westContainer.setHeaderVisible(false);

		// Routes the filter panel's result into this tab's doFilter, which loads with a
		// "ticket_filter" property instead of the label and status conditions.
		ticketFilterPanel = new TicketFilterPanel() {
			@Override
			public void doFilter(TicketFilter ticketFilter) {
				TabTicket.this.doFilter(ticketFilter);
			}
		};
		// Hiding the filter panel goes back to the label/status based list by running a full
		// reloadTickets.
		ticketFilterPanel.addListener(Events.Hide,
				new Listener<ComponentEvent>() {

					public void handleEvent(ComponentEvent be) {
						TabTicket.this.reloadTickets();
					}
				});
		ticketFilterPanel.setBorders(false);
		ticketFilterPanel.setFrame(true);
		// The close tool flips the card back to the label panel. It also re-enables the filter
		// split button, which the advanced-filter menu item disables while the panel is open.
		ticketFilterPanel.getHeader().addTool(new ToolButton("x-tool-close", new SelectionListener<IconButtonEvent>() {
			public void componentSelected(IconButtonEvent iconButtonEvent) {
				((CardLayout)westContainer.getLayout()).setActiveItem(_ticketLabelPanel);
				_filterButton.setEnabled(true);
			}
		}));
		westContainer.add(ticketFilterPanel);
	
		// Label panel wired to this tab. Built-in labels go through buildinLabelSelected, and
		// custom labels go through loadLabelTickets.
		_ticketLabelPanel = new TicketLabelPanel() {
			@Override
			protected void buildinLabelSelected() {
				// Clearing the signature makes the next poll treat its result as a new baseline,
				// and it strips any update prefix from the window title.
				TabTicket.this.resetLastTicketsSignature();
				if (getSelectedLabel() == Link.DRAFT)
					TabTicket.this.viewDrafts();
				else if (getSelectedLabel() == Link.SENT_MAIL)
					TabTicket.this.viewSentMail();
				else {
					// In the non-ticket view the column COLUMN_NAMES[3] is always hidden. In other
					// views it is shown only when the personal column preferences contain
					// "c_status". Missing preferences are replaced by a default PrefTicketColumns
					// before the check.
					if (getSelectedLabel() == Link.NON_TICKET)
						TabTicket.this._ticketGrid.getColumnModel()
							.getColumnById(TabTicket.COLUMN_NAMES[3]).setHidden(true);
					else {
						PrefPersonal.PrefTicketColumns ticketColumns = AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns();
						if (ticketColumns == null)
							ticketColumns = new PrefPersonal.PrefTicketColumns();
						TabTicket.this._ticketGrid.getColumnModel()
							.getColumnById(TabTicket.COLUMN_NAMES[3]).setHidden(!ticketColumns.contains("c_status"));
					}
					// A full view refresh is needed so that the hidden-column change is rendered.
					TabTicket.this._ticketGrid.getView().refresh(true);
					// The drafts and sent views replace the detail panel in the center. This puts
					// the detail panel back before reloading, and it does nothing when the panel
					// is already there.
					if ( TabTicket.this._centerContainer.indexOf(TabTicket.this._ticketWithDetailPanel) < 0 ) {
						TabTicket.this._centerContainer.removeAll();
						TabTicket.this._centerContainer.add(_ticketWithDetailPanel);
					}
					TabTicket.this.reloadTickets();
				}
			}

			@Override
			protected void loadLabelsCallback() {
				super.loadLabelsCallback();
			}

			// Custom labels carry an ID rather than a key. The detail panel is restored here too,
			// and then the load runs with the label-ID condition built by getLabelCondition.
			@Override
			protected void loadLabelTickets(long labelID) {
				if ( TabTicket.this._centerContainer.indexOf(TabTicket.this._ticketWithDetailPanel) < 0 ) {
					TabTicket.this._centerContainer.removeAll();
					TabTicket.this._centerContainer.add(_ticketWithDetailPanel);
				}
				TabTicket.this.loadLabelTickets();
			}
		};
		westContainer.add(_ticketLabelPanel);
		((CardLayout)westContainer.getLayout()).setActiveItem(_ticketLabelPanel);
		add(westContainer, westData);
	}

	// Copies the base column configs into a new list. createMain appends this list after the
	// checkbox column, so subclasses can change the columns here.
	protected List<ColumnConfig> getColumnConfigs() {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.addAll(createColumnConfigs());
		return configs;
	}

	// Static, so one timer serves every TabTicket on the page. It is created by the first
	// createLoader call that has auto refresh enabled, and nothing in this class cancels it.
	private static Timer _timer = null;
	// The timeout is in milliseconds; createLoader passes 60*1000, so it fires every minute. Each
	// tick calls doReload(null, null), which replays the last config and callback as a poll.
	private Timer createPollingTimer(int timeout) {
		UIUtils.log("Create auto-refresh timer========================");
		Timer timer = new Timer() {
			@Override
			public void run() {
				UIUtils.log("Timeout12, run ..." + new Date());
				TabTicket.this.doReload(null, null);
			}
		};
		
		timer.scheduleRepeating(timeout);
		return timer;
	}

	public void startLoader() {
		createLoader();
	}

	// Re-enables the grid and the paging toolbar after a load ends. The loader's success hook and
	// doReload's failure callback both call it. The null checks cover calls made before the
	// widgets exist.
	private void loadStopped() {
		if (_ticketGrid != null)
			_ticketGrid.enable();
		if (_ticketWithDetailPanel != null)
			_ticketWithDetailPanel.enablePagingToolBar();
	}

	
	// Idempotent: a second call returns at once, so repeated calls keep one loader and never start
	// a second timer. Loads sort on the server by COLUMN_NAMES[8], descending. Because the loader
	// reuses its load config, a bare _loader.load() repeats the last config.
	protected void createLoader() {
		if (_loader != null) {
			return;
		}
		RpcProxy proxy = getProxy();
		_loader = new BasePagingLoader(proxy, new BeanModelReader()) {
			@Override
			protected void onLoadSuccess(Object loadConfig, PagingLoadResult result) {
				super.onLoadSuccess(loadConfig, result);
				TabTicket.this.loadStopped();
			}
		};
		_loader.setRemoteSort(true);
		_loader.setSortField(COLUMN_NAMES[8]);
		_loader.setSortDir(Style.SortDir.DESC);
		_loader.setReuseLoadConfig(true);
		if (_timer == null && _autoRefreshEnabled)
			_timer = createPollingTimer(60*1000);
	}

	// The loader must exist before the ListStore binds to it, so createLoader runs first. The
	// checkbox selection model supplies the first column and is also added as a grid plugin so its
	// header checkbox works. Column COLUMN_NAMES[0] expands to fill the width, with a 150 px
	// minimum.
	protected void createMain() {
		_centerContainer = new LayoutContainer();
		_centerContainer.setLayout(new FitLayout());
		_centerContainer.setLayoutOnChange(true);
		BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		centerData.setMargins(new Margins(1));
		add(_centerContainer, centerData);
		createLoader();
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
		configs.add(selectionModel.getColumn());
		configs.addAll(getColumnConfigs());
		ListStore<BeanModel> store = new ListStore<BeanModel>(_loader);
		final ColumnModel model = new ColumnModel(configs);

		_ticketGrid = new Grid<BeanModel>(store, model);
		_ticketGrid.setLoadMask(true);
		_ticketGrid.setStripeRows(true);
		_ticketGrid.setSelectionModel(selectionModel);
		_ticketGrid.addPlugin(selectionModel);
		_ticketGrid.setAutoExpandColumn(COLUMN_NAMES[0]);
		_ticketGrid.setAutoExpandMin(150);
		_ticketGrid.setStripeRows(true);
		_ticketGrid.addListener(Events.Resize, new Listener<GridEvent>() {

			public void handleEvent(GridEvent event) {
				event.getGrid().getView().refresh(true);
			}
		});

		// A double click opens the clicked row's ticket in the detail panel. The bean is read
		// straight from the store at the event's row index.
		_ticketGrid.addListener(Events.RowDoubleClick,
				new Listener<GridEvent>() {

					public void handleEvent(GridEvent gridEvent) {
						BeanModel bm = (BeanModel) gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
						ModelTicket md = bm.getBean();
						_ticketWithDetailPanel.viewTicket(md.getTicket());
					}
				});

		// The detail panel wraps the grid. Its refresh button clears the detail content by passing
		// null.
		_ticketWithDetailPanel = getTicketWithDetailPanel(_ticketGrid);
		Button refreshButton = _ticketWithDetailPanel.getRefreshButton();
		refreshButton.addListener(Events.Select, new Listener<ButtonEvent>() {
			public void handleEvent(ButtonEvent be) {
				_ticketWithDetailPanel.refreshDetailContent(null);
			}
		});

		toolbar = createToolBar();
		UIUtils.attachHelp(toolbar , "doc/helpdesk/help/tickets_toolbar.html");
		
		_ticketWithDetailPanel.setTopComponent(toolbar);
		_centerContainer.add(_ticketWithDetailPanel);
	}

	// Detail-panel reloads run only while this tab is visible, together with a label count
	// refresh. A hidden tab calls refreshRequired instead, so it can reload when it is next shown.
	protected TicketWithDetailPanel getTicketWithDetailPanel(Grid grid) {
		return new TicketWithDetailPanel(grid) {
			@Override
			public void reloadTickets() {
				if (TabTicket.this.isVisible()) {
					TabTicket.this.reloadLabelNum();
					super.reloadTickets();
				} else
					TabTicket.this.refreshRequired();
			}
		};
	}

	// A no-op here. The TabTicketSearch built in advancedSearch overrides it to set a "refresh"
	// flag, which the search tab's Select handler checks.
	protected void refreshRequired(){
	}
	
	// The last config and callback passed in by the loader. Polls reuse them because the timer has
	// no config of its own.
	private PagingLoadConfig _pagingLoadConfig = null;
	private AsyncCallback _asyncCallback;
	// MD5 of the signature texts of the last polled page. It is null after a user-driven reload or
	// a label change.
	private String _lastTicketsSignature;
	
	// Read once when the class initialises, before any update prefix is added.
	public static final String ORIGINAL_WINDOW_TITLE = Document.get().getTitle();
	
	// Server time from the previous response. It is sent as the first entry of the ids list on
	// every request and starts at 0.
	private long	_lastLoadTime = 0;
	// Prepended to the window title when a poll brings a changed page. resetLastTicketsSignature
	// removes it.
	public static final String TITLE_PREFIX = "[Tickets Updated] ";
	private Menu menuGroup;
	private ConfirmDialog confirmDialogEditTickets;
	// Forgets the polled signature and removes every occurrence of TITLE_PREFIX from the current
	// title through replaceString.
	public void resetLastTicketsSignature() {
		_lastTicketsSignature = null;
		String old = Document.get().getTitle();
		if (old.contains(TITLE_PREFIX))
			Window.setTitle(TabTicket.replaceString(old, TITLE_PREFIX, ""));
	}
	
	// Replaces every occurrence without regular expressions. An empty or null search string, or a
	// null original, returns the original unchanged. Example: ("[Tickets Updated] Inbox",
	// TITLE_PREFIX, "") finds the prefix at 0, appends "", moves index to 18, finds nothing more
	// and appends "Inbox".
	public static String replaceString(String original, String replaceFrom,
			String replaceTo) {
		if ("".equals(replaceFrom) || null == replaceFrom || null == original)
			return original;
		int index = 0;
		StringBuffer buf = new StringBuffer(original.length());
		while (true) {
			int pos = original.indexOf(replaceFrom, index);
			if (pos == -1) {
				buf.append(original.substring(index));
				break;
			}
			buf.append(original.substring(index, pos));
			buf.append(replaceTo);
			index = pos + replaceFrom.length();
			// When a match ends exactly at the end of the string, the loop stops without another
			// search, because nothing remains to append.
			if (index != original.length())
				continue;
			break;
		}
		return buf.toString();
	}

	// A null config means an auto-refresh poll that reuses the last config and callback.
	private void doReload (Object o, AsyncCallback asyncCallback) {
		// A loader call stores its config and callback for later polls. A poll takes them back
		// from the fields instead.
		boolean isAutoPolling = (o == null);
		if (o != null) {
			_pagingLoadConfig = (PagingLoadConfig) o;
			_asyncCallback = asyncCallback;
		} else {
			o = _pagingLoadConfig;
			asyncCallback = _asyncCallback;
		}
		final AsyncCallback async = asyncCallback;
		// The ids list is [lastLoadTime] for loader calls and [lastLoadTime, 1] for polls. The
		// trailing 1 is the only thing that tells the service a request came from the timer.
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(_lastLoadTime);
		if (isAutoPolling)
			ids.add(1L);
		
		UIUtils.log("To call serviceprovider.getTickets.");
		ServiceProvider.getInstance().getTicketService().getTickets((PagingLoadConfig) o, ids,
				new AsyncCallback<TicketResponseWrapper>() {

			// A failure re-enables the grid through loadStopped. The loader callback is not called
			// on this path.
			public void onFailure(Throwable throwable) {
				UIUtils.log("getTickets.error:" + throwable);
				AppGlobal.handleRequestException(throwable);
				TabTicket.this.loadStopped();
			}
			
			public void onSuccess(final TicketResponseWrapper response) {
				UIUtils.log("getTickets.onSuccess, response.time: " + response.time + "; hasNew:" + response.hasNew);
				
				// The load time is stored even when nothing is new. If the response has no new
				// data, the method returns before the loader callback, so the store keeps its
				// current rows.
				_lastLoadTime = response.time;
				if (!response.hasNew)
					return;
				List<ModelTicket> tickets = response.tickets.getData();
				boolean toUpdate = true;
				String signature = null;
				// Only polls compute a signature. It joins every returned ticket's signature text
				// in page order and hashes the result. When two polls in a row return the same
				// tickets in the same order, the hashes match and the grid is not touched.
				if (isAutoPolling) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < tickets.size(); i++)
						sb.append(tickets.get(i).getTicket().getSignatureText());
					signature = AppGlobal.md5(sb.toString());
					if (signature.equals(_lastTicketsSignature))
						toUpdate = false;
				}
				UIUtils.log("toUpdate:" + toUpdate + "; LastSig:" + _lastTicketsSignature + "; new signature:"+signature);
				if (toUpdate) {
					// The title gets the prefix only when a signature was already recorded, which
					// is not the case right after a reset. A null title becomes just the prefix,
					// and a title that already holds the prefix is left alone.
					if (_lastTicketsSignature != null && Document.get() != null) {
						String old = Document.get().getTitle();
						UIUtils.log("Existing windows title:" + old);
						if (old == null) {
							Window.setTitle(TabTicket.TITLE_PREFIX);
						}
						else if (!old.contains(TabTicket.TITLE_PREFIX))
							Window.setTitle(TabTicket.TITLE_PREFIX + old);
					}
					UIUtils.log("To call async.onSuccess(tickets)");
					// Handing the page to the loader's callback is what fills the store and fires
					// the loader's success hook. The detail panel is then given the loader.
					async.onSuccess(response.tickets);
					if (_ticketWithDetailPanel != null)
						_ticketWithDetailPanel.setLoader(_loader);
				} else
					UIUtils.log("NO need to update grid.");
				// Only polls record the signature, so user loads never change the baseline that
				// later polls compare against.
				if (isAutoPolling)
					_lastTicketsSignature = signature;
				UIUtils.log("LastSig:" + _lastTicketsSignature);
			}
		});
	}
	// Every loader load arrives here with a non-null config, so it takes the non-polling path in
	// doReload.
	protected RpcProxy getProxy() {
		RpcProxy proxy = new RpcProxy() {

			@Override
			protected void load(Object o, final AsyncCallback asyncCallback) {
				doReload(o, asyncCallback);
			}
		};
		return proxy;
	}

	// Each status menu item sets the button's HTML, its icon and its "filter" data key, then
	// reloads. The key, not the visible text, is what getFilterCondition reads. The button starts
	// on "unclosed". Clicking the main part only reloads with the current key.
	private SplitButton createFilterButton() {
		final SplitButton filterButton = new SplitButton(
				"<span class=\"label-filter-notifier\">"
						+ AppGlobal.getAppConstants().filter()
						+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
						+ AppGlobal.getAppConstants().unclosed(),
						new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent event) {
						TabTicket.this.reloadTickets();
					}
				});
		filterButton.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.unclosed()));
		filterButton.setData("filter", "unclosed");
		Menu menu = new Menu();
		MenuItem itemFilter = new MenuItem(AppGlobal.getAppConstants()
				.advancedFilter()
				+ "...", new SelectionListener<MenuEvent>() {

					// The advanced filter menu item opens the filter card and disables this button
					// until the filter panel's close tool re-enables it.
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.showFilterPanel();
						filterButton.setEnabled(false);
			}
		});
		itemFilter.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE
				.filter()));
		menu.add(itemFilter);
		menu.add(new SeparatorMenuItem());
		MenuItem itemAll = new MenuItem(AppGlobal.getAppConstants().noFilter(),
				new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent event) {
						filterButton
								.setHtml("<span class=\"label-filter-notifier\">"
										+ AppGlobal
												.getAppConstants().filter()
										+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
										+ ((MenuItem) event.getItem())
												.getHtml());
						filterButton.setIcon(AbstractImagePrototype
								.create(ClientBundle.INSTANCE.all()));
						// getFilterCondition has no branch for "all", so this choice adds no
						// status or date condition at all.
						filterButton.setData("filter", "all");
						TabTicket.this.reloadTickets();
					}
				});
		itemAll.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE
				.all()));
		menu.add(itemAll);
		menu.add(new SeparatorMenuItem());
		MenuItem itemUnClosed = new MenuItem(AppGlobal.getAppConstants()
				.unclosed(), new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent event) {
						filterButton
								.setHtml("<span class=\"label-filter-notifier\">"
										+ AppGlobal
												.getAppConstants().filter()
										+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
										+ ((MenuItem) event.getItem())
												.getHtml());
						filterButton.setIcon(AbstractImagePrototype
								.create(ClientBundle.INSTANCE.unclosed()));
						filterButton.setData("filter", "unclosed");
						TabTicket.this.reloadTickets();
					}
				});
		itemUnClosed.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.unclosed()));
		menu.add(itemUnClosed);
		MenuItem itemSolved = new MenuItem(AppGlobal.getAppConstants()
				.statusSolved(), new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent event) {
				filterButton.setHtml("<span class=\"label-filter-notifier\">"
						+ AppGlobal.getAppConstants().filter()
						+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
						+ ((MenuItem) event.getItem()).getHtml());
				filterButton.setIcon(AbstractImagePrototype
						.create(ClientBundle.INSTANCE.solved()));
				filterButton.setData("filter", "solved");
				TabTicket.this.reloadTickets();
			}
		});
		itemSolved.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE
				.solved()));
		menu.add(itemSolved);
		MenuItem itemClosed = new MenuItem(AppGlobal.getAppConstants()
				.txtClosed(), new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent event) {
						filterButton
								.setHtml("<span class=\"label-filter-notifier\">"
										+ AppGlobal
												.getAppConstants().filter()
										+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
										+ ((MenuItem) event.getItem())
												.getHtml());
						filterButton.setIcon(AbstractImagePrototype
								.create(ClientBundle.INSTANCE.closed()));
						filterButton.setData("filter", "closed");
						TabTicket.this.reloadTickets();
					}
				});
		itemClosed.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.closed()));
		menu.add(itemClosed);

		MenuItem itemOpen = new MenuItem(
				AppGlobal.getAppConstants().statusOpen(),
				new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent event) {
						filterButton
								.setHtml("<span class=\"label-filter-notifier\">"
										+ AppGlobal
												.getAppConstants().filter()
										+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
										+ ((MenuItem) event.getItem())
												.getHtml());
						filterButton.setIcon(AbstractImagePrototype
								.create(ClientBundle.INSTANCE.open()));
						filterButton.setData("filter", "open");
						TabTicket.this.reloadTickets();
					}
				});
		itemOpen.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.open()));
		menu.add(itemOpen);
		MenuItem itemOnHold = new MenuItem(AppGlobal.getAppConstants()
				.txtOnHold(), new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent event) {
						filterButton
								.setHtml("<span class=\"label-filter-notifier\">"
										+ AppGlobal
												.getAppConstants().filter()
										+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
										+ ((MenuItem) event.getItem())
												.getHtml());
						filterButton.setIcon(AbstractImagePrototype
								.create(ClientBundle.INSTANCE.onHold()));
						filterButton.setData("filter", "on_hold");
						TabTicket.this.reloadTickets();
					}
				});
		itemOnHold.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.onHold()));
		menu.add(itemOnHold);
		menu.add(new SeparatorMenuItem());
		// "last_week" and "last_month" filter on creation date against now minus 7 or 30 days,
		// computed at reload time.
		MenuItem itemLastWeek = new MenuItem(AppGlobal.getAppConstants()
				.txtLastWeek(), new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent event) {
						filterButton
								.setHtml("<span class=\"label-filter-notifier\">"
										+ AppGlobal
												.getAppConstants().filter()
										+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
										+ ((MenuItem) event.getItem())
												.getHtml());
						filterButton.setIcon(AbstractImagePrototype
								.create(ClientBundle.INSTANCE.lastWeek()));
						filterButton.setData("filter", "last_week");
						TabTicket.this.reloadTickets();
					}
				});
		itemLastWeek.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.lastWeek()));
		menu.add(itemLastWeek);
		MenuItem itemLastMonth = new MenuItem(AppGlobal.getAppConstants()
				.txtLastMonth(), new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent event) {
						filterButton
								.setHtml("<span class=\"label-filter-notifier\">"
										+ AppGlobal
												.getAppConstants().filter()
										+ ":</span><span class=\"label-filter-notifier-splitter\">&nbsp;</span>"
										+ ((MenuItem) event.getItem())
												.getHtml());
						filterButton.setIcon(AbstractImagePrototype
								.create(ClientBundle.INSTANCE.lastMonth()));
						filterButton.setData("filter", "last_month");
						TabTicket.this.reloadTickets();
					}
				});
		itemLastMonth.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.lastMonth()));
		menu.add(itemLastMonth);

		filterButton.setMenu(menu);
		return filterButton;
	}

	// Pressing Enter in the subject field and clicking the search button both lead to
	// searchTickets, which ignores blank text. The dropdown opens advanced search with no keyword.
	protected HorizontalPanel createFilterSet() {
		_filterButton = createFilterButton();
		searchField = new TextField<String>();
		searchField.setEmptyText(AppGlobal.getAppConstants().filterBySubject());
		searchField.setToolTip(AppGlobal.getAppConstants().filterBySubject());
		searchField.setBorders(false);
		searchField.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent evt) {
				if (evt.getKeyCode() == KeyCodes.KEY_ENTER)
					searchTickets();
					
			}
		});
		
		SplitButton btnSearch = new SplitButton(
				AppGlobal.getAppConstants().txtSearch(),
				new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent event) {
						searchTickets();
					}
				});
		Menu menuSearch = new Menu();
		MenuItem itemAdvancedSearch = new MenuItem(AppGlobal.getAppConstants().txtAdvancedSearch(), new SelectionListener<MenuEvent>() {
			@Override
			public void componentSelected(MenuEvent menuEvent) {
				advancedSearch();
			}
		});		
		itemAdvancedSearch.setIconStyle("icon-item-advanced-search");
		itemAdvancedSearch.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.search()));
		menuSearch.add(itemAdvancedSearch);
		btnSearch.setMenu(menuSearch);
		btnSearch.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.search()));
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName("ticket-search-box");
		hp.setSpacing(0);
		hp.add(_filterButton);
		hp.add(searchField);
		hp.add(btnSearch);

		return hp;
	}

	// The type menu is filled at once from the initial data's ticket types. Choosing a type opens
	// a create-ticket tab for that type.
	protected void addCreateTicketButton(ToolBar toolbar) {
		createTicketButton = new Button(AppGlobal.getAppConstants()
				.txtCreateNew()
				+ "...");
		createTicketButton.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.createNew()));
		_typeMenu = new Menu();
		createTicketButton.setMenu(_typeMenu);
		toolbar.add(createTicketButton);
		createTicketTypeMenu();
	}

	protected void addDeleteTicketButton(ToolBar toolbar) {
		Button btnDelete = new Button(
				AppGlobal.getAppConstants().txtDelete(),
				new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent event) {
						TabTicket.this.deleteTickets();
					}
				});
		btnDelete.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.delete()));
		toolbar.add(btnDelete);
	}

	// Label menu items are fetched lazily on mouse-over and cached through the tab's "labels" data
	// flag. The menu is 250 px wide.
	protected void addLabelButton(ToolBar toolbar) {
		applyLabelButton = new Button(AppGlobal.getAppConstants().txtLabel());
		final Menu labelMenu = new Menu();
		labelMenu.setWidth(250);
		applyLabelButton.setMenu(labelMenu);
		applyLabelButton.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.label()));
		applyLabelButton.addListener(Events.OnMouseOver,
				new Listener<ComponentEvent>() {

					public void handleEvent(ComponentEvent be) {
						TabTicket.this.loadLabels(labelMenu);
					}
				});
		// Every time the menu opens, check items are enabled only when rows are selected, and all
		// of them are unchecked first. With exactly one row selected, the items matching the
		// detail panel ticket's labels by ID are checked again. Non-check items tagged itemName
		// "apply" follow the same enablement.
		labelMenu.addListener(Events.Show, new Listener<MenuEvent>() {
			public void handleEvent(MenuEvent be) {
				List<BeanModel> selection = _ticketGrid.getSelectionModel().getSelectedItems();
				int selSize = selection == null ? 0 : selection.size();
				int n = labelMenu.getItemCount();
				for (int i = 0; i < n; i++) {
					if (!(labelMenu.getItem(i) instanceof CheckMenuItem)) {
						if ("apply".equals(labelMenu.getItem(i).getData("itemName")))
							labelMenu.getItem(i).setEnabled(selSize > 0);
						continue;
					}
					CheckMenuItem mi = (CheckMenuItem) labelMenu.getItem(i);
					mi.setEnabled(selSize > 0);
					mi.setChecked(false);
					if (selSize == 1) {
						Ticket ticket = _ticketWithDetailPanel.getTicket();
						List<TicketLabel> labels = ticket.getLabels();
						if (labels == null)
							continue;
						for (TicketLabel label : labels) {
							if (mi.getData("label") != null
									&& label.getID() == ((TicketLabel) mi
											.getData("label")).getID()) {
								mi.setChecked(true);
								break;
							}
						}
					}
				}
			}
		});
		toolbar.add(applyLabelButton);
	}

	// Admin and root users always get the button. A technician gets it only when the technician
	// permission exists and allows closing tickets. Anyone else gets neither the button nor its
	// separator.
	protected void addCloseTicketButton(ToolBar toolbar) {
		int role = AppGlobal.getCurrentUser().getRole();
		PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
		if (role == User.ROLE_ADMIN || role == User.ROLE_ROOT || (role == User.ROLE_TECHNICIAN && permission != null && permission.getPermissionEdit().canCloseTicket())) {
			Button itemClose = new Button(AppGlobal.getAppConstants().close(), 
					new SelectionListener<ButtonEvent>() {
						public void componentSelected(ButtonEvent buttonEvent) {
							TabTicket.this.closeTickets();
						}
					});
			toolbar.add(new SeparatorToolItem());
			toolbar.add(itemClose);
			itemClose.setData("group", "ticket");
		}
	}

	protected void addEditButton(ToolBar toolbar) {
		bulkEditButton = new Button(AppGlobal.getAppConstants().bulkEdit(),
				new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent buttonEvent) {
						TabTicket.this.editTickets();
					}
				});
		bulkEditButton.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.edit()));
		toolbar.add(bulkEditButton);
	}

	// Reads the agents menu: checked items holding a User become assignees, and a checked item
	// holding the string "super" sets the assign-to-super flag. Unchecked items are ignored.
	private void assignAgents(Menu menu) {
		int itemCount = menu.getItemCount();
		final ArrayList<User> users = new ArrayList<User>();
		boolean assignToSuper = false;
		for (int i = 0; i < itemCount; i++) {
			if (menu.getItem(i) instanceof CheckMenuItem) {
				CheckMenuItem cmi = (CheckMenuItem) menu.getItem(i);
				if (cmi.isChecked()) {
					Object o = cmi.getData("agent");
					if (o instanceof User)
						users.add((User) o);
					else if ("super".equals(o))
						assignToSuper = true;
				}
			}
		}
		assignTickets(users, assignToSuper);
	}

	// Items stay open on click so several agents can be toggled. Any click sets the tab's
	// "agentSelected" flag, which the assign button's blur handler checks before assigning.
	private void addAgentsMenuItem(Menu menu, User user, boolean enabled) {
		String menuItemName = user.getName();
		CheckMenuItem item = new CheckMenuItem(menuItemName);		
		item.setData("agent", user);
		item.setHideOnClick(false);
		item.addSelectionListener(new SelectionListener<MenuEvent>() {
			@Override
			public void componentSelected(MenuEvent menuEvent) {
				TabTicket.this.setData("agentSelected", "true");
			}
		});
		item.setEnabled(enabled);		
		menu.add(item);
	}
	
	// Builds the menu in this order: a "super" item (sub-customers only, labelled with the super
	// customer's name when known), a separator, the current user, a separator when more than one
	// agent exists, and then the other agents. Collections.sort orders the list passed in, in
	// place, and the current user is skipped by ID.
	private void refreshAgentsMenu(Menu agentsMenu, List<ModelUser> agents) {
		List<BeanModel> selection = _ticketGrid.getSelectionModel().getSelectedItems();
		boolean enabled = selection.size() > 0;
		if (AppGlobal.getCustomer().isSub()) {
			String s = "super";
			if (AppGlobal.getSuperCustomer() != null)
				s = AppGlobal.getSuperCustomer().getName();
			CheckMenuItem item = new CheckMenuItem(s);
			item.setData("agent", "super");
			item.setHideOnClick(false);
			item.addSelectionListener(new SelectionListener<MenuEvent>() {
				@Override
				public void componentSelected(MenuEvent menuEvent) {
					TabTicket.this.setData("agentSelected", "true");
				}
			});
			item.setEnabled(enabled);
			agentsMenu.add(item);
		}
		if (AppGlobal.getCustomer().isSub())
			agentsMenu.add(new SeparatorMenuItem());

		User currentUser = (User)ClientState.getInstance().getUser();
		addAgentsMenuItem(agentsMenu, currentUser, enabled);
		if (agents != null && agents.size() > 0) {
			if (agents.size() > 1)
				agentsMenu.add(new SeparatorMenuItem());
			Collections.sort(agents);
			for (ModelUser agent : agents) {
				if (agent.getUser().getId() == currentUser.getId()) continue;
				addAgentsMenuItem(agentsMenu, agent.getUser(), enabled);
			}
		}
	}

	// Clearing the cache flag makes the next mouse-over on the assign button fetch the technicians
	// again.
	public void reloadAgentsMenu() {
		setData("agents", "false");
	}
	
	// The flag is set to "true" as soon as the request is sent, so hovering again during the fetch
	// does not start a second one. After a failed fetch the menu stays empty until
	// reloadAgentsMenu clears the flag.
	private void loadAgents(final Menu labelMenu) {
		if (getData("agents") == null
				|| !"true".equals(getData("agents"))) {
			labelMenu.removeAll();
			ServiceProvider.getInstance()
					.getUserService()
					.getAllTechnicians(
							new LogoutCallback<ArrayList<ModelUser>>() {
								@Override
								public void onFailure(Throwable throwable) {
									AppGlobal
											.handleRequestException(throwable);
								}

								@Override
								public void doSuccess(
										ArrayList<ModelUser> modelUsers) {
									TabTicket.this.refreshAgentsMenu(labelMenu,
											modelUsers);
								}
							});
			setData("agents", "true");
		}
	}

	// Each item carries a "group" data tag that refreshMoreMenu uses to enable or relabel it.
	// Every mouse-over re-evaluates the items and loads the group submenu if needed.
	protected void addMoreActionButton(ToolBar toolbar) {
		Button moreButton = new Button(AppGlobal.getAppConstants().more());
		moreButton.setIconStyle("icon-btn-more");
		Menu menu = new Menu();
		moreButton.setMenu(menu);
		moreButton.addListener(Events.OnMouseOver,
				new Listener<ComponentEvent>() {
					public void handleEvent(ComponentEvent be) {
						TabTicket.this.refreshMoreMenu(menu);
						TabTicket.this.initGroupMenu();
					}
				});
		MenuItem itemSolved = new MenuItem(
				AppGlobal.getAppConstants().resolved(),
				new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.resolveTickets();
					}
				});
		menu.add(itemSolved);
		itemSolved.setData("group", "ticket");
		menu.add(new SeparatorMenuItem());
		MenuItem itemReportSpam = new MenuItem(
				AppGlobal.getAppConstants().reportSpam(),
				new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.reportSpams();
					}
				});
		itemReportSpam.setData("group", "ticket");
		menu.add(itemReportSpam);
		
		MenuItem itemUnreportSpam = new MenuItem(
				AppGlobal.getAppConstants().notSpam(),
				new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.unreportSpams();
					}
				});
		menu.add(itemUnreportSpam);
		itemUnreportSpam.setData("group", "spam");
		MenuItem itemNotTicket = new MenuItem(
				AppGlobal.getAppConstants().notTicket(),
				new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.applyNotTicket();
					}
				});
		menu.add(itemNotTicket);
		itemNotTicket.setData("group", "non-ticket");
		
		MenuItem itemEmpty = new MenuItem(
				AppGlobal.getAppConstants().empty(),
				new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.applyEmpty();
					}
				});
		menu.add(itemEmpty);
		itemEmpty.setData("group", "draft");
		MenuItem itemRestore = new MenuItem(
				"Restore",
				new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.applyRestore();
					}
				});
		menu.add(itemRestore);
		itemRestore.setData("group", "restore");
		menu.add(new SeparatorMenuItem());
		MenuItem itemGroup = new MenuItem(AppGlobal.getAppConstants().group());
		menu.add(itemGroup);
		menuGroup = new Menu();
		itemGroup.setSubMenu(menuGroup);

		toolbar.add(moreButton);
	}

	public void reloadGroupMenu() {
		setData("groups", "false");
	}
	// Two flags guard the group fetch. The menu's "loading" flag blocks overlapping requests, and
	// the tab's "groups" flag caches the result. The cache flag is set only on success, so a
	// failed fetch is retried on the next hover.
	private void initGroupMenu() {
		if ("true".equals(menuGroup.getData("loading")))
			return;
		if (!"true".equals(getData("groups"))) {
			menuGroup.removeAll();
			menuGroup.setData("loading", "true");
			AsyncCallback<ArrayList<Group>> async = new LogoutCallback<ArrayList<Group>>() {
				@Override
				public void onFailure(Throwable throwable) {
					menuGroup.setData("loading", "false");
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(ArrayList<Group> groups) {
					menuGroup.setData("loading", "false");
					TabTicket.this.setData("groups", "true");
					if (groups != null && groups.size() > 0) {
						for (final Group group : groups) {
							MenuItem item = new MenuItem(group.getName(), new SelectionListener<MenuEvent>() {
								public void componentSelected(MenuEvent menuEvent) {
									applyTicketGroup(group);
								}
							});
							menuGroup.add(item);
						}
					}
				}
			};
			ServiceProvider.getInstance().getMainService().getGroups(async);
		}
	}
	
	// Sends one SET_GROUP rule action for the IDs of all selected tickets. A null reply string is
	// shown as a failure alert, and any non-null reply reloads.
	private void applyTicketGroup(Group group) {
		final List<Ticket> tickets = getSelectedTickets();
		if (tickets == null || tickets.size() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().confirmSelectItems());
			return;
		}

		long[] ids = new long[tickets.size()];
		int i = 0;
		for (Ticket ticket : tickets) {
			ids[i++] = ticket.getID();
		}
		TicketsEditCondition condition = new TicketsEditCondition();
		TicketRuleAction action = new TicketRuleAction();
		action.setAction(TicketRuleAction.Action.SET_GROUP);
		action.setValue(group);
		condition.addAction(action);

		LogoutCallback<String> callback = new LogoutCallback<String>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(final String ticket) {
				if (ticket == null)
					AppGlobal.alert("Failed");
				else
					reloadTickets();
			}
		};
		ServiceProvider.getInstance().getTicketService().editTickets(ids, condition, callback);
	}

	// Needs a selection and a confirmation. The exact reply "succeed" reloads the list. Any other
	// reply text is shown to the user as-is.
	private void closeTickets() {
		ArrayList<Ticket> tickets = getSelectedTickets();
		if (tickets == null || tickets.size() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().confirmSelectItems());
			return;
		}
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmCloseTicket()))
			return;
		ServiceProvider.getInstance().getTicketService().closeTickets(tickets,
				new LogoutCallback<String>() {

					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(String s) {
						if ("succeed".equals(s))
							reloadTickets();
						else
							AppGlobal.alert(s);
					}
				});
	}

	// Same flow as closeTickets, but it asks the resolve confirmation and calls resolveTickets.
	private void resolveTickets() {
		ArrayList<Ticket> tickets = getSelectedTickets();
		if (tickets == null || tickets.size() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().confirmSelectItems());
			return;
		}
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmResoveTicket()))
			return;
		ServiceProvider.getInstance().getTicketService().resolveTickets(tickets,
				new LogoutCallback<String>() {

					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(String s) {
						if ("succeed".equals(s))
							reloadTickets();
						else
							AppGlobal.alert(s);
					}
				});
	}

	// Assignment is not tied to a menu click. It runs when the button loses focus while the menu
	// is hidden, and only if an item was toggled since the last run. The "agentSelected" flag is
	// then reset.
	protected void addAssignButton(ToolBar toolbar) {
		Button btnAssignTo = new Button(
				AppGlobal.getAppConstants().assignTo());
		final Menu menu = new Menu();
		menu.setWidth(250);
		btnAssignTo.setIcon(AbstractImagePrototype
				.create(ClientBundle.INSTANCE.assignTo()));
		btnAssignTo.addListener(Events.OnMouseOver,
				new Listener<ComponentEvent>() {
					public void handleEvent(ComponentEvent be) {
						TabTicket.this.loadAgents(menu);
					}
				});
		btnAssignTo.addListener(Events.OnBlur, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				if (menu.isVisible())
					return;
				if ("true".equals(TabTicket.this
						.getData("agentSelected")))
					assignAgents(menu);
				TabTicket.this.setData("agentSelected", "false");
			}
		});
		// When the menu opens, items are enabled only with a selection and all are unchecked. For
		// a single selection the detail panel's ticket pre-checks the "super" item when the ticket
		// is super, and pre-checks each agent whose ID is among its assigned techs.
		menu.addListener(Events.Show, new Listener<MenuEvent>() {
			public void handleEvent(MenuEvent be) {
				List<BeanModel> selection = _ticketGrid.getSelectionModel()
						.getSelectedItems();
				int selSize = selection == null ? 0 : selection.size();
				int n = menu.getItemCount();
				for (int i = 0; i < n; i++) {
					if (!(menu.getItem(i) instanceof CheckMenuItem)) {
						continue;
					}
					CheckMenuItem mi = (CheckMenuItem) menu.getItem(i);
					mi.setEnabled(selSize > 0);
					mi.setChecked(false);
					if (selSize == 1) {
						Ticket ticket = _ticketWithDetailPanel.getTicket();
						HashSet<User> agents = ticket.getAssignTechs();
						Object o = mi.getData("agent");
						if (o instanceof String && "super".equals(o) && ticket.isSuper()) {
							mi.setChecked(true);
						}
						if (agents == null)
							continue;
						for (User agent : agents) {
							if (o != null && o instanceof User
									&& ((User) o).getId() == agent.getId()) {
								mi.setChecked(true);
								break;
							}
						}
					}
				}
			}
		});
		btnAssignTo.setMenu(menu);
		toolbar.add(btnAssignTo);
	}

	// Returns a button wired to reportSpams. The caller decides where it is placed.
	protected Button createReportSpamButton() {
		Button btnReportSpam = new Button(
				AppGlobal.getAppConstants().reportSpam(),
				new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent event) {
						TabTicket.this.reportSpams();
					}
				});
		return btnReportSpam;
	}
	
	protected Button createUnreportSpamButton() {
		Button btnNotSpam = new Button(
			AppGlobal.getAppConstants().notSpam(),
			new SelectionListener<ButtonEvent>() {
				public void componentSelected(ButtonEvent event) {
					TabTicket.this.unreportSpams();
				}
			});
		return btnNotSpam;
	}
	
	// Each optional button is added right after its own separator. setItemVisibleBefore depends on
	// that order when it hides the separator together with the button. The close button adds its
	// own separator only when it is shown.
	protected ToolBar createToolBar() {
		ToolBar toolbar = new ToolBar();
		toolbar.add(createFilterSet());
		if (AppGlobal.canAddProblem()) {
			toolbar.add(new SeparatorToolItem());
			addCreateTicketButton(toolbar);
		}
		if (AppGlobal.canDeleteTicket()) {
			toolbar.add(new SeparatorToolItem());
			addDeleteTicketButton(toolbar);
		}
		toolbar.add(new SeparatorToolItem());
		addLabelButton(toolbar);
		if (AppGlobal.canEditTicket()) {
			toolbar.add(new SeparatorToolItem());
			addEditButton(toolbar);
		}
		addCloseTicketButton(toolbar);
		toolbar.add(new SeparatorToolItem());
		addAssignButton(toolbar);
		toolbar.add(new SeparatorToolItem());
		addMoreActionButton(toolbar);

		storageExceedMsg = createStorageExceedMessage(); 
		toolbar.add(storageExceedMsg);
		storageExceedMsg.setVisible(false);
		
		return toolbar;
	}

	public Label createStorageExceedMessage() {
		Label l = new Label("Storage exceeds the max value. ");
		l.setStyleName("msg-error");
		return l;
	}
	
	// Only the spam label (mark 100) and the trash label (mark 101) can be emptied; in any other
	// view the action does nothing. These values match the MARK conditions in getLabelCondition.
	// On success the customer is fetched again to refresh storage state, and the list reloads.
	private void applyEmpty() {
		short mark = -1;
		if ("spam".equals(_ticketLabelPanel.getLabel()))
			mark = 100;
		else if ("trash".equals(_ticketLabelPanel.getLabel()))
			mark = 101;
		if (mark == -1)
			return;
		ServiceProvider.getInstance().getTicketService().empty(mark, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(String s) {
				TabTicket.this.updateStorageAndRefreshToolBar();
				TabTicket.this.reloadTickets();
			}
		});
	}
	
	// Mark 0 is the value applyNotTicket uses to turn tickets back into tickets, and
	// getLabelCondition filters on no mark-0 view.
	private void applyRestore() {
		short mark = (short) 0;
		updateTicketMark(mark);
	}
	// Toggles by view. In the non_ticket view the selected tickets get mark 0. Anywhere else they
	// get 1, which is the value the non_ticket view filters on.
	private void applyNotTicket() {
		boolean ticketView = !"non_ticket".equals(_ticketLabelPanel.getLabel());
		short mark = ticketView ? (short) 1 : (short) 0;

		updateTicketMark(mark);
	}
	// The mark is set on the selected Ticket objects before they are sent. An empty selection
	// returns quietly with no alert.
	private void updateTicketMark(short mark) {
		ArrayList<Ticket> tickets = getSelectedTickets();
		if (tickets == null || tickets.size() == 0)
			return;
		for (Ticket t : tickets)
			t.setMarkAs(mark);
		ServiceProvider.getInstance().getTicketService().updateMark(tickets, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(String s) {
				reloadTicketGrid();
			}
		});
	}
	
	// The four built-in types get their translated name; any other type shows its own name.
	private void createTicketTypeMenu() {
		// The menu is cleared first, so calling this again never duplicates items. A null or empty
		// type list leaves the menu empty.
		_typeMenu.removeAll();
		List<TicketType> ticketTypes = HelpDesk.getInitialData().ticketTypes;
		if (ticketTypes != null && ticketTypes.size() > 0) {
			for (final TicketType type : ticketTypes) {
				final String itemName;
				if (type.getID() == TicketType.TYPE_REQUEST)
					itemName = AppGlobal.getAppConstants().typeRequest();
				else if (type.getID() == TicketType.TYPE_PROBLEM)
					itemName = AppGlobal.getAppConstants().typeProblem();
				else if (type.getID() == TicketType.TYPE_INCIDENT)
					itemName = AppGlobal.getAppConstants().typeIncident();
				else if (type.getID() == TicketType.TYPE_TASK)
					itemName = AppGlobal.getAppConstants().typeTask();
				else
					itemName = type.getName();
				MenuItem item = new MenuItem(itemName,
						new SelectionListener<MenuEvent>() {
							public void componentSelected(MenuEvent menuEvent) {
								// Each item captures its own display name and type ID for the
								// create dialog.
								TabTicket.this.createNewTicketDialog(itemName,
										type.getID());
							}
						});
				_typeMenu.add(item);
			}
		}
	}

	// Collects the TicketLabel objects of the checked items, then hands them to the list overload.
	private void applyLabels(Menu labelMenu) {
		int itemCount = labelMenu.getItemCount();
		List<TicketLabel> labels = new ArrayList<TicketLabel>();
		for (int i = 0; i < itemCount; i++) {
			if (labelMenu.getItem(i) instanceof CheckMenuItem) {
				final CheckMenuItem cmi = (CheckMenuItem) labelMenu.getItem(i);
				if (cmi.isChecked())
					labels.add((TicketLabel) cmi.getData("label"));
			}
		}
		applyLabels(labels);
	}

	// With one row selected, nothing is sent when the ticket has no labels and none are checked,
	// or when the counts match and every current label is in the checked list (List.contains, so
	// TicketLabel equality). Example: current {A, B} and checked [B, A] means nothing is sent.
	// With several rows the labels are always sent, even an empty list.
	private void applyLabels(List<TicketLabel> labels) {
		List<BeanModel> selection = _ticketGrid.getSelectionModel().getSelectedItems();
		if (selection.size() == 0)
			return;
		if (selection.size() == 1) {
			Ticket ticket = _ticketWithDetailPanel.getTicket();
			List<TicketLabel> tlabels = ticket.getLabels();
			if (tlabels == null || tlabels.size() == 0) {
				if (labels.size() == 0)
					return;
			} else if (labels.size() == tlabels.size()) {
				boolean same = true;
				for (TicketLabel l : tlabels) {
					if (!labels.contains(l)) {
						same = false;
						break;
					}
				}
				if (same)
					return;
			}
		}
		List<Ticket> tickets = new ArrayList<Ticket>();
		for (BeanModel bm : selection) {
			ModelTicket md = (ModelTicket) bm.getBean();
			tickets.add(md.getTicket());
		}
		ArrayList<Long> ticketIds = new ArrayList<Long>();
		for (Ticket ticket : tickets)
			ticketIds.add(ticket.getID());
		ArrayList<Long> labelIds = new ArrayList<Long>();
		for (TicketLabel label : labels)
			labelIds.add(label.getID());

		ServiceProvider.getInstance().getLabelService()
				.applyLabels(labelIds, ticketIds,
						new LogoutCallback<String>() {

							@Override
							public void onFailure(Throwable throwable) {
								AppGlobal.handleRequestException(throwable);
							}

							@Override
							public void doSuccess(String s) {
								// On success the detail panel re-reads its current ticket, so the
								// new labels are shown. Any reply other than "succeed" gives the
								// generic failure alert.
								if ("succeed".equals(s)) {
									_ticketWithDetailPanel
											.refreshDetailContent(_ticketWithDetailPanel
													.getTicket());
									reloadLabelNum();
								} else {
									AppGlobal.alert(AppGlobal
											.getAppConstants()
											.applyLabelsFailed());
								}
							}
						});
	}

	// Same lazy pattern as loadAgents. The cache flag is set when the request leaves, and
	// reloadTicketLabels(true) clears it.
	protected void loadLabels(final Menu labelMenu) {
		if (getData("labels") == null
				|| !"true".equals(getData("labels"))) {
			labelMenu.removeAll();
			ServiceProvider
					.getInstance()
					.getLabelService()
					.getLabels(
							new LogoutCallback<ArrayList<TicketLabel>>() {

								@Override
								public void onFailure(Throwable throwable) {
									AppGlobal
											.handleRequestException(throwable);
								}

								@Override
								public void doSuccess(
										ArrayList<TicketLabel> labels) {
									refreshLabelMenu(labelMenu, labels);
								}
							});
			setData("labels", "true");
		}
	}

	// A separator goes in whenever the kind changes between customer labels and other labels.
	// Example: [C1, C2, P1], where C is a TicketCustomerLabel, gives C1, C2, separator, P1. Names
	// are HTML-escaped, and customer labels get a global suffix. "Save Changes" and the manage
	// entry are always added, after a trailing separator.
	private void refreshLabelMenu(Menu labelMenu, List<TicketLabel> labels) {
		if (labels != null && labels.size() > 0) {
			List<BeanModel> selection = _ticketGrid.getSelectionModel()
					.getSelectedItems();
			int size = selection.size();
			int flag = -1;
			for (final TicketLabel label : labels) {
				boolean isCustomer = label instanceof TicketCustomerLabel;
				int iFlag = isCustomer ? 0 : 1;
				if (flag == -1)
					flag = iFlag;
				if (flag != iFlag) {
					labelMenu.add(new SeparatorMenuItem());
					flag = iFlag;
				}
				String menuItemName = isCustomer ? SafeHtmlUtils.htmlEscape(label.getName())
						+ "<span style=\"font-size:10px;color:rgb(225,155,155)\">-("
						+ AppGlobal.getAppConstants()
								.global() + ")</span>" : SafeHtmlUtils.htmlEscape(label.getName());
				CheckMenuItem item = new CheckMenuItem(menuItemName);				
				item.setData("label", label);
				item.setHideOnClick(false);
				item.setEnabled(size > 0);

				labelMenu.add(item);
			}
			if (labelMenu.getItemCount() > 0) {
				labelMenu.add(new SeparatorMenuItem());
			}
		}
		MenuItem mi;
		mi = new MenuItem("Save Changes", new SelectionListener<MenuEvent>() {
			@Override
			public void componentSelected(MenuEvent menuEvent) {
				applyLabels(labelMenu);
			}
		});
		labelMenu.add(mi);		
		mi = new MenuItem(
				AppGlobal.getAppConstants()
						.manageLabels(),
				new SelectionListener<MenuEvent>() {

					public void componentSelected(MenuEvent menuEvent) {
						TabTicket.this.manageLabels();
					}
				});
		labelMenu.add(mi);
	}

	// After sorting, the label panel reloads but the toolbar menu cache is kept. Adding or
	// deleting a label also clears that cache, so the menu is rebuilt.
	private void manageLabels() {
		LabelManagePanel p = new LabelManagePanel() {
			@Override
			protected void sortLabelsCallback() {
				super.sortLabelsCallback();
				TabTicket.this.reloadTicketLabels(false);
			}

			@Override
			protected void addLabelCallback(TicketLabel label) {
				super.addLabelCallback(label);
				TabTicket.this.reloadTicketLabels(true);
			}

			@Override
			protected void deleteLabelCallback() {
				super.deleteLabelCallback();
				TabTicket.this.reloadTicketLabels(true);
			}
		};
		ConfirmDialog confirmDialog = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
			}
		};
		confirmDialog.setAutoSize(false);
		confirmDialog.setSize(700, 460);
		confirmDialog.setLayout(new FitLayout());
		confirmDialog.hideOkButton();
		confirmDialog.setHeadingHtml(AppGlobal
				.getAppConstants().manageLabels());
		confirmDialog.show();
	}
	// A null set never matches. Otherwise the sizes must be equal and each set member's ID must
	// occur in the list. Example: IDs {1, 2} against [2, 1] give true, and {1, 2} against [1, 3]
	// give false.
	private static boolean sameAgents(HashSet<User> ts, List<User> agents) {
		if (ts == null)
			return false;
		if (ts.size() != agents.size())
			return false;
		for (User u : ts) {
			long id = u.getId();
			boolean found = false;
			for (User mu : agents) {
				if (id == mu.getId()) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}
	protected void assignTickets(ArrayList<User> agents, boolean assignToSuper) {
		
		// Sends only the tickets whose assignment would change. A ticket is skipped when it is
		// already a super ticket, the super item is still checked and it has exactly the chosen
		// agents, compared by ID. If none are left, nothing is sent.
		List<BeanModel> selected = _ticketGrid.getSelectionModel().getSelectedItems();
		if (selected.size() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().confirmSelectItems());
			return;
		}
		
		long[] ids = new long[selected.size()];
		List<Long> newIds = new ArrayList<Long>();
		int n = ids.length;
		for (int i = 0; i < n; i++) {
			ModelTicket md = (ModelTicket) selected.get(i).getBean();
			Ticket t = null;
			// With one row selected, the detail panel's ticket is used instead of the grid bean;
			// with several, each bean's ticket is used.
			if (ids.length == 1)
				t = _ticketWithDetailPanel.getTicket();
			else
				t = md.getTicket();
			ids[i] = t.getID();
			HashSet<User> ts = t.getAssignTechs();
			// Example: assigning to super with agents [u5]. A ticket that is already super with
			// techs {u5} is skipped. A ticket that is not super, or has techs {u5, u6}, is sent.
			if ((!t.isSuper()) || (!assignToSuper) || (!sameAgents(ts, agents)))
				newIds.add(ids[i]);
		}
		
		if (newIds.size() == 0)
			return;
		
		long[] tids = new long[newIds.size()];
		for (int i = 0; i < tids.length; i++)
			tids[i] = newIds.get(i);
		
		ServiceProvider.getInstance().getTicketService()
		.assignTickets(tids, agents, assignToSuper, new LogoutCallback<String>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				if ("succeed".equals(s)) {
					reloadTicketGrid();
					_ticketWithDetailPanel.refreshDetailContent();
				} else
					AppGlobal
					.alert(AppGlobal.getAppConstants()
							.assignTicketsFailed());
			}
		});
	}

	// The selected IDs are captured when the dialog opens, so changing the selection afterwards
	// does not change what is edited. OK is disabled before submitting, so it cannot be pressed
	// twice. The edit panel's callback reloads the list and hides the dialog through the field.
	protected void editTickets() {
		List<BeanModel> selected = _ticketGrid.getSelectionModel()
				.getSelectedItems();
		final long[] ids = new long[selected.size()];
		int n = ids.length;
		for (int i = 0; i < n; i++) {
			ModelTicket md = (ModelTicket) selected.get(i).getBean();
			ids[i] = md.getTicket().getID();
		}
		final TicketsEditPanel p = new TicketsEditPanel() {

			@Override
			protected void editTicketsCallback() {
				reloadTicketGrid();
				confirmDialogEditTickets.setVisible(false);
				_ticketWithDetailPanel.refreshDetailContent();
			}

		};
		confirmDialogEditTickets = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				confirmDialogEditTickets.getOkButton().setEnabled(false);
				p.doSubmit(ids);
			}
		};
		confirmDialogEditTickets.setHeadingHtml(AppGlobal
				.getAppConstants().editTickets());
		confirmDialogEditTickets.setAutoSize(false);
		confirmDialogEditTickets.setLayout(new FitLayout());
		confirmDialogEditTickets.setSize(640, 450);
		confirmDialogEditTickets.show();
	}

	// Starts at offset 0 with PAGE_LIMIT rows and keeps the loader's current sort. A null filter
	// sends no properties.
	protected void doFilter(TicketFilter filter) {
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		if (filter != null) {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("ticket_filter", filter);
			config.setProperties(props);
		}
		config.setSortDir(_loader.getSortDir());
		config.setSortField(_loader.getSortField());
		_loader.load(config);
	}

	protected void advancedSearch() {
		advancedSearch(null);
	}	
	// The search tab's content is created on its first Select, and setSelection at the end fires
	// that Select. On later selections, a "refresh" flag set by the inner tab's refreshRequired
	// triggers loadTickets(false), which repeats its last config, and the flag is then cleared.
	protected void advancedSearch(String keyword) {
		final TabItem tabAdvancedSearch = new TabItem(AppGlobal.getAppConstants().txtAdvancedSearch());
		tabAdvancedSearch.setIcon(AbstractImagePrototype.create(CommonClientBundle.INSTANCE.search()));
		tabAdvancedSearch.setLayout(new FitLayout());
		tabAdvancedSearch.setClosable(true);
		HelpDesk.getMainPanel().getMainTabs().add(tabAdvancedSearch);
		tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>() {
			@Override
			public void handleEvent(ComponentEvent be) {
				if (tabAdvancedSearch.getItemCount() == 0) {
					final TabTicketSearch tabTicket = new TabTicketSearch(keyword) {
						@Override
						public void refreshRequired() {
							tabAdvancedSearch.setData("refresh", "true");
						}
					};
					tabAdvancedSearch.add(tabTicket);
					tabAdvancedSearch.layout();

				} else if ("true".equals(tabAdvancedSearch.getData("refresh"))) {
					final TabTicketSearch tabTicket = (TabTicketSearch)tabAdvancedSearch.getItem(0);
					tabTicket.loadTickets(false);
					tabAdvancedSearch.setData("refresh", "false");
				}
			}
		});
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabAdvancedSearch);
	}

	public ContentPanel getWestContainer() {
		return westContainer;
	}

	// Loads with a "condition" property, or with no properties when the condition is null, and
	// then updates toolbar visibility.
	protected void doSubmit(TicketSearchCondition condition) {
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		if (condition != null) {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("condition", condition);
			config.setProperties(props);
		}
		config.setSortDir(_loader.getSortDir());
		config.setSortField(_loader.getSortField());
		_loader.load(config);
		refreshToolBar();
	}

	// Builds the same filter and label conditions as reloadTickets. It does not add the "filter"
	// property, reset the signature, refresh the toolbar or clear the detail panel.
	protected void loadLabelTickets() {
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);

		Map<String, Object> props = new HashMap<String, Object>();
		List<Condition> conditions = new ArrayList<Condition>();
		Condition filterCondition = getFilterCondition();
		if (filterCondition != null)
			conditions.add(filterCondition);
		Condition labelCondition = getLabelCondition();
		if (labelCondition != null)
			conditions.add(labelCondition);
		TicketSearchCondition condition = new TicketSearchCondition();
		condition.setConditions(conditions);
		props.put("condition", condition);

		config.setProperties(props);
		config.setSortDir(_loader.getSortDir());
		config.setSortField(_loader.getSortField());
		_loader.load(config);
	}

	// Turns the filter button's key into at most one condition. On STATUS: "closed" is IS 3,
	// "unclosed" is IS_NOT 3, "open" is IS 0, "on_hold" is IS 1 and "solved" is IS 2. The two date
	// keys compare CREATE_DATE GT a millisecond time. "all", any unknown key, or no button yet
	// gives null.
	private Condition getFilterCondition() {
		if (_filterButton == null)
			return null;
		String filter = (String) _filterButton.getData("filter");
		if ("closed".equals(filter)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.STATUS);
			condition.setValue((short) 3);
			return condition;
		}
		if ("unclosed".equals(filter)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS_NOT);
			condition.setProperty(Ticket.Property.STATUS);
			condition.setValue((short) 3);
			return condition;
		}
		if ("open".equals(filter)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.STATUS);
			condition.setValue((short) 0);
			return condition;
		}
		if ("on_hold".equals(filter)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.STATUS);
			condition.setValue((short) 1);
			return condition;
		}
		if ("solved".equals(filter)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.STATUS);
			condition.setValue((short) 2);
			return condition;
		}
		if ("last_week".equals(filter)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setProperty(Ticket.Property.CREATE_DATE);
			condition.setComparator(Condition.Comparator.GT);
			// Example: the last_week value is the current time minus seven days, as epoch
			// milliseconds from DateWrapper.getTime.
			DateWrapper dr = new DateWrapper(new Date());
			dr = dr.addDays(-7);
			condition.setValue(dr.getTime());
			return condition;
		}
		if ("last_month".equals(filter)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setProperty(Ticket.Property.CREATE_DATE);
			condition.setComparator(Condition.Comparator.GT);
			DateWrapper dr = new DateWrapper(new Date());
			dr = dr.addDays(-30);
			condition.setValue(dr.getTime());
			return condition;
		}
		return null;
	}

	// A null label key means a custom label. Its ID is used unless it is -1, in which case every
	// key check below fails and the result is null. Built-in keys map to a request type (0 or 1),
	// an assignee or creator, or a MARK value of 1, 100 or 101.
	private Condition getLabelCondition() {
		if (_ticketLabelPanel == null)
			return null;
		String label = _ticketLabelPanel.getLabel();
		if (label == null) {
			long labelID = _ticketLabelPanel.getLabelID();
			if (labelID != -1) {
				Condition.NumberCondition condition = new Condition.NumberCondition();
				condition.setProperty(Ticket.Property.LABEL);
				condition.setComparator(Condition.Comparator.IS);
				condition.setValue(labelID);
				return condition;
			}
		}
		if ("request".equals(label)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.REQUEST_TYPE);
			condition.setValue((short) 0);
			return condition;
		}
		if ("problem".equals(label)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.REQUEST_TYPE);
			condition.setValue((short) 1);
			return condition;
		}
		if ("assigned_to_me".equals(label)) {
			UserCondition condition = new UserCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.ASSIGNED_TO);
			condition.setValue(AppGlobal.getCurrentUser());
			return condition;
		}

		// Assigned-to IS null selects tickets that have no assignee.
		if ("not_assigned".equals(label)) {
			UserCondition condition = new UserCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.ASSIGNED_TO);
			condition.setValue(null);
			return condition;
		}
		if ("created_by_myself".equals(label)) {
			UserCondition condition = new UserCondition();
			condition.setProperty(Ticket.Property.CREATOR);
			condition.setComparator(Condition.Comparator.IS);
			condition.setValue(AppGlobal.getCurrentUser());
			return condition;
		}
		if ("non_ticket".equals(label)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.MARK);
			condition.setValue((short) 1);
			return condition;
		}
		if ("spam".equals(label)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.MARK);
			condition.setValue((short) 100);
			return condition;
		}
		if ("trash".equals(label)) {
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.MARK);
			condition.setValue((short) 101);
			return condition;
		}
		return null;
	}

	// Replaces the center with the sent-mail panel. A sent ticket opens by its link ID. A sent
	// comment is first fetched to find its ticket ID, and the ticket is then opened at that
	// comment; if no comment comes back, an alert is shown.
	private void viewSentMail() {
		_centerContainer.removeAll();
		SentPanel sentPanel = new SentPanel() {
			@Override
			protected void viewSentTicket(Sent sent) {
				_ticketWithDetailPanel.viewTicket(sent.getLinkId());
			}

			@Override
			protected void viewSentComment(final Sent sent) {
				ServiceProvider.getInstance().getTicketService()
						.getTicketComment(sent.getLinkId(),
								new LogoutCallback<TicketComment>() {

									@Override
									public void onFailure(Throwable throwable) {
										AppGlobal
												.handleRequestException(throwable);
									}

									@Override
									public void doSuccess(
											TicketComment ticketComment) {
										if (ticketComment != null)
											_ticketWithDetailPanel
													.viewTicket(
															ticketComment
																	.getTicketID(),
															sent.getLinkId());
										else
											AppGlobal
													.alert(AppGlobal
															.getAppConstants()
															.getTicketFailed());
									}
								});
			}
		};
		_centerContainer.add(sentPanel);
	}

	// Replaces the center with the drafts panel. The label panel puts the detail panel back when
	// another label is chosen.
	private void viewDrafts() {
		_centerContainer.removeAll();
		DraftPanel draftPanel = new DraftPanel() {

			@Override
			protected void submitCallback() {
			}
		};
		_centerContainer.add(draftPanel);
	}

	
	// The main reload. It updates the toolbar, resets the poll signature and the title prefix,
	// loads page 0 with the filter and label conditions plus the raw label key under "filter" at
	// the current sort, and clears the detail panel.
	public void reloadTickets() {
		if (_ticketLabelPanel != null)
			refreshToolBar();
		
		resetLastTicketsSignature();
		
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		Map<String, Object> props = new HashMap<String, Object>();
		List<Condition> conditions = new ArrayList<Condition>();
		Condition filterCondition = getFilterCondition();
		if (filterCondition != null)
			conditions.add(filterCondition);
		
		Condition labelCondition = getLabelCondition();
		if (labelCondition != null)
			conditions.add(labelCondition);
		if (_ticketLabelPanel != null) {
			String label = _ticketLabelPanel.getLabel();
			props.put("filter", label);
		}
		TicketSearchCondition c = new TicketSearchCondition();
		c.setConditions(conditions);
		props.put("condition", c);
		config.setProperties(props);
		config.setSortDir(_loader.getSortDir());
		config.setSortField(_loader.getSortField());
		_loader.load(config);

		if (_ticketWithDetailPanel != null) {
			_ticketWithDetailPanel.refreshDetailContent(null);
		}
	}

	// Toggles the toolbar item just before the given one, which createToolBar always makes that
	// button's separator.
	private void setItemVisibleBefore(Component item, boolean visible) {
		toolbar.getItem(toolbar.indexOf(item)-1).setVisible(visible);
	}
	
	// When storage is unavailable, every menu item is disabled and nothing else changes. Otherwise
	// the spam view (filter or label key "spam") enables only "spam" items and disables "ticket"
	// items. The non-ticket item is relabelled for the current view. Empty needs the spam or trash
	// view, and Restore needs trash.
	protected void refreshMoreMenu(Menu menu) {
		List<Component> items = menu.getItems();
		for (Component item : items) if (item instanceof MenuItem) {
			String filter = (String) _filterButton.getData("filter");
			String label = _ticketLabelPanel.getLabel();
			boolean storageAvailable = AppGlobal.storageAvailable(); 
			if (!storageAvailable) {
				item.setEnabled(false);
				continue;
			}
			boolean spam = "spam".equals(filter) || "spam".equals(label);
			if ("spam".equals(item.getData("group"))) {
				item.setEnabled(spam);
			}
			else if ("ticket".equals(item.getData("group"))) {
				item.setEnabled(!spam);
			}
			else if ("non-ticket".equals(item.getData("group"))) {
				((MenuItem) item).setHtml(
					!"non_ticket".equals(_ticketLabelPanel.getLabel())
						? AppGlobal.getAppConstants().notTicket()
						: AppGlobal.getAppConstants().isTicket());
			}
			else if ("draft".equals(item.getData("group")))
				item.setEnabled("spam".equals(_ticketLabelPanel.getLabel()) || "trash".equals(_ticketLabelPanel.getLabel()));
			else if ("restore".equals(item.getData("group")))
				item.setEnabled("trash".equals(_ticketLabelPanel.getLabel()));
		}
	}
	
	// Separators before the create, label and edit buttons follow storage availability. The spam
	// buttons, the non-ticket button and the empty button follow the current view. Afterwards the
	// storage message is shown exactly when storage is unavailable. The first block runs only once
	// the label panel exists.
	protected void refreshToolBar() {
		if (createTicketButton != null)
			setItemVisibleBefore(createTicketButton, AppGlobal.storageAvailable());
		if (applyLabelButton != null)
			setItemVisibleBefore(applyLabelButton, AppGlobal.storageAvailable());
		if (bulkEditButton != null)
			setItemVisibleBefore(bulkEditButton, AppGlobal.storageAvailable());

		if (_ticketLabelPanel != null) {
			String filter = (String) _filterButton.getData("filter");
			String label = _ticketLabelPanel.getLabel();
			boolean notReportShow =  "spam".equals(filter) || "spam".equals(label);

			if (_btnReportSpam != null)
				setItemVisibleBefore(_btnReportSpam, !notReportShow && AppGlobal.storageAvailable());
			if (_btnUnreportSpam != null)
				setItemVisibleBefore(_btnUnreportSpam, notReportShow && AppGlobal.storageAvailable());
			if (_nonTicketButton != null) {
				_nonTicketButton
					.setHtml(!"non_ticket".equals(_ticketLabelPanel.getLabel()) ?
							AppGlobal.getAppConstants().notTicket() :
								AppGlobal.getAppConstants().isTicket());
				_nonTicketButton.setVisible(AppGlobal.storageAvailable());
			}

			if (_emptyButton != null)
				_emptyButton.setVisible("spam".equals(_ticketLabelPanel.getLabel()) || "trash".equals(_ticketLabelPanel.getLabel()));
		}
	
		storageExceedMsg.setVisible(!AppGlobal.storageAvailable());
	}

	// Picks the create-ticket layout by AppGlobal.isWorkingWithDesktop(). A false result gives the
	// simple tab, and true gives the tabbed tab.
	protected void createNewTicketDialog(String ticketTypeName, long type) {
		if (!AppGlobal.isWorkingWithDesktop())
			createNewTicketDialog1(type);
		else {
			createNewTicketDialog2(ticketTypeName, type);
		}
		
	}	
	// Type 0 and type 1 get the request and problem titles, and any other type keeps the generic
	// "create new" title. The tab is removed only when doSubmit returns true, so a failed submit
	// keeps the user's input. After a submit the grid reloads.
	protected void createNewTicketDialog1(long type) {
		String title = AppGlobal.getAppConstants().txtCreateNew() + "...";
		if (type == 0)
			title = AppGlobal.getAppConstants().createRequest();
		else if (type == 1)
			title = AppGlobal.getAppConstants().createProblem();
		final TabItem tabNewTicket = new TabItem(title);
		final TicketPanel p = new TicketPanel(type) {

			@Override
			protected void submitCallback(final Ticket ticket) {
				TabTicket.this.reloadTicketGrid();
			}

			@Override
			protected void onClosingWaitingDialog() {
			}
		};
		p.setDescEditorHeight(350);
		p.addSaveAsDraftButton();
		Button createButton = new Button(AppGlobal.getAppConstants().ok(),
				new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent buttonEvent) {
						if (p.doSubmit()) {
							HelpDesk.getMainPanel().getMainTabs().remove(tabNewTicket);
						}
					}
				});
		createButton.setStyleName("ticket-tab-btn");
		p.setTopComponent(p.createApplyTemplateTool(createButton));
		tabNewTicket.setIconStyle("");
		tabNewTicket.setLayout(new FitLayout());
		tabNewTicket.setClosable(true);
		tabNewTicket.add(p);
		HelpDesk.getMainPanel().getMainTabs().add(tabNewTicket);
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabNewTicket);
	}
	
	// The ticket form sits in a "general" tab inside a TabPanel. The create button labelled with
	// the title sits in a 30 px south strip. The same button is also passed to the template tool.
	protected void createNewTicketDialog2(String ticketTypeName, long type) {
		String title = AppGlobal.getAppConstants().txtCreateNew() + "...";
		if (type == 0)
			title = AppGlobal.getAppConstants().createRequest();
		else if (type == 1)
			title = AppGlobal.getAppConstants().createProblem();
		final TabItem tabNewTicket = new TabItem(title);
		final TicketPanel panel = new TicketPanel(type) {

			@Override
			public void submitCallback(final Ticket ticket) {
				TabTicket.this.reloadTicketGrid();
			}

			@Override
			protected void onClosingWaitingDialog() {
			}
		};
		panel.setDescEditorHeight(350);
		panel.addSaveAsDraftButton();
		TabPanel tabPanel = new TabPanel();
		TabItem tabGeneral = new TabItem(AppGlobal.getAppConstants().general());
		tabGeneral.setLayout(new FitLayout());
		tabGeneral.add(panel);
		tabPanel.add(tabGeneral);
		tabNewTicket.setIcon(AbstractImagePrototype
				.create(CommonClientBundle.INSTANCE.search()));
		tabNewTicket.setLayout(new BorderLayout());
		tabNewTicket.setClosable(true);
		tabNewTicket.add(tabPanel,
				new BorderLayoutData(Style.LayoutRegion.CENTER));
		Button createButton = new Button(title,
				new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent buttonEvent) {
						if (panel.doSubmit()) {
								HelpDesk.getMainPanel().getMainTabs().remove(tabNewTicket);
						}
					}
				});		
		createButton.setStyleName("ticket-tab-btn");
		HorizontalPanel hp = new HorizontalPanel();
		hp.setTableWidth("100%");
		hp.add(createButton, new TableData(Style.HorizontalAlignment.CENTER,
				Style.VerticalAlignment.MIDDLE));
		BorderLayoutData data = new BorderLayoutData(Style.LayoutRegion.SOUTH,
				30);
		data.setMargins(new Margins(2));
		tabNewTicket.add(hp, data);
		panel.setTopComponent(panel.createApplyTemplateTool(createButton));
		HelpDesk.getMainPanel().getMainTabs().add(tabNewTicket);
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabNewTicket);
	}
	// Whitespace-only or empty text is ignored. Anything else opens a new advanced search tab
	// seeded with the untrimmed keyword.
	private void searchTickets() {
		String keyword = this.searchField.getValue();
		if (keyword == null || keyword.trim().length() == 0)
			return;
		
		advancedSearch(keyword);
	}

	// The dialog's OK button is hidden, and doOk only hides the dialog.
	protected void manageCategory() {
		ConfirmDialog d = new ConfirmDialog(new CategoryPanel(), true) {
			@Override
			public void doOk() {
				setVisible(false);
			}
		};
		d.setHeadingHtml(AppGlobal.getAppConstants()
				.labelCategory());
		d.setSize(580, 530);
		d.setAutoSize(false);
		d.setLayout(new FitLayout());
		d.hideOkButton();
		d.show();
	}

	protected void manageCustomAttribute() {
		CustomAttributePanel p = new CustomAttributePanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				setVisible(false);
			}
		};
		d.setHeadingHtml(AppGlobal.getAppConstants()
				.txtCustomAttribute());
		d.setLayout(new FitLayout());
		d.setAutoSize(false);
		d.setSize(610, 430);
		d.hideOkButton();
		d.show();
	}

	// The OK button is hidden and doOk does nothing, so the dialog is closed through its own
	// controls.
	protected void manageCannedReply() {
		CannedReplyPanel p = new CannedReplyPanel();
		ConfirmDialog d = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
			}
		};
		d.setHeadingHtml(AppGlobal.getAppConstants().cannedReply());
		d.setAutoSize(false);
		d.setLayout(new FitLayout());
		d.setSize(510, 400);
		d.hideOkButton();
		d.show();
	}

	// Ignored until build has finished. false repeats the loader's last config through config
	// reuse. true rebuilds the config with reloadTickets.
	public void loadTickets(boolean filter) {
		if (!complete)
			return;
		if (!filter)
			_loader.load();
		else
			reloadTickets();
	}

	// true also clears the label-menu cache flag, so the toolbar menu is refetched on the next
	// hover.
	public void reloadTicketLabels(boolean reloadMenu) {
		if (reloadMenu)
			setData("labels", "false");
		_ticketLabelPanel.reloadLabels();
	}

	// Gives the west panel a filter heading and icon. If the region is visible, only the active
	// card changes when needed. Otherwise the region is shown and the filter card is activated.
	private void showFilterPanel() {
		CardLayout l = (CardLayout) westContainer.getLayout();
		BorderLayout layout = (BorderLayout) TabTicket.this.getLayout();
		westContainer.setHeadingHtml(AppGlobal.getAppConstants().filter());
		westContainer.setHeaderVisible(true);
		westContainer.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.filter()));
		if (westContainer.isVisible()) {
			if (!(l.getActiveItem() instanceof TicketFilterPanel)) {
				l.setActiveItem(ticketFilterPanel);
			}
		} else {
			layout.show(Style.LayoutRegion.WEST);
			l.setActiveItem(ticketFilterPanel);
		}
	}
	
	// A null selection means nothing is selected, so the method returns. It asks no confirmation.
	// Any reply other than "succeed" gives the failure alert.
	protected void unreportSpams() {
		final ArrayList<Ticket> tickets = getSelectedTickets();
		if (tickets == null)
			return;
		ServiceProvider.getInstance().getTicketService().unreportSpams(tickets, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(String s) {
				if ("succeed".equals(s))
					TabTicket.this.reloadTicketGrid();
				else
					AppGlobal.alert(AppGlobal.getAppConstants().unreportSpamFailed());
			}
		});
	}
	
	// True as soon as one ticket's type has ID TYPE_REQUEST. An empty list gives false.
	private boolean hasRequest(List<Ticket> tickets) {
		for (Ticket t : tickets)
			if (t.getType().getID() == TicketType.TYPE_REQUEST)
				return true;
		return false;
	}
	
	// Runs only when the selection holds at least one request-type ticket, and then sends all
	// selected tickets. Otherwise it returns without a message.
	protected void reportSpams() {
		final ArrayList<Ticket> tickets = getSelectedTickets();
		if (tickets == null)
			return;
		if (!hasRequest(tickets))
			return;
		ServiceProvider.getInstance().getTicketService().reportSpams(tickets, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(String s) {
				if ("succeed".equals(s))
					TabTicket.this.reloadTicketGrid();
				else
					AppGlobal.alert(AppGlobal.getAppConstants().reportSpamFailed());
			}
		});
	}

	// In the spam view, a dialog offers to delete the senders too; the checkbox is shown only when
	// the first ticket's mark is MARK_AS_SPAM. In the trash view a message box asks first. Both
	// then call applyDeleteTickets, which asks again. In other views, tickets are only marked
	// MARK_AS_TRASH.
	protected void deleteTickets() {
		final ArrayList<Ticket> tickets = getSelectedTickets();
		if (tickets == null || tickets.size() == 0) {
			return;
		}

		String label = _ticketLabelPanel.getLabel();
		if ("spam".equals(label)) {
			LayoutContainer c = new LayoutContainer();
			c.add(new Html(AppGlobal.getAppConstants().confirmDelete()));
			c.add(new Html("&nbsp;"));
			final SimpleCheckBox chk = new SimpleCheckBox("");
			chk.setBoxLabel(AppGlobal.getAppConstants().deleteSpamersAsWell());
			c.add(chk);
			chk.setVisible(false);
			if (tickets.get(0).getMarkAs() == Ticket.MARK_AS_SPAM)
				chk.setVisible(true);
			c.setStyleName("confirm-panel");
			ConfirmDialog d = new ConfirmDialog(c, true) {
				@Override
				public void doOk() {
					TabTicket.this.applyDeleteTickets(tickets, chk.getValue());
					setVisible(false);
				}
			};
			d.setHeadingHtml(AppGlobal.getAppConstants().deleteTicket());
			d.show();
		}
		else if ("trash".equals(label)) {
			MessageBox.confirm(
				AppGlobal.getAppConstants().deleteTicket(),
				AppGlobal.getAppConstants().confirmDelete(), new Listener<MessageBoxEvent>() {

					public void handleEvent(MessageBoxEvent be) {
						if (be.getButtonClicked().getItemId() == "yes") {
							TabTicket.this.applyDeleteTickets(tickets, false);
						}
					}				
				});
		}
		else {
			if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
				return;
			for (Ticket t : tickets)
				t.setMarkAs(Ticket.MARK_AS_TRASH);
			ServiceProvider.getInstance().getTicketService().updateMark(tickets, new LogoutCallback<String>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}
				@Override
				public void doSuccess(String s) {
					reloadTicketGrid();
				}
			});
		}
	}

	// Asks for confirmation, then deletes on the server. On "succeed" it reloads the list, clears
	// the detail panel and refreshes storage state. Any other reply shows the failure alert.
	protected void applyDeleteTickets(final ArrayList<Ticket> tickets, boolean deleteSpamersAsWell) {
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
			return;
		ServiceProvider.getInstance().getTicketService().deleteTickets(tickets, deleteSpamersAsWell,
				new LogoutCallback<String>() {

					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(String s) {
						if ("succeed".equals(s)) {
							reloadTicketGrid();
							_ticketWithDetailPanel.refreshDetailContent(null);
							updateStorageAndRefreshToolBar();
						}
						else
							AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
					}
				});
	}

	// Fetches the customer for the page's "c" parameter and stores it globally. refreshToolBar
	// then re-evaluates AppGlobal.storageAvailable() for the toolbar. A failure shows an error
	// alert.
	private void updateStorageAndRefreshToolBar() {
		String cUrl = AppGlobal.getParameter("c");
		ServiceProvider.getInstance().getLoginService().getCustomerByURL(cUrl, new LogoutCallback<Customer>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.alert("Error:" + throwable);
			}

			@Override
			public void doSuccess(Customer customer) {
				AppGlobal.setCustomer(customer);
				refreshToolBar();
			}
		});		
		
	}
	
	// Returns null, not an empty list, when nothing is selected, which is why callers test for
	// null. The tickets come from the grid beans and follow selection order.
	protected ArrayList<Ticket> getSelectedTickets() {
		List<BeanModel> bms = _ticketGrid.getSelectionModel().getSelectedItems();
		if (bms == null || bms.size() <= 0)
			return null;
		ArrayList<Ticket> tickets = new ArrayList<Ticket>();
		for (BeanModel bm : bms) {
			ModelTicket md = (ModelTicket) bm.getBean();
			tickets.add(md.getTicket());
		}
		return tickets;
	}
	
	// Goes through the detail panel's reloadTickets. TabTicket's own override reloads only while
	// the tab is visible, and otherwise calls refreshRequired.
	private void reloadTicketGrid() {
		_ticketWithDetailPanel.reloadTickets();
		reloadLabelNum();
	}
	
	private void reloadLabelNum() {
	}
	
}
