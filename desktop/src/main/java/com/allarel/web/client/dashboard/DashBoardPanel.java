/*
 * Shows a two-column dashboard of portlets whose layout is fetched from the main service and
 * written back after each change. The constructor builds a top strip and calls init. When the
 * config arrives, init stores it, builds the menu bar and the menu of hidden portlets, creates the
 * portal from the config columns, and wires drag handling. Every add, close or drag move updates
 * _config first, then calls save and rebuilds the hidden-portlet menu. _portlets maps each shown
 * key to its panel so that refresh can reach it. A failed save clears the panel and reloads
 * everything through init.
 */
package com.allarel.web.client.dashboard;

import com.common.client.ui.CommonClientBundle;
import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.BorderlessMenu;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.dnd.DropTarget;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.DNDEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.PortalEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.custom.Portal;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Image;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashBoardPanel extends ContentPanel implements Refreshable {

	/**
	 * Null until getDashboardConfig succeeds; buildConfigPanel, save and the close listeners
	 * dereference it, so they only work after doSuccess has run.
	 */
	private DashboardConfig _config;

	/**
	 * Keyed by portlet key, so a key added twice replaces the earlier entry and refresh reaches
	 * only the later panel.
	 */
	private Map<String, DashBoardBasePanel> _portlets = new HashMap<String, DashBoardBasePanel>();

	private LayoutContainer _topContainer;
	private BorderlessMenu _menu;
	/**
	 * Assigned in doSuccess after buildConfigPanel has run; the menu item handlers read it at
	 * click time, by which point it is set.
	 */
	private Portal portal;

	public DashBoardPanel() {
		setHeaderVisible(false);
		setScrollMode(Style.Scroll.AUTOY);
		setLayout(new FitLayout());

		_topContainer = new LayoutContainer();
		_topContainer.setLayoutOnChange(true);
		setTopComponent(_topContainer);
		// A fixed 30-pixel strip that holds the menu bar once the config has loaded.
		_topContainer.setHeight(30);

		// Asynchronous, so the panel stays empty apart from the top strip until the service
		// answers.
		init();
	}

	public void init() {

		ServiceProvider.getInstance().getMainService().getDashboardConfig(new LogoutCallback<DashboardConfig>() {

			@Override
			public void doSuccess(DashboardConfig config) {
				_config = config;

				HorizontalPanel menuBar = createMenuBar();
				_topContainer.add(menuBar);

				buildConfigPanel();

				portal = createPortal(config);
				portal.addListener(Events.Drop, new Listener<PortalEvent>() {
					public void handleEvent(PortalEvent event) {
						// Replays the drag on the stored lists using the start and target column
						// and row, so the saved order matches the on-screen order.
						config.move2(event.getStartColumn(), event.getStartRow(), event.getColumn(), event.getRow());
						save();
					}
				});
				add(portal);

				final DropTarget target = new DropTarget(portal) {
					@Override
					protected void onDragDrop(DNDEvent event) {
						super.onDragDrop(event);
						// The drag data is expected to be a portlet key string; the target only
						// accepts sources in the "test" group.
						String key = (String) event.getData();
						// Picks the shorter column, with ties going to column 0. For example,
						// sizes 3 and 2 give column 1, and sizes 2 and 2 give column 0.
						int col = config.getCol(0).size() > config.getCol(1).size() ? 1 : 0;
						final DashBoardBasePanel portlet;
						portlet = createPortlet(key);
						addPortlet(portal, portlet, col, key);
						// Added to the config before buildConfigPanel runs, so getInvisible no
						// longer offers this key in the menu.
						_config.add(key, col);
						
						save();
						buildConfigPanel();
						portlet.refresh();
					}
				};
				target.setGroup("test");
				target.setOverStyle("drag-ok");

				layout();
				// Loads data into every portlet created from the stored columns.
				refresh();
			}
		});
	}

	/**
	 * Assigns _menu, which buildConfigPanel needs, so it must run first in doSuccess.
	 */
	private HorizontalPanel createMenuBar() {
		HorizontalPanel panel = new HorizontalPanel();
		panel.setVerticalAlign(Style.VerticalAlignment.MIDDLE);

		Image image = AbstractImagePrototype.create(CommonClientBundle.INSTANCE.big_plus()).createImage();
		_menu = new BorderlessMenu("<h3><font color=\"blue\">" + AppGlobal.getConstants().add_portlet()
				+ "</font></h3>");

		panel.add(image);
		panel.add(_menu);

		Button refreshButton = new Button(AppGlobal.getConstants().refresh_all(),
				new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent buttonEvent) {
						refresh();
					}
				});
		refreshButton.setIconStyle("icon-refresh");
		panel.add(refreshButton);
		return panel;
	}

	/**
	 * Rebuilds the add menu from the keys not placed in either column, replacing any earlier menu;
	 * it is disabled once every known key is shown.
	 */
	private void buildConfigPanel() {
		List<String> invisibles = _config.getInvisible();
		if (invisibles.isEmpty()) {
			_menu.setEnabled(false);
		} else {
			_menu.setEnabled(true);
			Menu m = new Menu();
			// The final loop variable lets each item's handler add its own key.
			for (final String s : invisibles) {
				MenuItem item = new MenuItem(getText(s), new SelectionListener<MenuEvent>() {
					public void componentSelected(MenuEvent event) {
						// Uses the same shorter-column rule as a drop, with ties going to column
						// 0.
						int col = _config.getCol(0).size() > _config.getCol(1).size() ? 1 : 0;
						final DashBoardBasePanel portlet;
						portlet = createPortlet(s);
						addPortlet(portal, portlet, col, s);
						_config.add(s, col);
						save();
						buildConfigPanel();
						portlet.refresh();
					}
				});
				m.add(item);
			}
			_menu.setMenu(m);
		}
	}

	/**
	 * Both columns get half the width and are filled in stored order, column 0 first.
	 */
	private Portal createPortal(DashboardConfig config) {
		Portal portal = new Portal(2);
		portal.setColumnWidth(0, .5);
		portal.setColumnWidth(1, .5);
		portal.setStyleAttribute("backgroundColor", "white");
		addPortlets(config, portal, 0);
		addPortlets(config, portal, 1);
		return portal;
	}

	private void addPortlets(DashboardConfig config, Portal portal, int col) {
		List<String> summarys = config.getCol(col);
		for (String c : summarys) {
			DashBoardBasePanel portlet = createPortlet(c);
			addPortlet(portal, portlet, col, c);
		}
	}

	/**
	 * The close listener captures the key. Closing drops the panel from the map and the config,
	 * puts the key back in the add menu, and saves.
	 */
	private void addPortlet(Portal portal, DashBoardBasePanel portlet, int col, final String key) {
		portal.add(portlet, col);
		portlet.addCloseListener(new DashBoardBasePanel.CloseListener() {
			@Override
			public void onClose() {
				_portlets.remove(key);
				_config.remove(key);
				buildConfigPanel();
				save();
			}
		});
		_portlets.put(key, portlet);
	}

	/**
	 * Sends the whole config. On failure it discards the UI and reloads the server copy so the
	 * screen matches the stored state; success needs no action.
	 */
	public void save() {
		ServiceProvider.getInstance().getMainService().setDashboardConfig(_config, new LogoutCallback<Boolean>() {
			protected void doFailure(Throwable throwable) {
				removeAll();
				init();
			}
			public void doSuccess(Boolean aBoolean) {
			}
		});
	}

	public void refresh() {
		for (DashBoardBasePanel portlet : _portlets.values()) {
			portlet.refresh();
		}
	}

	/**
	 * Returns null for any key other than the eight constants checked here.
	 */
	private DashBoardBasePanel createPortlet(String key) {
		if (DashboardConfig.KEY_AGENT.equals(key)) {
			return new AgentSummaryPanel();
		} else if (DashboardConfig.KEY_DEVICE.equals(key)) {
			return new DevicesSummaryPanel();
		} else if (DashboardConfig.KEY_SOFTWARE.equals(key)) {
			return new SoftwareSummaryPanel();
		} else if (DashboardConfig.KEY_TASKS_DEPLOYMENT.equals(key)) {
			return new TasksDeploymentPanel();
		} else if (DashboardConfig.KEY_ALERT.equals(key)) {
			return new AlertSummaryPanel();
		} else if (DashboardConfig.KEY_REMOTE_SHUTDOWN_DEPLOYMENT.equals(key)) {
			return new RemoteShutdownSummaryPanel();
		} else if (DashboardConfig.KEY_SOFTWARE_DEPLOYMENT.equals(key)) {
			return new SoftwareDeploymentSummaryPanel();
		} else if (DashboardConfig.KEY_RESTRICTION_DEPLOYMENT.equals(key)) {
			return new RestrictionSummaryPanel();
		}

		return null;
	}

	/**
	 * Supplies the menu label for a hidden key, or null for an unknown key.
	 */
	private String getText(String key) {
		if (DashboardConfig.KEY_AGENT.equals(key)) {
			return AppGlobal.getConstants().agents_summary();
		} else if (DashboardConfig.KEY_DEVICE.equals(key)) {
			return AppGlobal.getConstants().devices_summary();
		} else if (DashboardConfig.KEY_SOFTWARE.equals(key)) {
			return AppGlobal.getConstants().software_summary();
		} else if (DashboardConfig.KEY_TASKS_DEPLOYMENT.equals(key)) {
			return AppGlobal.getConstants().tasks_summary();
		} else if (DashboardConfig.KEY_ALERT.equals(key)) {
			return AppGlobal.getConstants().alerts_summary();
		} else if (DashboardConfig.KEY_SOFTWARE_DEPLOYMENT.equals(key)) {
			return AppGlobal.getConstants().software_deployment_summary();
		} else if (DashboardConfig.KEY_REMOTE_SHUTDOWN_DEPLOYMENT.equals(key)) {
			return AppGlobal.getConstants().remote_shutdown_summary();
		} else if (DashboardConfig.KEY_RESTRICTION_DEPLOYMENT.equals(key)) {
			return AppGlobal.getConstants().access_control_summary();
		}

		return null;
	}
}
