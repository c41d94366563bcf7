/*
 * Builds a split view with a paged ticket grid on top and a ticket detail tab panel below, and
 * links row clicks and a context menu on the grid to that detail panel. The constructor binds the
 * paging toolbar to the loader of the grid's store. For users who are not end users, it adds a
 * button that e-mails an export, and, when other mailboxes exist, a mail-check button that polls
 * the server. Export reads the loader passed to setLoader, so that call must come before the
 * button is used. The detail panel calls back into reloadTickets and clickOnNumTickets, and the
 * detail panel's "ticket" data key holds the ID of the ticket it is showing.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.AppCallback;
import com.common.client.ui.CommonConstants;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.ModelUserEmail;
import com.common.client.ui.PagingToolBar2;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.fx.BaseEffect;
import com.extjs.gxt.ui.client.fx.FxConfig;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Condition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.customer.AdminMainTabs;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.client.tech.TabTicket;
import com.fentenia.web.client.tech.TabTicketPlain;

import java.util.ArrayList;
import java.util.List;

public class TicketWithDetailPanel extends TicketGridBase {
	protected Grid<BeanModel> _ticketGrid;
	protected PagingToolBar2 pagingToolBar;
	protected TicketDetailTabPanel ticketDetailTabPanel;
	private SplitPanel splitPanel;
	/**
	 * Repeating poll for the mail check; each new check cancels it first, and a finished poll
	 * nulls it, so only the latest check keeps polling.
	 */
	private Timer _timer;
	/**
	 * Set only through setLoader and read only by export; while it is null, export shows an alert
	 * and stops.
	 */
	private BasePagingLoader _loader;
	/**
	 * Holds the latest export dialog so its doOk can hide it before sending.
	 */
	private Dialog _emailExportDialog;
	private Button _refreshButton;
	/**
	 * Captured before anything changes the toolbar icon, so enablePagingToolBar can put it back.
	 */
	private AbstractImagePrototype _originalRefreshIcon;

	/**
	 * The export request carries this loader's last load config, so the e-mailed export matches
	 * the query and paging of the grid's latest load.
	 */
	public void setLoader(BasePagingLoader loader) {
		_loader = loader;
	}
	
	public Button getRefreshButton() {
		return _refreshButton;
	}

	public TicketWithDetailPanel(Grid<BeanModel> ticketGrid) {
		setHeaderVisible(false);
		setLayout(new FitLayout());
		setBorders(false);
		setBodyBorder(false);
		
		pagingToolBar = new PagingToolBar2(PAGE_LIMIT);
		_originalRefreshIcon = pagingToolBar.getRefreshButton().getIcon();
		_refreshButton = pagingToolBar.getRefreshButton();
		_refreshButton.setHtml(CommonConstants.INSTANCE.refresh());
		// Each refresh click clears the ticket tab's last signature; the casts expect the main
		// tabs to be AdminMainTabs and the "ticket" tab to be a TabTicket, or a ClassCastException
		// is thrown.
		_refreshButton.addListener(Events.Select, new Listener<ButtonEvent>() {
			@Override
			public void handleEvent(ButtonEvent be) {
				TabTicket ticketPanel = (TabTicket) ((AdminMainTabs) HelpDesk.getMainPanel().getMainTabs()).getTabPanel("ticket");
				ticketPanel.resetLastTicketsSignature();
			}
		});

		// Paging and refresh act on the store's own loader, which need not be the one given to
		// setLoader.
		pagingToolBar.bind((BasePagingLoader) ticketGrid.getStore().getLoader());

		if (!AppGlobal.getCurrentUser().isEndUser()) {
			// start email stuff
			pagingToolBar.insert(new SeparatorToolItem(), (pagingToolBar.getItemCount() - 2));
			final Html loadingIcon = new Html("<img src='resources/images/default/grid/loading.gif' />");
			final Text mailMsg = new Text("");
			mailMsg.setStyleAttribute("color", "blue");
			mailMsg.setStyleAttribute("fontWeight", "bold");
			
			Button exportButton = new Button("Export");
			exportButton.addSelectionListener(new SelectionListener<ButtonEvent>(){
				@SuppressWarnings("unchecked")
				@Override
				public void componentSelected(ButtonEvent buttonEvent) {
					if (_loader == null) {
						AppGlobal.alert("null loader");
						return;
					}
					final ExportMailPanel panel = new ExportMailPanel();
					// doOk hides the dialog first, then sends the last load config with the
					// address and subject typed into the panel.
					ConfirmDialog dialog = new ConfirmDialog(panel, true) {
						@Override
						public void doOk() {
							_emailExportDialog.hide();
							
							BasePagingLoadConfig config = (BasePagingLoadConfig) _loader.getLastConfig();
							String subject = panel.getSubject();
							String email = panel.getEmail();
							ServiceProvider.getInstance().getTicketService().emailExportedTickets(config, email, subject, new LogoutCallback<String>() {
								@Override
								public void onFailure(Throwable throwable) {
									AppGlobal.handleRequestException(throwable);
								}

								@Override
								public void doSuccess(String response) {
									AppGlobal.alert("Email has been sent.");
								}
							});
						}
					};

					// The address lookup runs while the dialog is already open, so the field may
					// fill in after it is shown; a null or empty result leaves the field as it
					// was.
					ServiceProvider.getInstance().getUserService().getEmails(AppGlobal.getCurrentUser(), new LogoutCallback<ArrayList<ModelUserEmail>>() {
						@Override
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRequestException(throwable);
						}
						@Override
						public void doSuccess(ArrayList<ModelUserEmail> modelUserEmails) {
							if (modelUserEmails != null && modelUserEmails.size() > 0) {
								panel.setEmail(modelUserEmails.get(0).getEmail());
							}
						}
					});
					dialog.setWidth(450);
					dialog.setHeadingHtml("Export all tickets in current window to an Excel file.");
					_emailExportDialog = dialog;
					_emailExportDialog.show();
				}
			});
			final Button checkMailButton = new Button(AppGlobal.getAppConstants().getMail());
			checkMailButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
				@Override
				public void componentSelected(ButtonEvent buttonEvent) {
					// The button is hidden and the spinner shown until the server answers.
					checkMailButton.setVisible(false);
					loadingIcon.setVisible(true);
					ServiceProvider.getInstance().getEmailService().checkMails(new AppCallback<Boolean>() {
						public void onSuccess(Boolean needToCheck) {
							if (_timer != null) {
								_timer.cancel();
							}
							// When the server says no check is needed, the spinner is hidden
							// and the button comes back at once.
							if (!needToCheck) {
								checkMailButton.setVisible(true);
								loadingIcon.setVisible(false);
								return;
							}
							// poll until the server reports the mail check has finished
							_timer = new Timer() {
								@Override
								public void run() {
									ServiceProvider.getInstance().getEmailService().getNewMails(new AppCallback<Integer>() {
										public void onSuccess(final Integer c) {
											if (c >= 0) {
												// completed
												_timer.cancel();
												_timer = null;
												checkMailButton.setVisible(true);
												loadingIcon.setVisible(false);
												if (c > 0) {
													mailMsg.setText(c + " " + AppGlobal.getAppConstants().nNewMsgs());
												} else {
													mailMsg.setText(AppGlobal.getAppConstants().noNewMsg());
												}

												// The message fades in over 1000 ms. After 5000 ms
												// it fades out over 3000 ms, and the ticket tab
												// reloads only when mail arrived.
												BaseEffect.fadeIn(mailMsg.el(), new FxConfig(1000));

												new Timer() {
													public void run() {
														BaseEffect.fadeOut(mailMsg.el(), new FxConfig(3000));
														// refresh ticket grid in ticket tab
														if (c > 0) {
															TabTicket ticketPanel = (TabTicket) ((AdminMainTabs) HelpDesk.getMainPanel()
																	.getMainTabs()).getTabPanel("ticket");
															ticketPanel.reloadTickets();
														}
													}
												}.schedule(5000);
											}
										}
									});
								}
							};
							_timer.scheduleRepeating(3000);
						}
					});
				}
			});
			pagingToolBar.insert(exportButton, (pagingToolBar.getItemCount() - 2));

			// The mail-check controls are built for every non-end user but inserted only when the
			// initial data reports other mailboxes.
			if (HelpDesk.getInitialData().hasOtherMailboxes) {
				pagingToolBar.insert(new SeparatorToolItem(), (pagingToolBar.getItemCount() - 2));
				pagingToolBar.insert(checkMailButton, (pagingToolBar.getItemCount() - 2));
				pagingToolBar.insert(loadingIcon, (pagingToolBar.getItemCount() - 2));
				// The spinner stays hidden until a check starts.
				loadingIcon.setVisible(false);
				pagingToolBar.insert(mailMsg, (pagingToolBar.getItemCount() - 2));
			}
			// end email stuff
		}
		_ticketGrid = ticketGrid;
		
		splitPanel = new SplitPanel(SplitPanel.SplitAlignment.BOTTOM, 0.75f);
		splitPanel.getTopPanel().setBottomComponent(pagingToolBar);	
		splitPanel.setMainWidget(_ticketGrid);
		// Made through an overridable factory so subclasses can supply their own detail panel.
		ticketDetailTabPanel = createTicketDetailTabPanel();
		ContentPanel panel = new ContentPanel();
		panel.setHeaderVisible(false);
		panel.setBorders(false);
		panel.setBodyBorder(false);
		panel.setLayout(new FitLayout());
		splitPanel.setSecondaryWidget(panel);
		panel.add(ticketDetailTabPanel);
		
		this.add(splitPanel);
		
		// Listeners are registered last because they use both _ticketGrid and
		// ticketDetailTabPanel, which must already be set.
		initTicketGridEvent();
	}
	
	protected void initTicketGridEvent() {
	    // On mouse-down the clicked ticket's ID is compared with the ID stored under "ticket"
	    // (taken as -1 when none is stored). The detail is redrawn only when the two differ, so
	    // clicking the row for ticket 42 twice loads it once.
	    _ticketGrid.addListener(Events.RowMouseDown, new Listener<GridEvent>() {
	        public void handleEvent(GridEvent event) {
	          Grid<BeanModel> grid = (Grid<BeanModel>) event.getGrid();
	          BeanModel bm = grid.getStore().getAt(event.getRowIndex());
	          if(bm != null) {
	          ModelTicket mdTicket = bm.getBean();
	            // The stored Long is turned into a string and parsed back, which gives a plain
	            // long to compare.
	            String strTicketID = ticketDetailTabPanel.getData("ticket") == null ? "-1" : String.valueOf((Object) ticketDetailTabPanel.getData("ticket"));
	            long ticketId = Long.parseLong(strTicketID);
	            if(ticketId != mdTicket.getTicket().getID()){
	            
	            ticketDetailTabPanel.setData("ticket", mdTicket.getTicket().getID());
	            showTicketDetail(mdTicket.getTicket());
	            if(mdTicket.getTicket().isNew()) {
	            	UIUtils.log("set ticket read. ticketID:" + mdTicket.getTicket().getID());
	            	// Clearing the new flag and refreshing the view body, without the header,
	            	// redraws the row without bold; focusing the row again keeps keyboard
	            	// position.
	            	mdTicket.getTicket().setIsNew(false); // mark the ticket as read
	            	// set bold font back
	            	event.getGrid().getView().refresh(false);
					// keep focus
	            	event.getGrid().getView().focusRow(event.getRowIndex());
	            }
	            }
	          }
	        }
	      });
	    
	    AppGlobal.getCurrentUser().getRole();

		Menu contextMenu = new Menu();
		// Opens the grid's selected ticket in the detail panel's full view.
		MenuItem itemFullView = new MenuItem(AppGlobal.getAppConstants().fullView(), new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				@SuppressWarnings("unchecked")
				BeanModel bm = _ticketGrid.getSelectionModel().getSelectedItem();
				ModelTicket md = bm.getBean();
				ticketDetailTabPanel.getDetailPanel().viewTicket(md.getTicket());
			}
		});
		
		contextMenu.add(itemFullView);
		contextMenu.add(new SeparatorMenuItem());
		// Takes no row argument and works on whatever ticket the detail panel holds.
		MenuItem itemResolve = new MenuItem(AppGlobal.getAppConstants().resolved(), new SelectionListener<MenuEvent>() {
			public void componentSelected(MenuEvent menuEvent) {
				ticketDetailTabPanel.getDetailPanel().resolveTicket();
			}
		});
		contextMenu.add(itemResolve);
		_ticketGrid.setContextMenu(contextMenu);
	}
	
	/**
	 * Updates and problem creation in the detail panel reload the grid, while clicks on ticket
	 * counts and comment fetches are passed to this panel's overridable methods.
	 */
	protected TicketDetailTabPanel createTicketDetailTabPanel(){
		return new TicketDetailTabPanel(false) {
			@Override
			protected void updateTicketCallback() {
				reloadTickets();
			}

			@Override
			protected void clickOnNumTickets(User user) {
				TicketWithDetailPanel.this.clickOnNumTickets(user);
			}

			@Override
			protected void createProblemCallback(Ticket ticket) {
				reloadTickets();
			}

			@Override
			protected void handleGetComments() {
				TicketWithDetailPanel.this.handleGetComments();
			}
		};
	}
	
	/**
	 * Hook that subclasses can override; it does nothing here.
	 */
	protected void handleGetComments(){
		
	}
	
	/**
	 * Removes any toolbar mask, then reloads through the toolbar with its current paging.
	 */
	public void reloadTickets() {
		pagingToolBar.unmask();
		pagingToolBar.refresh();
	}
	
	public void unmaskPagingToolBar() {
		pagingToolBar.unmask();
	}
	
	/**
	 * Also restores the refresh icon captured in the constructor.
	 */
	public void enablePagingToolBar() {
		pagingToolBar.enable();
		pagingToolBar.getRefreshButton().setIcon(_originalRefreshIcon);
	}

	/**
	 * Opens a closable search tab named after the user, listing tickets whose creator IS that
	 * user. The search runs once the tab's content reports onComplete. After that, refreshRequired
	 * only marks the tab, and the reload waits until the tab is next selected.
	 */
	@SuppressWarnings("unchecked")
	protected void clickOnNumTickets(User user) {
		// add an advanced search tab and do search
		List<Condition> conditions = new ArrayList<Condition>();

		UserCondition condition = new UserCondition();
		condition.setComparator(Condition.Comparator.IS);
		condition.setProperty(Ticket.Property.CREATOR);
		condition.setValue(user);
		conditions.add(condition);

		final TabItem tabAdvancedSearch = new TabItem(user.getName());
		tabAdvancedSearch.setLayout(new FitLayout());
		tabAdvancedSearch.setClosable(true);

		final TabTicket tabTicket = new TabTicketPlain() {
			@Override
			public void refreshRequired() {
				tabAdvancedSearch.setData("refresh", "true");
			}

			@Override
			public void onComplete() {
				if (this.getWestContainer() != null) {
					this.getWestContainer().setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
					this.getWestContainer().setIconStyle("icon-btn-search");
				}

				TicketSearchCondition condition = new TicketSearchCondition();
				condition.setConditions(conditions);
				this.doSearch(condition);
			};
		};
		tabAdvancedSearch.add((Widget) tabTicket);

		HelpDesk.getMainPanel().getMainTabs().add(tabAdvancedSearch);
		HelpDesk.getMainPanel().getMainTabs().setSelection(tabAdvancedSearch);

		tabAdvancedSearch.addListener(Events.Select, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// The flag is the string "true"; once the tickets reload it is set to "false", so
				// further selections skip loading until refresh is requested again.
				if ("true".equals(tabAdvancedSearch.getData("refresh"))) {
					tabTicket.loadTickets(false);
					tabAdvancedSearch.setData("refresh", "false");
				}
			};
		});
	}

	public Ticket getTicket() {
		return ticketDetailTabPanel.getTicket();
	}

	/**
	 * Delegates by ID to the detail panel.
	 */
	public void viewTicket(Ticket ticket) {
		this.viewTicket(ticket.getID());
	}
	
	public void viewTicket(long ticketID){
		ticketDetailTabPanel.viewTicket(ticketID);
	}
	
	public void viewTicket(long ticketId, long commentId){
		ticketDetailTabPanel.viewTicket(ticketId, commentId);
	}
	
	private void showTicketDetail(Ticket ticket){
		// Opens the secondary pane if it is collapsed; an open pane stays open, so each newly
		// selected ticket is shown.
		splitPanel.toggleSecondary();
		this.ticketDetailTabPanel.showTicketDetail(ticket);
	}
	
	/**
	 * Shows the given ticket the same way a row click does.
	 */
	public void refreshDetailContent(Ticket ticket){
		this.showTicketDetail(ticket);
	}
	
	/**
	 * Asks the detail panel to refresh the content it already holds, with no ticket given.
	 */
	public void refreshDetailContent(){
		ticketDetailTabPanel.refreshDetailContent();
	}

}
