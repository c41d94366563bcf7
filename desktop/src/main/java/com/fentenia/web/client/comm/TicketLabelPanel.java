/*
 * Builds a side panel of ticket folders: a fixed set of built-in entries, each tied to a negative
 * `Link` id, and custom user and customer labels loaded from initial data or the label service.
 * Every click goes through `clickOnLabelItem`. It restyles the previous selection, stores "label"
 * and "labelID" on the new item in `_currentItem`, and dispatches through `load` to the hooks
 * `buildinLabelSelected` or `loadLabelTickets`, which are empty here. `getSelectedLabel`,
 * `getLabel` and `getLabelID` all read from that shared `_currentItem`. Context menus call the
 * ticket service and reload the ticket tab on success. Dragging a custom label reorders its own
 * panel and posts the new order to the server.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.dnd.DragSource;
import com.extjs.gxt.ui.client.dnd.DropTarget;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.DNDEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.HtmlContainer;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.customer.AdminMainTabs;
import com.fentenia.web.client.tech.TabTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ticket labels 
 *
 */
public class TicketLabelPanel extends ContentPanel {
	/**
	 * Holds the built-in folder items; it is filled in `createDefaultLabels` before the custom
	 * label panels exist.
	 */
	private VerticalPanel _defaultLabelPanel;
	/**
	 * Holds items for `TicketUserLabel` instances; it is cleared and refilled by `reloadLabels`.
	 */
	private VerticalPanel _labelPanel;
	/**
	 * Holds items for `TicketCustomerLabel` instances; it is added to the scroll container before
	 * `_labelPanel`, so customer labels appear above user labels.
	 */
	private VerticalPanel _globalLabelPanel;
	/**
	 * Selected item. Its "label" data holds the `Link` and its "labelID" data holds the custom
	 * label id, or -1 for built-in folders.
	 */
	private TicketLabelItem _currentItem;
	/**
	 * Static counter shared by every panel and item, used only to build distinct icon element ids
	 * such as "icon_1" and "icon_2".
	 */
	private static int _index = 0;
	/**
	 * Separator row with a help icon; it stays hidden until at least one custom label is loaded.
	 */
	private HorizontalPanel _splitter = new HorizontalPanel();
    
	private static final String _baseStyle = "label-item";
	
	private static final String LINK_COLOR = "rgb(0,0,128)";
	private static final String ICON_COLOR = "rgb(64,151,238)";
	private static final String SELECTED_ITEM_COLOR = "white";
	
	/**
	 * Longer names are cut in `setLinkColor`: a 25-character name shows its first 20 characters
	 * plus "...".
	 */
	private static final int MAX_LABEL_LENGTH = 20;
	
	/**
	 * Built-in folder kinds. Every id is negative, and `clickOnLabelItem` treats any item whose
	 * label id is <= -1 as built-in. `LABEL` marks custom label items, which carry their own label
	 * id instead of -7.
	 */
	public enum Link {
		TICKET(-1L), REQUEST(-2L), PROBLEM(-3L), ASSIGNED_TO_ME(-4L), 
		          NOT_ASSIGNED(-5L), CREATED_BY_MYSELF(-6L), LABEL(-7L),
				  DRAFT(-8L), NON_TICKET(-9L), SPAM(-10L), TRASH(-11L), SENT_MAIL(-12L);
		  
		    private long _id;  
		    
		    Link(long id) {
		    	this._id = id;
		    }
		  
		    public long getId() {
		    	return _id;
		    }
	
	}
	
	/**
	 * The order matters: `createDefaultLabels` must run first because it creates
	 * `_defaultLabelPanel` and the initial `_currentItem`, and `loadLabels` must run last because
	 * it fills both custom panels.
	 */
	public TicketLabelPanel() {
		setHeadingHtml(AppGlobal.getAppConstants().labels());
		setLayout(new FitLayout());
		setBorders(false);
     	setBodyBorder(false);
     	
     	LayoutContainer c = new LayoutContainer();
     	c.setLayoutOnChange(true);
     	c.setScrollMode(Style.Scroll.AUTO);
     	add(c);
     	
     	createDefaultLabels();
     	 
     	_globalLabelPanel = new VerticalPanel();
    	_globalLabelPanel.setStyleName("labels-panel-c customer-labels-panel-c");
    	_globalLabelPanel.setTableWidth("100%");
    	_globalLabelPanel.setSpacing(2);
    	_globalLabelPanel.setScrollMode(Style.Scroll.AUTO);
    	c.add(_globalLabelPanel);
    	_globalLabelPanel.setLayoutOnChange(true);
    	
    	_labelPanel = new VerticalPanel();
    	_labelPanel.setStyleName("labels-panel-c");
    	_labelPanel.setTableWidth("100%");
    	_labelPanel.setSpacing(2);
    	_labelPanel.setScrollMode(Style.Scroll.AUTO);
    	c.add(_labelPanel);
    	_labelPanel.setLayoutOnChange(true);
    	
    	loadLabels();
	}
	
	/**
	 * Returns the `Link` stored on the selected item, or null when nothing is selected.
	 */
	public Link getSelectedLabel() {
		if (_currentItem == null) return null;
		return (Link)_currentItem.getData("label");
	}
	
	/**
	 * Converts the selected `Link` into a filter string via `getFilterType`. The result is null
	 * for `DRAFT`, `SENT_MAIL` and `LABEL` as well as when nothing is selected.
	 */
	public String getLabel() {
		if (_currentItem == null) return null;
		final Link link = (Link)_currentItem.getData("label");
		return getFilterType(link);
	}
	
	/**
	 * Returns -1 when nothing is selected, or when an item was selected without "labelID" being
	 * set, as happens with the item chosen at startup.
	 */
	public long getLabelID() {
		if (_currentItem == null) return -1;
		// Built-in clicks store -1 explicitly, so built-in folders also report -1 here.
		final Long labelID = (Long)_currentItem.getData("labelID");
		return labelID == null ? -1 : labelID;
	}

	/**
	 * Walks the default, user and customer panels in that order. It appends to the caller's `ids`
	 * list and `idMap` the id of each item whose `_hasNumbers` is true. A duplicate id appears
	 * twice in `ids`, but the map keeps only the last item.
	 */
	public static void getAllReloableLables(final TicketLabelPanel  ticketLabelPanel, List<Long> ids, Map<Long, TicketLabelItem> idMap) {
		getReloadableLables(ticketLabelPanel._defaultLabelPanel.getItems(), ids, idMap);
		getReloadableLables(ticketLabelPanel._labelPanel.getItems(), ids, idMap);
		getReloadableLables(ticketLabelPanel._globalLabelPanel.getItems(), ids, idMap);
	}
	
	/**
	 * Skips components that are not `TicketLabelItem`. Items built with `hasNumbers` false (Sent
	 * Mail, Spam and Trash) are left out.
	 */
	public static void getReloadableLables(List<Component> items, List<Long> ids, Map<Long, TicketLabelItem> idMap) {
		for (Component item : items) {
			if (item instanceof TicketLabelItem) {
				final TicketLabelItem litem = (TicketLabelItem)item;
				if (litem._hasNumbers == false) continue;
				ids.add(litem._label.getID());
				idMap.put(litem._label.getID(), litem);
			}
		}
	}
	
	/**
	 * Creates the built-in items in a fixed order: Tickets, Request, Problem, then optionally
	 * Assigned to me and Not assigned, then Created by myself, Non-ticket, Draft, Sent mail, Spam
	 * and Trash. It then picks the initial selection and adds the splitter row.
	 */
	private void createDefaultLabels() {
		LayoutContainer c = new LayoutContainer();
		c.setBorders(false);
		
		_defaultLabelPanel = new VerticalPanel();
    	_defaultLabelPanel.setStyleName("labels-panel-c");
    	_defaultLabelPanel.setTableWidth("100%");
    	_defaultLabelPanel.setSpacing(2);
		
    	// Each built-in item gets a fresh `TicketLabel` whose id is its `Link` id;
    	// `clickOnLabelItem` relies on that id to restore its colors.
    	TicketLabel label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().tickets());
    	label.setID(Link.TICKET.getId());
    	label.setColor(LINK_COLOR);
    	
		final TicketLabelItem itemTickets = new TicketLabelItem(label, ICON_COLOR, Link.TICKET) {
			public void onItemClick(ClickEvent event) {
			    // Built-in items pass -1 because they have no custom label id.
			    clickOnLabelItem(this, -1);
			}

			@Override
			protected String getTooltipText() {
				return "All tickets, including all requests and problems.";
			}
		};
		_defaultLabelPanel.add(itemTickets);
		itemTickets.setContextMenu(createContextMenu1(label));
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().request());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.REQUEST.getId());
		final TicketLabelItem itemRequest = new TicketLabelItem(label, ICON_COLOR, Link.REQUEST) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
		};
		_defaultLabelPanel.add(itemRequest);
		itemRequest.setContextMenu(createContextMenu1(label));
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().problem());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.PROBLEM.getId());
		final TicketLabelItem itemProblem = new TicketLabelItem(label, ICON_COLOR, Link.PROBLEM) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
		};
		_defaultLabelPanel.add(itemProblem);
		itemProblem.setContextMenu(createContextMenu1(label));
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().txtAssignedToMe());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.ASSIGNED_TO_ME.getId());
		
    	// Both stay null when the permission check below fails; the initial selection code checks
    	// them before use.
    	TicketLabelItem itemAssignedToMe = null;
    	TicketLabelItem itemNotAssigned = null;
    	PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
    	// These two items appear for root or admin users, or for a technician whose view
    	// permission is set and is not `ASSIGNED`. A non-admin user with no permission object does
    	// not get them.
    	if (AppGlobal.isRoot() || AppGlobal.isAdmin() ||
    			( permission != null &&
    			  permission.getPermissionView() != null && 
    			  permission.getPermissionView().getView() != PrefTechnician.PrefPermission.View.ASSIGNED)) {
			itemAssignedToMe = new TicketLabelItem(label, ICON_COLOR, Link.ASSIGNED_TO_ME) {
				public void onItemClick(ClickEvent event) {
				    clickOnLabelItem(this, -1);
				}
			};
			_defaultLabelPanel.add(itemAssignedToMe);
			itemAssignedToMe.setContextMenu(createContextMenu1(label));
			
			label = new TicketLabel();
	    	label.setName(AppGlobal.getAppConstants().notAssigned());
	    	label.setColor(LINK_COLOR);
	    	label.setID(Link.NOT_ASSIGNED.getId());
			itemNotAssigned = new TicketLabelItem(label, ICON_COLOR, Link.NOT_ASSIGNED) {
				public void onItemClick(ClickEvent event) {
				    clickOnLabelItem(this, -1);
				}
			};
			_defaultLabelPanel.add(itemNotAssigned);
			itemNotAssigned.setContextMenu(createContextMenu1(label));
    	}
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().createdByMyself());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.CREATED_BY_MYSELF.getId());
		final TicketLabelItem itemMyTickets = new TicketLabelItem(label, ICON_COLOR, Link.CREATED_BY_MYSELF) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
		};
		_defaultLabelPanel.add(itemMyTickets);
		itemMyTickets.setContextMenu(createContextMenu1(label));
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().nonTicket());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.NON_TICKET.getId());
		final TicketLabelItem itemNonTicket = new TicketLabelItem(label, ICON_COLOR, Link.NON_TICKET) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
			@Override
			protected String getTooltipText() {
				return "Tickets that are neither requests nor problems.";
			};
		};
		_defaultLabelPanel.add(itemNonTicket);
		itemNonTicket.setContextMenu(createContextMenu1(label));
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().draft());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.DRAFT.getId());
		final TicketLabelItem itemDraft = new TicketLabelItem(label, ICON_COLOR, Link.DRAFT) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
		};
		// Draft and Sent mail receive no context menu.
		_defaultLabelPanel.add(itemDraft);
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().sentMail());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.SENT_MAIL.getId());
		// `hasNumbers` false keeps this item out of `getReloadableLables`; the same holds for Spam
		// and Trash.
		final TicketLabelItem itemSentMail = new TicketLabelItem(label, ICON_COLOR, false, Link.SENT_MAIL) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
		};
		_defaultLabelPanel.add(itemSentMail);
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().spam());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.SPAM.getId());
		final TicketLabelItem itemSpam = new TicketLabelItem(label, ICON_COLOR, false, Link.SPAM) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
			@Override
			protected String getTooltipText() {
				return "Spam emails";
			};
		};
		_defaultLabelPanel.add(itemSpam);
		// Spam and Trash get the single-entry menu that empties the folder.
		itemSpam.setContextMenu(createContextMenu2(label));
		
		label = new TicketLabel();
    	label.setName(AppGlobal.getAppConstants().trash());
    	label.setColor(LINK_COLOR);
    	label.setID(Link.TRASH.getId());
		final TicketLabelItem itemTrash = new TicketLabelItem(label, ICON_COLOR, false, Link.TRASH) {
			public void onItemClick(ClickEvent event) {
			    clickOnLabelItem(this, -1);
			}
		};
		_defaultLabelPanel.add(itemTrash);
		itemTrash.setContextMenu(createContextMenu2(label));
		
		// Chooses the item selected at startup without loading anything. A view permission other
		// than `ASSIGNED` preselects Assigned to me. Otherwise the URL parameter "view" set to
		// "me" selects Assigned to me when that item exists, and every other case selects Tickets.
		// For example, root with no permission object and no parameter starts on Tickets.
		if (permission != null &&
			permission.getPermissionView() != null &&
			permission.getPermissionView().getView() != PrefTechnician.PrefPermission.View.ASSIGNED) {
			if (itemAssignedToMe != null) {
				_currentItem = itemAssignedToMe;
				_currentItem.setData("label", Link.ASSIGNED_TO_ME);
				_currentItem.setColor(SELECTED_ITEM_COLOR);
			}
		} else {
			String switchViewAssignedToMe = AppGlobal.getParameter("view");
			if ("me".equals(switchViewAssignedToMe) && itemAssignedToMe != null) {
				_currentItem = itemAssignedToMe;
				_currentItem.setData("label", Link.ASSIGNED_TO_ME);
				_currentItem.setColor(SELECTED_ITEM_COLOR);
			} else {
				_currentItem = itemTickets;
				_currentItem.setData("label", Link.TICKET);
				_currentItem.setColor(SELECTED_ITEM_COLOR);
			}
		}
		
		c.add(_defaultLabelPanel);
		
		// The help cell is fixed at 18px next to the separator line and opens `showLabelsHelp` on
		// click.
		_splitter.setStyleName("labels-splitter-panel");
		_splitter.setTableWidth("100%");
		_splitter.setVisible(false);
		HTML help = new HTML("<div class=\"labels-help-tool\">&nbsp;</div>");
		help.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				showLabelsHelp();
			}
		});
		Html html = new Html("<div class=\"labels-splitter\">&nbsp;</div>");
		_splitter.add(html);
		TableData td = new TableData();
		td.setWidth("18px");
		_splitter.add(help, td);
		add(_splitter);
		c.add(_splitter);
		// Placing `c` as the top component shows the built-in list above the panel body that holds
		// the custom labels.
		setTopComponent(c);
	}
	
	/**
	 * Asks the server to mark every ticket in the folder as read or unread. The ticket tab is
	 * reloaded only after the server succeeds; failures go to `AppGlobal.handleRequestException`.
	 */
	private void markFolderAsRead(final TicketLabel label, final boolean asRead) {
		ServiceProvider.getInstance().getTicketService().markFolderAsRead(label, asRead, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				// Finds the ticket tab by the key "ticket" on the main tabs cast to
				// `AdminMainTabs`.
				final TabTicket ticketPanel = (TabTicket)(((AdminMainTabs)HelpDesk.getMainPanel().getMainTabs())).getTabPanel("ticket");
				ticketPanel.reloadTickets();
			}
		});
	}
	
	/**
	 * Requires the user to confirm first; a cancel returns before any request is sent.
	 */
	private void closeAll(final TicketLabel label) {
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmCloseTicket())) {
			return;
		}
		
		ServiceProvider.getInstance().getTicketService().closeAllTickets(label, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				final TabTicket ticketPanel = (TabTicket)(((AdminMainTabs)HelpDesk.getMainPanel().getMainTabs())).getTabPanel("ticket");
				ticketPanel.reloadTickets();
			}
		});
	}
	
	/**
	 * Unlike `closeAll`, this sends the request without asking for confirmation.
	 */
	private void emptyFolder(final TicketLabel label) {
		ServiceProvider.getInstance().getTicketService().emptyFolder(label, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				final TabTicket ticketPanel = (TabTicket)(((AdminMainTabs)HelpDesk.getMainPanel().getMainTabs())).getTabPanel("ticket");
				ticketPanel.reloadTickets();
			}
		});
	}
	
	/**
	 * Menu for ordinary built-in folders: mark read, mark unread and, for every folder except
	 * Non-ticket, Close All.
	 */
	private Menu createContextMenu1(final TicketLabel label) {
		Menu menu = new Menu();
		
		MenuItem itemMarkAsRead = new MenuItem(AppGlobal.getAppConstants().markRead(), new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				markFolderAsRead(label, true);
			}
		});
		menu.add(itemMarkAsRead);
		
		MenuItem itemMarkAsUnRead = new MenuItem(AppGlobal.getAppConstants().markUnread(), new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				markFolderAsRead(label, false);
			}
		});
		menu.add(itemMarkAsUnRead);
		if (label.getID() != Link.NON_TICKET.getId()) {
			MenuItem itemCloseAll = new MenuItem("Close All", new SelectionListener<MenuEvent>() {
				public void componentSelected(MenuEvent menuEvent) {
					closeAll(label);
				}
			});
			menu.add(itemCloseAll);
		}
		
		return menu;
	}
	
	private Menu createContextMenu2(final TicketLabel label) {
		Menu cMenu = new Menu();
		
		MenuItem itemEmpty = new MenuItem(AppGlobal.getAppConstants().empty(), new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				emptyFolder(label);
			}
		});
		cMenu.add(itemEmpty);
		
		return cMenu;
	}
	
	/**
	 * Opens a help window 1.3 times as wide as the user label panel (a 200px panel gives 260px)
	 * and 380px high, placed at that panel's top-left corner.
	 */
	private void showLabelsHelp() {
		final Window w = new Window();
		w.setSize((int)(_labelPanel.getWidth() * 1.3), 380);
		w.setHeadingHtml(AppGlobal.getAppConstants().help());
		w.setIconStyle("icon-help");
		w.setPosition(_labelPanel.getAbsoluteLeft(), _labelPanel.getAbsoluteTop());
		
		LayoutContainer c = new LayoutContainer();
		c.add(new Html("<div class=\"help-labels\" style=\"border-bottom:1px solid gray;\"><span style=\"padding:3px;font-size:14px;color:#15428b\">You can drag " +
				"items to re-sort them.</span></div>"));
		c.add(new Html("<div class=\"help-labels\">Before Dragging</div>"));
		c.add(new Image("./img/hd/before_drag.png"));
		c.add(new Html("<div class=\"help-labels\">Dragging</div>"));
		c.add(new Image("./img/hd/dragging.png"));
		c.add(new Html("<div class=\"help-labels\">After Dragging</div>"));
		c.add(new Image("./img/hd/after_drag.png"));
		
		c.setScrollMode(Style.Scroll.AUTO);
		c.setStyleName("help-labels-c");
		w.add(c);
		w.setLayout(new FitLayout());
		w.show();
	}
	
	/**
	 * First restores the previous item's look, then replaces `_currentItem`; reversing these steps
	 * would restyle the new item instead. Built-in items (id <= -1) get the fixed icon and link
	 * colors back. Custom items get `setColor(null)`, which falls back to the label's own color.
	 */
	private void clickOnLabelItem(final TicketLabelItem elemLnk, final long labelID) {
		if (_currentItem != null) {
			_currentItem.setStyleName("label-item");
			if (_currentItem.getLabel().getID() <= -1) {
				_currentItem.setIconColor(ICON_COLOR);
				_currentItem.setLinkColor(LINK_COLOR);
			} else {
				_currentItem.setColor(null);
			}
		}
		_currentItem = elemLnk;
		// "labelID" is stored so `getLabelID` and `reloadLabels` can recover the custom label id
		// later.
		_currentItem.setData("label", elemLnk.getLink());
		_currentItem.setData("labelID", labelID);
		
		_currentItem.setStyleName("label-item-current label-item");
		_currentItem.setColor(SELECTED_ITEM_COLOR);
		
		// Triggers loading for the new selection through the hook methods.
		load(elemLnk.getLink(), labelID);
	}
	
	/**
	 * Sends `LABEL` items to `loadLabelTickets` with their id; every built-in `Link` goes to
	 * `buildinLabelSelected`.
	 */
	private void load(final Link link, final long labelID) {
		
		switch(link) {
		case LABEL:
			loadLabelTickets(labelID);
			break;
		case TICKET:
		case SENT_MAIL:
		case NON_TICKET:
		case DRAFT:
		case SPAM:
		case TRASH:
		case ASSIGNED_TO_ME:
		case CREATED_BY_MYSELF:
		case PROBLEM:
		case REQUEST:
		case NOT_ASSIGNED:
			buildinLabelSelected();
			break;
		}
	}
	
	/**
	 * Maps a `Link` to the filter string returned by `getLabel`; `DRAFT`, `SENT_MAIL` and `LABEL`
	 * fall to the default and yield null.
	 */
	private String getFilterType(final Link link) {
		switch(link) {
		case TICKET: return "all";
		case NON_TICKET: return "non_ticket";
		case SPAM: return "spam";
		case TRASH: return "trash";
		case ASSIGNED_TO_ME: return "assigned_to_me";
		case CREATED_BY_MYSELF: return "created_by_myself";
		case PROBLEM: return "problem";
		case REQUEST: return "request";
		case NOT_ASSIGNED: return "not_assigned";
		default: return null;
		}
	}
	
	/**
	 * Hook called when a built-in folder is selected; it does nothing here.
	 */
	protected void buildinLabelSelected() {}
	
	/**
	 * Hook called with the custom label id when a custom label is selected; it does nothing here.
	 */
	protected void loadLabelTickets(long labelID) {}
	
	/**
	 * Selects by position in the built-in list, and positions shift with permissions. Index 3 is
	 * Assigned to me when that item exists; otherwise it is Created by myself.
	 */
	public void selectLabel(int index) {
		clickOnLabelItem((TicketLabelItem)_defaultLabelPanel.getItem(index), -1);
	}
	
	/**
	 * Uses the labels already held in the initial data, so building the panel makes no server
	 * call.
	 */
	private void loadLabels() {
		List<TicketLabel> ticketLabels = HelpDesk.getInitialData().labels;
		loadLabelList(ticketLabels);
	}
	
	/**
	 * Clears both custom panels at once, before the server replies. On success it rebuilds them
	 * and re-clicks the current item with its stored label id so the current view reloads.
	 */
	public void reloadLabels() {
		_labelPanel.removeAll();
		_globalLabelPanel.removeAll();
		
		ServiceProvider.getInstance().getLabelService().getLabels(new LogoutCallback<ArrayList<TicketLabel>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(ArrayList<TicketLabel> ticketLabels) {
				loadLabelList(ticketLabels);
				clickOnLabelItem(_currentItem, getLabelID());
			}
		});
	}
	
	/**
	 * A null or empty list hides the splitter. A label that is neither a user nor a customer label
	 * is added to no panel.
	 */
	private void loadLabelList(List<TicketLabel> ticketLabels) {
		if (ticketLabels != null && ticketLabels.size() > 0) {
			_splitter.setVisible(true);
			
			for (final TicketLabel label : ticketLabels) {
				// A null icon color makes the icon use the label's own color.
				final TicketLabelItem labelItem = new TicketLabelItem(label, null, Link.LABEL) {
					public void onItemClick(ClickEvent event) {
	    				clickOnLabelItem(this, label.getID());
	    			}
				};
				if (label instanceof TicketUserLabel) {
					_labelPanel.add(labelItem);
				} else if (label instanceof TicketCustomerLabel) {
					_globalLabelPanel.add(labelItem);
				}
				// Drag
				DragSource source = new DragSource(labelItem) {
					protected void onDragStart(DNDEvent event) {
						event.setData(labelItem);
						event.getStatus().update(El.fly(labelItem.getElement()).cloneNode(true));
					}
				};
				// Separate groups keep user and customer labels from being dropped onto each
				// other's items.
				String groupName = "ticket_label";
				if (label instanceof TicketCustomerLabel) groupName = "customer_ticket_label";
				source.setGroup(groupName);
				
				// Drop
				DropTarget target = new DropTarget(labelItem) {
					// Inserts the dragged item just after the drop target in the panel that
					// matches the dragged label's type, then sends that panel's new order to the
					// server.
					protected void onDragDrop(DNDEvent event) {
						super.onDragDrop(event);
						TicketLabelItem cc = (TicketLabelItem)event.getData(); 
						if (cc.getLabel() instanceof TicketUserLabel) {
							_labelPanel.insert(cc, (_labelPanel.indexOf(labelItem) + 1));
							sortLabels(true);
						} else {
							_globalLabelPanel.insert(cc, (_globalLabelPanel.indexOf(labelItem) + 1));
							sortLabels(false);
						}
					}
				};
				target.setGroup(groupName);
				target.setOverStyle("label-item-drag-over");
			}
		} else {
			_splitter.setVisible(false);
		}
	}
	
	/**
	 * Re-runs the current selection with -1 as the label id, whatever id was stored before.
	 */
	protected void loadLabelsCallback() {
		clickOnLabelItem(_currentItem, -1);
	}
	
	/**
	 * Numbers the items of one panel from 1 in display order. For example, a panel showing A, B
	 * and C sends A=1, B=2 and C=3 keyed by label id. A reply other than "succeed" raises an
	 * alert, but the items stay in their new order.
	 */
	private void sortLabels(boolean sortUserLabels) {
		HashMap<Long, Short> key2index = new HashMap<Long, Short>();
		short index = 0;
		if (sortUserLabels) {
			int n = _labelPanel.getItemCount();
			for (int i = 0; i < n; i++) {
				TicketLabelItem item = (TicketLabelItem)_labelPanel.getItem(i);
				Long l = item.getLabel().getID();
				key2index.put(l, ++index);
			}
		} else {
			int n = _globalLabelPanel.getItemCount();
			for (int i = 0; i < n; i++) {
				TicketLabelItem item = (TicketLabelItem)_globalLabelPanel.getItem(i);
				Long l = item.getLabel().getID();
				key2index.put(l, ++index);
			}
		}
		
		ServiceProvider.getInstance().getLabelService().sortLabels(key2index, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				if (!"succeed".equals(s)) {
					AppGlobal.alert(AppGlobal.getAppConstants().moveLabelsFailed());
				}
			}
		});
	}
	
	/**
	 * A row with a 16px left cell for a colored square icon and a right cell holding the name link
	 * and a count text. As a non-static inner class it reads the enclosing panel's `_currentItem`
	 * and constants. Each instance must supply `onItemClick`.
	 */
	public abstract class TicketLabelItem extends HorizontalPanel {
		
		private LayoutContainer _left;
		private HorizontalPanel _right;
		private TicketLabel _label;
		private String _iconColor;
		private Anchor _anchor;
		/**
		 * Count text that starts empty; its style switches between "label-num" and
		 * "label-num-selected".
		 */
		private Text _numLabel = new Text("");
		private Link _link;
		/**
		 * True by default. The four-argument constructor can turn it off to exclude the item from
		 * `getReloadableLables`.
		 */
		private boolean _hasNumbers = true;
		
		public TicketLabelItem(final TicketLabel label, String iconColor, Link link) {
			this(label, iconColor, true, link);
		}
		
		/**
		 * By default the tooltip is the HTML-escaped label name, or null (no tooltip) when the
		 * name is null.
		 */
		protected String getTooltipText() {
			return this._label.getName() == null ? null : SafeHtmlUtils.htmlEscape(this._label.getName());
		};
		
		/**
		 * The fields are assigned before the containers are built because `createLeftContainer`
		 * and `setLinkColor` read `_label` and `_iconColor`.
		 */
		public TicketLabelItem(final TicketLabel label, String iconColor, boolean hasNumbers, Link link) {
			setStyleName(_baseStyle);
			
			_link = link;
			_label = label;
			_iconColor = iconColor;
			_hasNumbers = hasNumbers;
			
			_left = new LayoutContainer(new FitLayout());
			_left.setLayoutOnChange(true);
			TableData td = new TableData();
			td.setHorizontalAlign(Style.HorizontalAlignment.LEFT);
			td.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
			td.setWidth("16px");
			add(_left, td);
			createLeftContainer();
			
			_right = new HorizontalPanel();
			_right.setTableWidth("100%");
			td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
			td.setWidth("92%");
			add(_right, td);
			_right.setLayoutOnChange(true);
			createRightContainer();
			
			// Hovering adds "label-item-over" and sets the tooltip; leaving removes the hover
			// style.
			sinkEvents(Events.OnMouseOver.getEventCode());
		    addListener(Events.OnMouseOver, new Listener<ComponentEvent>() {
		      public void handleEvent(ComponentEvent be) {
		    	addStyleName("label-item-over");
		        // The tooltip is set lazily on each hover, so overrides of `getTooltipText` take
		        // effect.
		        if (getTooltipText() != null) setToolTip(getTooltipText());
		      }
		    });
		    sinkEvents(Events.OnMouseOut.getEventCode());
		    addListener(Events.OnMouseOut, new Listener<ComponentEvent>() {
		      public void handleEvent(ComponentEvent be) {
		    	removeStyleName("label-item-over");
		      }
		    });
		    sinkEvents(Events.OnMouseDown.getEventCode());
		    // A mouse-down anywhere in the row resets the current item's count style and calls
		    // `onItemClick` with a null event.
		    addListener(Events.OnMouseDown, new Listener<ComponentEvent>() {
		    	public void handleEvent(ComponentEvent be) {
		    		if (_currentItem != null && _currentItem._numLabel != null) {
		    			_currentItem._numLabel.setStyleName("label-num");
		    		}
		    		onItemClick(null);
		    	}
		    });
		}
		
		public Link getLink() {
			return this._link;
		}
		
		/**
		 * `SELECTED_ITEM_COLOR` switches to a fixed blue icon and the selected row and count
		 * styles. Any other value, including null, is used as the icon color and restores the base
		 * style.
		 */
		public void setColor(final String color) {
			setLinkColor(color);
			
			if (SELECTED_ITEM_COLOR.equals(color)) {
				setIconColor("#4096EE");
				setStyleName("label-selected");
				if (_numLabel != null) _numLabel.setStyleName("label-num-selected");
			} else {
				setIconColor(color);
				setStyleName(_baseStyle);
			}
		}
		
		public void setIconColor(final String color) {
			_iconColor = color;
			createLeftContainer();
		}
		
		/**
		 * Rebuilds the icon on every call, taking a new `_index` each time. The color comes from
		 * `_iconColor`, then the label's color, then a default green, and is HTML-escaped before
		 * going into the style.
		 */
		private void createLeftContainer() {
			_left.removeAll();

			StringBuffer strBuffer = new StringBuffer();

			int w = 15, h = 15;
			
			short font = _label.getFont();
			String color = _iconColor == null ? _label.getColor() : _iconColor;
			
			if (color == null) color = "rgb(0,128,0)";
			color = SafeHtmlUtils.htmlEscape(color);
			
			// icon size follows the label's font size (0 = small, 1 = medium, 2 = big)
			switch (font) {
				case 0:
					w = 13;
					h = 13;
					break;
				case 1:
					w = 15;
					h = 15;
					break;
				case 2:
					w = 17;
					h = 17;
					break;
			}
			String iconID = "icon_" + (++_index);
			// Draws a rounded square: 1px top and bottom strips inset by 1px around a body h-2
			// high. For example, font 2 gives a 17-high box with a 15-high body.
			strBuffer.append("<div style=\"width:").append(w).append(";height:").append(h).append(";overflow:hidden").append("\">");
			strBuffer.append("<div style=\"height:1px;margin:0px 1px;overflow:hidden;background-color:").append(color).append("\"></div>");
			strBuffer.append("<div style=\"height:").append(h - 2).append(";overflow:hidden;text-align:center;background-color:").append(color).append("\">");
			strBuffer.append("<div style=\"margin-left:auto;margin-right:auto;text-align:center\" id=\"").append(iconID).append("\"></div>");
			strBuffer.append("</div>");
			strBuffer.append("<div style=\"height:1px;overflow:hidden;margin:0px 1px;background-color:").append(color).append("\"></div>");
			strBuffer.append("</div>");
			HtmlContainer c = new HtmlContainer(strBuffer.toString());
			c.setStyleName("icon-color-selector-handler");
			_left.add(c);
		}

		
		/**
		 * Returns the CSS size for the label's font value: 0 gives 12px, 1 gives 14px, 2 gives
		 * 16px, and any other value gives 14px.
		 */
		private String getFont() {
			String font = "14px";
			switch (_label.getFont()) {
				case 0:
					font = "12px";
					break;
				case 1:
					font = "14px";
					break;
				case 2:
					font = "16px";
					break;
			}
			return font;
		}
		
		/**
		 * `_anchor` must exist before `setLinkColor(null)` runs, because that call writes the
		 * anchor's HTML.
		 */
		private void createRightContainer() {
			_anchor = new Anchor();
			_anchor.setStyleName("lnk-label-item");
			_anchor.setWordWrap(false);
			setLinkColor(null);
			_anchor.addClickHandler(new ClickHandler() {
	    		public void onClick(ClickEvent clickEvent) {
	    			onItemClick(clickEvent);
	    		}
	    	});
			
			_right.add(_anchor, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
			_numLabel.setStyleName("label-num");
			
			_right.add(_numLabel, new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE));
		}
		
		/**
		 * The name is truncated before escaping, so the 20-character limit counts raw characters.
		 * A null color uses the label's own color via `String.valueOf`, which yields "null" when
		 * that color is absent.
		 */
		public void setLinkColor(final String color) {
			String lbl = _label.getName();
			if (lbl.length() > MAX_LABEL_LENGTH) {
				lbl = lbl.substring(0, MAX_LABEL_LENGTH) + "...";
			}
			lbl = SafeHtmlUtils.htmlEscape(lbl);
			if (color == null) {
				_anchor.setHTML("<span style=\"cursor:pointer;color:" + SafeHtmlUtils.htmlEscape(String.valueOf(_label.getColor())) + ";font-size:" + getFont() + "\">" + lbl + "</span>");
			} else {
				_anchor.setHTML("<span style=\"cursor:pointer;color:" + SafeHtmlUtils.htmlEscape(color) + ";font-size:" + getFont() + "\">" + lbl + "</span>");
			}
		}
		
		public TicketLabel getLabel() {
			return _label;
		}
		
		/**
		 * Called both from the anchor's click handler with the event and from the row's mouse-down
		 * handler with null.
		 */
		public abstract void onItemClick(ClickEvent event);
		
	}
}
