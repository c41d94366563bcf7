/*
 * Shows a month calendar where each entry is the number of tickets created, overdue, closed or
 * resolved on a day, with a navigation strip above it. The constructor builds the layout and wires
 * the handlers but loads nothing, so the year and month labels stay empty until loadAppointment
 * first runs. Every navigation control follows the same sequence: it changes the calendar's date,
 * calls loadAppointment, which reads that date and the agent stored on _agentMenu, and then
 * restyles the today link from isThisMonth. Opening an entry, directly or from a day's overflow
 * dialog, goes through openTicketAppointment, which adds a closable search tab for the matching
 * tickets.
 */
package com.fentenia.web.client.comm;

import com.bradrydzewski.gwt.calendar.client.Appointment;
import com.bradrydzewski.gwt.calendar.client.AppointmentStyle;
import com.bradrydzewski.gwt.calendar.client.CalendarWidget;
import com.bradrydzewski.gwt.calendar.client.event.DateRequestEvent;
import com.bradrydzewski.gwt.calendar.client.event.DateRequestHandler;
import com.bradrydzewski.gwt.calendar.client.monthview.MonthView;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.Style.Scroll;
import com.extjs.gxt.ui.client.Style.VerticalAlignment;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.util.DateWrapper;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.menu.CheckMenuItem;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTML;
import com.fentenia.data.Condition;
import com.fentenia.data.HistoryStatusCondition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAppointment;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelUser;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A border layout with the framed calendar in the center and a 22-pixel navigation strip in the
 * north region.
 */
public class CalendarPanel extends LayoutContainer {
	/**
	 * Its current date is the single source for the queried month, the year and month labels, the
	 * highlighted menu items and the today link's style.
	 */
	private CalendarWidget _calendar;
	private Anchor _lnkToday;
	private LayoutContainer _yearNotifier;
	private LayoutContainer _monthNotifier;
	private HTML _yearSelector;
	private HTML _monthSelector;
	private Menu _yearMenu;
	private Menu _monthMenu;
	/**
	 * Used only as a store: the "agent" data holds the selected User, or null before any selection
	 * or after the "----" item, and is read on every load; "loaded" is set once agents are added.
	 */
	private Menu _agentMenu = new Menu();

	/**
	 * Both bounds are inclusive, so the year menu has 32 items. The previous and next buttons can
	 * still move outside this range, and then no item is highlighted when the menu opens.
	 */
	private static final int YEAR_START = 1999;
	private static final int YEAR_END = 2030;

	/**
	 * Builds the panel without the note banner.
	 */
	public CalendarPanel() {
		this(false);
	}

	/**
	 * When fullView is true, a note banner is appended after the navigation links.
	 */
	public CalendarPanel(boolean fullView) {
		BorderLayout l = new BorderLayout();
		setLayout(l);
		setStyleName("calendar-panel");

		BorderLayoutData cd = new BorderLayoutData(LayoutRegion.CENTER);

		BorderLayoutData nd = new BorderLayoutData(LayoutRegion.NORTH, 22f);

		//
		// --------------------------------------------------
		// Initialize the calendar
		// --------------------------------------------------
		//

		_calendar = new CalendarWidget(AppGlobal.getUserDate(new Date()));
		// Overrides today so the month view marks the day given by AppGlobal.getUserDate rather
		// than the raw browser date, matching the initial date passed above.
		_calendar.setView(new MonthView() {

			@Override
			public Date getToday() {
				return AppGlobal.getUserDate(new Date());
			}

		});

		// The cast holds because loadAppointment only ever adds TicketAppointment instances to
		// this widget.
		_calendar.addOpenHandler(new OpenHandler<Appointment>() {

			@Override
			public void onOpen(OpenEvent<Appointment> appointmentOpenEvent) {
				TicketAppointment ticketAppointment = (TicketAppointment) appointmentOpenEvent.getTarget();
				openTicketAppointment(ticketAppointment);
			}
		});

		// Fires when the user clicks a day's overflow label; the handler lists that day's entries
		// in a dialog.
		_calendar.addDateRequestHandler(new DateRequestHandler<Date>() {
			@Override
			public void onDateRequested(DateRequestEvent<Date> dateDateRequestEvent) {
				handleMoreLabelClick(dateDateRequestEvent.getTarget());
			}
		});

		// Turns off drag and drop when the widget exposes settings, so entries cannot be moved to
		// another day.
		initCalendarSettings();

		LayoutContainer cc = new LayoutContainer(new BorderLayout());
		cc.setStyleName("gwt-cal-outer-panel");
		// Two-pixel strips above and below and three-pixel side containers frame the calendar;
		// their look comes entirely from CSS classes.
		cc.add(new Html("<div class=\"t2\"></div><div class=\"t1\"></div>"), new BorderLayoutData(LayoutRegion.NORTH, 2));
		cc.add(_calendar, new BorderLayoutData(LayoutRegion.CENTER));
		cc.add(new Html("<div class=\"t1\"></div><div class=\"t2\"></div>"), new BorderLayoutData(LayoutRegion.SOUTH, 2));

		LayoutContainer lc = new LayoutContainer();
		lc.setStyleName("l");
		cc.add(lc, new BorderLayoutData(LayoutRegion.WEST, 3));

		LayoutContainer rc = new LayoutContainer();
		rc.setStyleName("r");
		cc.add(rc, new BorderLayoutData(LayoutRegion.EAST, 3));

		add(cc, cd);

		// Add compass buttons to allow user to easily navigate

		LayoutContainer tc = new LayoutContainer();
		HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName("gwt-cal-view-buttons");
		hp.setTableWidth("100%");

		// Leading 36-pixel empty cell that offsets the buttons.
		TableData td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		td.setWidth("36px");
		hp.add(new Html("&nbsp;"), td);

		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		Anchor lnkPrevMonth = new Anchor("&nbsp;", true);
		lnkPrevMonth.setStyleName("btn-prev-month");
		lnkPrevMonth.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent clickEvent) {
				// The date must be set before loadAppointment, because the load reads the month
				// range and the labels from the calendar's current date.
				Date d = _calendar.getDate();
				DateWrapper dw = new DateWrapper(d);
				dw = dw.addMonths(-1);
				d = dw.asDate();
				_calendar.setDate(d);

				loadAppointment();

				_lnkToday.setStyleName(isThisMonth() ? "btn-this-month-disabled" : "btn-this-month");

			}

		});
		td.setWidth("31px");
		hp.add(lnkPrevMonth, td);

		Anchor lnkNextMonth = new Anchor("&nbsp;", true);
		lnkNextMonth.setStyleName("btn-next-month");
		lnkNextMonth.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent clickEvent) {

				Date d = _calendar.getDate();
				DateWrapper dw = new DateWrapper(d);
				dw = dw.addMonths(1);
				d = dw.asDate();
				_calendar.setDate(d);

				loadAppointment();

				_lnkToday.setStyleName(isThisMonth() ? "btn-this-month-disabled" : "btn-this-month");
			}
		});
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		td.setWidth("31px");
		hp.add(lnkNextMonth, td);

		// Starts disabled because the calendar opens on the current month.
		_lnkToday = new Anchor(AppGlobal.getAppConstants().today());
		_lnkToday.setStyleName("btn-this-month-disabled");
		_lnkToday.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent clickEvent) {
				// Already on the current month: nothing is reloaded and the style stays disabled.
				if (isThisMonth()) {
					return;
				}

				_calendar.setDate(new Date());

				loadAppointment();

				_lnkToday.setStyleName("btn-this-month-disabled");
			}
		});
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		td.setWidth("48px");
		hp.add(_lnkToday, td);

		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		td.setWidth("54px");
		_yearNotifier = new LayoutContainer();
		_yearNotifier.setStyleName("gwt-cal-year");
		_yearSelector = new HTML();
		_yearNotifier.add(_yearSelector);
		_yearMenu = new Menu();
		_yearMenu.setMaxHeight(300);
		// Each time the menu opens, it scrolls to and highlights the item whose "v" value equals
		// the displayed year, stopping at the first match.
		_yearMenu.addListener(Events.Show, new Listener<MenuEvent>() {

			@Override
			public void handleEvent(MenuEvent menuEvent) {
				int count = _yearMenu.getItemCount();
				for (int i = 0; i < count; i++) {
					MenuItem item = (MenuItem) _yearMenu.getItem(i);
					int year = ((Number) item.getData("v")).intValue();

					int curYear = new DateWrapper(_calendar.getDate()).getFullYear();
					if (year == curYear) {
						_yearMenu.setActiveItem(item, false);
						break;
					}

				}

			}

		});
		// Each item stores its year as an Integer under "v", which both the show listener and the
		// selection listener read back.
		for (int i = YEAR_START; i <= YEAR_END; i++) {
			MenuItem m = new MenuItem(i + "");
			m.setData("v", i);
			_yearMenu.add(m);
			m.addSelectionListener(new SelectionListener<MenuEvent>() {

				@Override
				public void componentSelected(MenuEvent menuEvent) {
					// Keeps the current month and day and changes only the year. A day that doesn't
					// exist in the target year, such as February 29, becomes the month's last day.
					int year = ((Number) m.getData("v")).intValue();

					DateWrapper dw = new DateWrapper(_calendar.getDate());
					int curMonth = dw.getMonth();
					int curDay = Math.min(dw.getDate(), new DateWrapper(year, curMonth, 1).getDaysInMonth());

					dw = new DateWrapper(year, curMonth, curDay);
					_calendar.setDate(dw.asDate());

					loadAppointment();

					_lnkToday.setStyleName(isThisMonth() ? "btn-this-month-disabled" : "btn-this-month");
				}

			});
		}
		// Clicking the year label opens the menu anchored to its container.
		_yearSelector.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent clickEvent) {
				_yearMenu.show(_yearNotifier);
			}

		});
		hp.add(_yearNotifier, td);

		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		td.setWidth("44px");
		_monthNotifier = new LayoutContainer();
		_monthNotifier.setStyleName("gwt-cal-month");
		_monthSelector = new HTML();
		_monthNotifier.add(_monthSelector);
		_monthMenu = new Menu();
		// Highlights the displayed month when the menu opens, using the same lookup as the year
		// menu.
		_monthMenu.addListener(Events.Show, new Listener<MenuEvent>() {

			@Override
			public void handleEvent(MenuEvent menuEvent) {
				int count = _monthMenu.getItemCount();
				for (int i = 0; i < count; i++) {
					MenuItem item = (MenuItem) _monthMenu.getItem(i);
					int month = ((Number) item.getData("v")).intValue();

					int curMonth = new DateWrapper(_calendar.getDate()).getMonth();

					if (month == curMonth) {
						_monthMenu.setActiveItem(item, false);
						break;
					}

				}

			}

		});

		// Labels run from 1 to 12, but "v" holds the zero-based month that DateWrapper.getMonth
		// returns, so label "3" stores 2.
		for (int i = 1; i <= 12; i++) {
			MenuItem m = new MenuItem(i + "");
			m.setData("v", i - 1);
			_monthMenu.add(m);
			m.addSelectionListener(new SelectionListener<MenuEvent>() {

				@Override
				public void componentSelected(MenuEvent menuEvent) {
					int month = ((Number) m.getData("v")).intValue();

					DateWrapper dw = new DateWrapper(_calendar.getDate());
					int year = dw.getFullYear();
					int curDay = Math.min(dw.getDate(), new DateWrapper(year, month, 1).getDaysInMonth());

					// Same rule as the year menu: the year and day are kept and only the month
					// changes, so day 31 picked into a shorter month becomes that month's last day.
					dw = new DateWrapper(year, month, curDay);
					_calendar.setDate(dw.asDate());

					loadAppointment();

					_lnkToday.setStyleName(isThisMonth() ? "btn-this-month-disabled" : "btn-this-month");
				}

			});
		}
		// Clicking the month label opens the month menu anchored to its container.
		_monthSelector.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent clickEvent) {
				_monthMenu.show(_monthNotifier);
			}
		});
		hp.add(_monthNotifier, td);

		// Reloads the same month for the same agent without changing the date, so the today link
		// needs no restyle.
		final Anchor lnkRefresh = new Anchor(AppGlobal.getAppConstants().refresh());
		lnkRefresh.setStyleName("lnk-refresh");
		lnkRefresh.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent clickEvent) {
				loadAppointment();
			}

		});
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		td.setWidth("60px");
		hp.add(lnkRefresh, td);

		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
		hp.add(new Html("&nbsp;"), td);

		// The banner cell is added last, to the right of the flexible spacer.
		if (fullView) {
			td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
			hp.add(new Html(
				"<div class=\"label-info\"><span><b>" + AppGlobal.getAppConstants().note() + "</b>: " + AppGlobal.getAppConstants().calendarNote() + ".</span></div>"), td);
		}

		tc.add(hp);
		add(tc, nd);
	}

	/**
	 * Fills the agent menu from the technician list: the current user first, then a separator,
	 * then the other technicians in their natural sort order. Items are appended to whatever the
	 * menu already holds.
	 */
	private void refreshAgentsMenu() {
		ServiceProvider.getInstance().getUserService().getAllTechnicians(new LogoutCallback<ArrayList<ModelUser>>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(ArrayList<ModelUser> agents) {
				// A null or empty list leaves the menu unchanged and "loaded" unset; the current
				// user is not added either.
				if (agents != null && agents.size() > 0) {
					// First, we add the current user as the first entry. This
					// will allow him to quickly see his own calendar.
					addAgentsMenuItem(AppGlobal.getCurrentUser());

					// Second, the separator line.
					_agentMenu.add(new SeparatorMenuItem());

					// Third, add agent entries in alphabet order. Except
					// current user.
					Collections.sort(agents);
					for (ModelUser agent : agents) {
						// The current user is skipped here by id because it was already added at
						// the top.
						if (agent.getUser().getId() == AppGlobal.getCurrentUser().getId()) {
							continue;
						}

						addAgentsMenuItem(agent.getUser());
					}

					_agentMenu.setData("loaded", true);
				}
			}
		});
	}

	/**
	 * A null user produces a "----" item with no "agent" data; selecting it stores null as the
	 * agent. All items share the "agents" group, so only one is checked at a time.
	 */
	private void addAgentsMenuItem(final User user) {
		String menuItemName = user == null ? "----" : user.getName();
		final CheckMenuItem item = new CheckMenuItem(menuItemName);
		item.setGroup("agents");

		if (user != null) {
			item.setData("agent", user);
		}

		item.setGroup("agents");
		item.addSelectionListener(new SelectionListener<MenuEvent>() {

			@Override
			public void componentSelected(MenuEvent menuEvent) {
				// The selected user is stored before the reload, because loadAppointment reads it
				// from the menu's data.
				_agentMenu.setData("agent", user);
				loadAppointment();
			}
		});

		_agentMenu.add(item);
	}

	/**
	 * Compares only the month and year of the displayed date with those of the browser's current
	 * date; the day is ignored.
	 */
	private boolean isThisMonth() {
		DateWrapper dw = new DateWrapper(_calendar.getDate());
		int curMonth = dw.getMonth();
		int curYear = dw.getFullYear();

		dw = new DateWrapper(new Date());
		int thisMonth = dw.getMonth();
		int thisYear = dw.getFullYear();

		return (curMonth == thisMonth && curYear == thisYear);
	}

	/**
	 * Collects the calendar's entries whose start falls in the half-open window from midnight of
	 * the clicked day to midnight of the next day. A start at 23:59 is included, and one at the
	 * next midnight belongs to the next day.
	 */
	private void handleMoreLabelClick(Date date) {

		DateWrapper dw = new DateWrapper(date);
		dw = dw.clearTime();
		long tm = dw.getTime();
		dw = dw.addDays(1);
		long tm2 = dw.getTime();
		List<Appointment> appointments = _calendar.getAppointments();
		LayoutContainer c = new LayoutContainer();
		c.setScrollMode(Scroll.AUTO);

		// The dialog only serves as a closable container; its OK button is hidden below, so doOk
		// is never reached from the UI.
		final ConfirmDialog d = new ConfirmDialog(c, true) {
			@Override
			public void doOk() {
			}
		};

		for (Appointment appointment : appointments) {
			long startTime = appointment.getStart().getTime();
			if (startTime >= tm && startTime < tm2) {
				final TicketAppointment ticketAppointment = (TicketAppointment) appointment;
				Anchor lnk = new Anchor(ticketAppointment.getTitle());
				// Opening a ticket search from a link also closes the dialog.
				lnk.addClickHandler(new ClickHandler() {

					@Override
					public void onClick(ClickEvent clickEvent) {
						openTicketAppointment(ticketAppointment);
						d.hide();
					}
				});
				lnk.setStyleName("lnk-appointment");
				c.add(lnk);
			}
		}

		d.hideOkButton();
		d.getCancelButton().setText(AppGlobal.getAppConstants().close());
		d.setHeadingHtml(AppGlobal.getAppConstants().appointments());
		d.setAutoSize(false);
		d.setWidth(280);
		d.setHeight(360);
		d.setLayout(new FitLayout());
		d.show();
	}

	/**
	 * Turns an entry into search conditions. CREATED and OVERDUE match the entry's day on
	 * CREATE_DATE or DUE_DATE. CLOSED and RESOLVED match the STATUS property with status value 3
	 * or 2. The tab title is the day in YMD format, a slash and the type's label.
	 */
	private void openTicketAppointment(TicketAppointment ticketAppointment) {
		String tabTitle = AppGlobal.formatDate(ticketAppointment.getDate(), AppGlobal.DateFormat.YMD, false);

		List<Condition> conditions = new ArrayList<Condition>();
		TicketAppointment.Type type = ticketAppointment.getType();
		DateWrapper dw = new DateWrapper(ticketAppointment.getDate());
		// dw is not cleared of time, so tm equals the entry date's own milliseconds.
		long tm = dw.asDate().getTime();
		switch (type) {
			case CREATED:
			case OVERDUE: {
				HistoryStatusCondition condition1 = new HistoryStatusCondition();
				conditions.add(condition1);
				condition1.setValue(tm);
				if (type == TicketAppointment.Type.CREATED) {
					condition1.setProperty(Ticket.Property.CREATE_DATE);
					tabTitle += "/" + AppGlobal.getAppConstants().created();
				} else if (type == TicketAppointment.Type.OVERDUE) {
					condition1.setProperty(Ticket.Property.DUE_DATE);
					tabTitle += "/" + AppGlobal.getAppConstants().statusOverDue();
				}
			}
				break;
			case CLOSED:
			case RESOLVED: {
				HistoryStatusCondition condition = new HistoryStatusCondition();
				condition.setProperty(Ticket.Property.STATUS);
				condition.setValue(tm);
				if (type == TicketAppointment.Type.CLOSED) {
					condition.setStatus(3L);
				} else if (type == TicketAppointment.Type.RESOLVED) {
					condition.setStatus(2L);
				}

				conditions.add(condition);

				if (type == TicketAppointment.Type.CLOSED) {
					tabTitle += "/" + AppGlobal.getAppConstants().txtClosed();
				} else if (type == TicketAppointment.Type.RESOLVED) {
					tabTitle += "/" + AppGlobal.getAppConstants().resolved();
				}
			}
				break;
		}

		final TabItem tabAdvancedSearch = new TabItem(tabTitle);
		tabAdvancedSearch.setLayout(new FitLayout());
		tabAdvancedSearch.setClosable(true);

		// The proxy pages through getAppointmentTickets. The conditions are applied in onComplete,
		// and refreshRequired only marks the tab so the reload can wait until the tab is selected
		// again.
		final TabTicket tabTicket = new TabTicketPlain() {

			@Override
			protected RpcProxy getProxy() {
				return new RpcProxy() {

					protected void load(Object o, AsyncCallback asyncCallback) {
						ServiceProvider.getInstance().getTicketService().getAppointmentTickets((PagingLoadConfig) o, AppGlobal.getAsyncCallback(asyncCallback));
					}
				};
			}

			@Override
			public void refreshRequired() {
				tabAdvancedSearch.setData("refresh", "true");
			}

			@Override
			public void onComplete() {
				if (getWestContainer() != null) {
					getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
					getWestContainer().setIconStyle("icon-btn-search");
				}

				TicketSearchCondition condition = new TicketSearchCondition();
				// conditions is captured here, so it must not be reassigned after the switch
				// above.
				condition.setConditions(conditions);
				doSearch(condition);

			}
		};

		tabAdvancedSearch.add(tabTicket);

		// The tab is added and selected before the Select listener exists, so this first selection
		// does not trigger a reload.
		HelpDesk.getMainPanel().getMainTabs().add(tabAdvancedSearch);
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabAdvancedSearch);

		tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// Reloads once per refresh request and then resets the flag, so later selections
				// do nothing until refreshRequired runs again.
				if ("true".equals(tabAdvancedSearch.getData("refresh"))) {
					tabTicket.loadTickets(false);
					tabAdvancedSearch.setData("refresh", "false");
				}
			}
		});
	}

	/**
	 * Shows the displayed year and the month as a one-based number; getMonth 0 becomes "1".
	 */
	private void refreshDateNotifier() {
		DateWrapper dw = new DateWrapper(_calendar.getDate());

		int year = dw.getFullYear();
		int month = dw.getMonth();

		_yearSelector.setHTML("<span>" + year + "</span>");
		_monthSelector.setHTML("<span>" + (month + 1) + "</span>");

	}

	private void initCalendarSettings() {
		if (_calendar.getSettings() != null) {
			_calendar.getSettings().setEnableDragDrop(false);
		}
	}

	/**
	 * Loads with monthView set to true, the case every control in this panel uses.
	 */
	public void loadAppointment() {
		loadAppointment(true);
	}

	/**
	 * Queries from the first to the last day of the displayed month, passed as epoch milliseconds,
	 * for the agent in the menu data, which is null when none was chosen.
	 */
	public void loadAppointment(boolean monthView) {
		DateWrapper dw = new DateWrapper(_calendar.getDate());
		long start = dw.getFirstDayOfMonth().getTime();
		long end = dw.getLastDateOfMonth().getTime();

		final User agent = (User) _agentMenu.getData("agent");

		// Existing entries are cleared before the request, so the calendar stays empty if the
		// request fails or returns nothing.
		_calendar.clearAppointments();
		ServiceProvider.getInstance().getTicketService().getTicketAppointments(start, end, agent, monthView, new LogoutCallback<ArrayList<TicketAppointment>>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(ArrayList<TicketAppointment> ticketAppointments) {
				// resumeLayout runs only when at least one entry was added.
				if (ticketAppointments != null && ticketAppointments.size() > 0) {
					for (TicketAppointment ticketAppointment : ticketAppointments) {
						// Builds titles such as "5 tickets created" for CREATED and "5 tickets
						// overdue." for OVERDUE. Any other type keeps a bare "5 tickets " title
						// and the grey style.
						String title = ticketAppointment.getNumTickets() + " tickets ";
						AppointmentStyle style = AppointmentStyle.GREY;
						switch (ticketAppointment.getType()) {
							case CREATED:
								title += "created";
								style = AppointmentStyle.BLUE;
								break;
							case OVERDUE:
								title += "overdue.";
								style = AppointmentStyle.RED;
								break;
							case CLOSED:
								title += "closed.";
								style = AppointmentStyle.GREEN;
								break;
							case RESOLVED:
								title += "resolved.";
								style = AppointmentStyle.LIGHT_GREEN;
								break;
						}

						ticketAppointment.setStyle(style);
						ticketAppointment.setTitle(title);

						_calendar.addAppointment(ticketAppointment);
					}

					_calendar.resumeLayout();
				}

			}

		});

		// Runs right after the request is sent, not in the callback, so the labels update even
		// when the load fails.
		refreshDateNotifier();

	}
}
