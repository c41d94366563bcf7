/*
 * Shows a paged, server-sorted grid of agents, either every agent of the customer or only one
 * group's agents, and opens per-agent tools from icon actions on each row. The constructor only
 * creates the nine row actions. buildUI must run next: it creates the paging toolbar, the grid and
 * the columns, and the actions are attached to that grid. loadData and refresh then load data
 * through the toolbar. Most actions first ask the server for the agent's online status and then
 * either open a window or show an offline hint that also reloads the current page. Any column key
 * passed to addNotDisplayColumns must be added before buildUI, because the column list is built
 * only once.
 */
package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.alert.AlertSettings;
import com.allarel.task.AgentConfigTask;
import com.allarel.task.AgentsTarget;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerDataNow;
import com.allarel.web.client.alert.AlertScriptsPanel;
import com.allarel.web.client.alert.AlertSettingPanel;
import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.event.WindowListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Manage the agents for display
 *
 */
public class AgentInfoManagementPanel extends ContentPanel implements Refreshable {
    // number of rows to be displayed per paging
    private static final int PAGING_LIMIT = 50;

    // paging tool bar
    private PagingToolBar _agentInfoGridToolBar;
    // the group ID, or null to show all agents of the customer
    private Long _groupID;

    /**
     * Column keys to leave out of the grid. It is read only by createColumnConfig while buildUI
     * runs, so keys added later have no effect. Adding the same key twice is harmless because it
     * is a set.
     */
    private HashSet<String> _notDisplayColumns = new HashSet<>();
    /**
     * Hides the data column with this key. The row-action columns are always added, so passing an
     * action's key here does not remove it.
     */
    public void addNotDisplayColumns(String colKey) {
        _notDisplayColumns.add(colKey);
    }

    /**
     * Shorthand for the offline hint used by actions that need the agent fully online, such as
     * chat, remote desktop and screenshot.
     */
    private void hintAgentOffline() {
        hintAgentOffline(true);
    }

    /**
     * Picks the localized "requires online" message when full online status was needed, and a
     * plain literal text otherwise. Both paths then reload the page, so the grid's online icon
     * catches up with the status the server just reported. This needs buildUI to have created the
     * toolbar, which holds because the actions can only be clicked from the grid it builds.
     */
    private void hintAgentOffline(boolean isFullyOnlineRequired) {
        if (isFullyOnlineRequired) {
            MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getMessages().requires_agent_online(), null);
        } else {
            MessageBox.alert(AppGlobal.getConstants().attention(), "This operation requires agent being online", null);
        }
        _agentInfoGridToolBar.refresh();
    }

    // the alert settings action
    private RowAction _configAction;
    // the chat action
    private RowAction _chatAction;
    // the file transfer action
    private RowAction _fileAction;
    // the Windows event action
    private RowAction _winEventAction;
    // remote access
    private RowAction _remoteAction;
    // delete node
    private RowAction _delAction;
    // scan inventory
    private RowAction _scanAction;
    // commands
    private RowAction _cmdAction;
    // screenshot
    private RowAction _screenshotAction;

    /**
     * Builds only the row actions, not the grid. Every action looks up its row model by index in
     * the clicked grid's store when clicked, so it acts on whatever row is at that index at that
     * moment.
     */
    public AgentInfoManagementPanel() {
        setHeaderVisible(false);
        setLayout(new FitLayout());
        setScrollMode(Style.Scroll.AUTO);
        // Inventory scan accepts any status other than offline, so a linked-only agent qualifies.
        // The user must confirm, and the only result shown is a "command sent" notice.
        _scanAction = new RowAction("img/scan.png") {
            @Override
            public void onClick(GridEvent ge) {
                // The row index comes from the grid event and is resolved against the current
                // store page.
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ServiceProvider.getInstance().getMainService().isAgentOnline(model.getAgentInfo().getAgentID(),
                    new LogoutCallback<Short>() {
                        public void doSuccess(Short status) {
                            // 0 means offline
                            if (status != AgentInfo.OFFLINE_STATUS) {
                                // Asks for confirmation after the status reply arrives, so the
                                // status may have changed again by the time the user answers.
                                MessageBox.confirm(AppGlobal.getConstants().scan_inventory(), AppGlobal.getConstants().confirm_msg(),
                                        new Listener<MessageBoxEvent>() {
                                            public void handleEvent(MessageBoxEvent event) {
                                                Button btn = event.getButtonClicked();
                                                // Only the confirm box's "yes" button continues.
                                                // "No" or closing the box does nothing.
                                                if ("yes".equals(btn.getItemId())) {
                                                    final long agentID = model.getAgentInfo().getAgentID();
                                                    ServiceProvider.getInstance().getInventoryService().scan(agentID, new LogoutCallback() {
                                                        public void doSuccess(Object o) {
                                                            MessageBox.info(AppGlobal.getConstants().information(), AppGlobal.getMessages().command_sent(), null);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            } else {
                                // Passing false selects the generic "requires agent being online"
                                // text, because scanning does not need full online status.
                                hintAgentOffline(false);
                            }
                        }
                    });
            }
        };
        _scanAction.setToolTip(AppGlobal.getConstants().scan_inventory());
        // Alert settings make no online check. The agent's current settings are fetched first and
        // handed to the general-alerts tab, and the window is built inside the success callback.
        _configAction = new RowAction("img/alert-config.png") {
            @Override
            public void onClick(GridEvent ge) {
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                final long agentID = model.getAgentInfo().getAgentID();
                ServiceProvider.getInstance().getAlertService().getAlertSettings(agentID, new LogoutCallback<AlertSettings>() {
                    @Override
                    public void doSuccess(AlertSettings alertSettings) {
                        final Window w = new Window();
                        w.setHeadingHtml(AppGlobal.getConstants().alert_settings());
                        w.setSize(600, 530);
                        w.setLayout(new FitLayout());
                        TabPanel tabs = new TabPanel();
                        tabs.setBorders(false);
                        TabItem tabGeneralAlerts = new TabItem("General Alerts");
                        final AlertSettingPanel generalAlertsPanel = new AlertSettingPanel();
                        generalAlertsPanel.setAgent(model.getAgentInfo());
                        generalAlertsPanel.setAlertSettings(alertSettings);
                        tabGeneralAlerts.setLayout(new FitLayout());
                        tabGeneralAlerts.add(generalAlertsPanel);
                        TabItem tabScriptAlerts = new TabItem("Script Alerts");
                        // The script-alert tab is keyed by agent ID only. Its data is loaded at
                        // the end of this callback, after the window is shown.
                        final AlertScriptsPanel alertScriptsPanel = new AlertScriptsPanel(agentID);
                        tabScriptAlerts.setLayout(new FitLayout());
                        tabScriptAlerts.add(alertScriptsPanel);
                        tabs.add(tabGeneralAlerts);
                        tabs.add(tabScriptAlerts);
                        w.add(tabs);
                        w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
                            public void componentSelected(ButtonEvent event) {
                                // The OK button packs the edited settings into a deployment with
                                // one agent-config task, one agents target that holds this agent,
                                // and an immediate trigger.
                                Deployment deploy = new Deployment();
                                deploy.setType((short) 3);
                                List<Task> tasks = new ArrayList<>();
                                AgentConfigTask task = new AgentConfigTask();
                                // Validation runs after the deployment and task objects exist but
                                // before anything is sent. On failure the method returns and the
                                // window stays open, so the user can correct the fields.
                                if (!generalAlertsPanel.validateFields()) {
                                    return;
                                }
                                task.setAlertSettings(generalAlertsPanel.getAlertSettings());
                                tasks.add(task);
                                deploy.setTasks(tasks);
                                List<TaskTarget> targets = new ArrayList<>();
                                AgentsTarget target = new AgentsTarget();
                                List<AgentInfo> agents = new ArrayList<>();
                                // The target agent is the one the panel was given from the row
                                // model, not a fresh lookup.
                                agents.add(generalAlertsPanel.getAgent());
                                target.setComputers(agents);
                                targets.add(target);
                                deploy.setTargets(targets);
                                deploy.setTriggerData(new TaskTriggerDataNow());
                                // The server reply is not checked. The window hides right away,
                                // without waiting for addDeploy to finish.
                                ServiceProvider.getInstance().getTaskService().addDeploy(deploy, new LogoutCallback<String>() {
                                    @Override
                                    public void doSuccess(String s) {
                                    }
                                });
                                w.hide();
                            }
                        }));
                        w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
                            public void componentSelected(ButtonEvent event) {
                                w.hide();
                            }
                        }));
                        w.show();
                        // Loads the script list only after the window is shown, so the tab exists
                        // on screen when its data arrives.
                        alertScriptsPanel.loadData();
                    }
                });
            }
        };
        _configAction.setToolTip(AppGlobal.getConstants().alert_settings());
        // Chat runs only when the status equals the fully-online constant. Every other status,
        // including linked-only, gets the fully-online hint.
        _chatAction = new RowAction("img/chat.png") {
            @Override
            public void onClick(GridEvent ge) {
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ServiceProvider.getInstance().getMainService().isAgentOnline(model.getAgentInfo().getAgentID(),
                    new LogoutCallback<Short>() {
                        public void doSuccess(Short status) {
                            // 10 means fully online
                            if (status == AgentInfo.ONLINE_FULL) {
                                final Window w = new Window();
                                w.setModal(true);
                                // The heading accepts HTML, so the device name is escaped before
                                // it is put into it.
                                w.setHeadingHtml(SafeHtmlUtils.htmlEscape("Chat with " + model.getAgentInfo().getDeviceName()));
                                w.setSize(580, 500);
                                w.setLayout(new FitLayout());
                                final ChatPanel panel = new ChatPanel(model.getAgentInfo());
                                w.add(panel);
                                w.addButton(new Button(AppGlobal.getConstants().send(), new SelectionListener<ButtonEvent>() {
                                    public void componentSelected(ButtonEvent event) {
                                        panel.sendMessage();
                                    }
                                }));
                                // Any way the window is hidden, whether through the close tool or
                                // a hide call, ends the chat by calling leave with the panel's own
                                // endpoints.
                                w.addWindowListener(new WindowListener() {
                                    @Override
                                    public void windowHide(WindowEvent e) {
                                        panel.leave(panel.getFrom(), panel.getTo());
                                    }
                                });
                                w.show();
                            } else {
                                hintAgentOffline();
                            }
                        }
                    });
            }
        };
        _chatAction.setToolTip(AppGlobal.getConstants().chat());
        // The file manager opens for any non-offline status. It is a plain window with no buttons,
        // and the panel does its own work.
        _fileAction = new RowAction("img/dir.png") {
            @Override
            public void onClick(GridEvent ge) {
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ServiceProvider.getInstance().getMainService().isAgentOnline(model.getAgentInfo().getAgentID(),
                    new LogoutCallback<Short>() {
                        public void doSuccess(Short status) {
                            if (status != AgentInfo.OFFLINE_STATUS) {
                                final Window w = new Window();
                                w.setHeadingHtml(SafeHtmlUtils.htmlEscape("File Manager - " + model.getAgentInfo().getDeviceName()));
                                w.setSize(700, 500);
                                w.setLayout(new FitLayout());
                                FileTransferPanel panel = new FileTransferPanel(model.getAgentInfo());
                                w.add(panel);
                                w.show();
                            } else {
                                hintAgentOffline(false);
                            }
                        }
                    });
            }
        };
        _fileAction.setToolTip(AppGlobal.getConstants().file_transfer());
        // Windows events open for any non-offline status. Building the window is delegated to
        // WinEventPanel.launch with the whole row model.
        _winEventAction = new RowAction("img/event.png") {
            @Override
            public void onClick(GridEvent ge) {
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ServiceProvider.getInstance().getMainService().isAgentOnline(model.getAgentInfo().getAgentID(),
                    new LogoutCallback<Short>() {
                        public void doSuccess(Short status) {
                            if (status != AgentInfo.OFFLINE_STATUS) {
                                WinEventPanel.launch(model);
                            } else {
                                hintAgentOffline(false);
                            }
                        }
                    });
            }
        };
        _winEventAction.setToolTip("Windows Events");
        // Remote desktop first passes the demo check. If the check returns false, the action stops
        // before any server call. Otherwise the agent must be fully online.
        _remoteAction = new RowAction("img/remote_desktop.png") {
            @Override
            public void onClick(GridEvent ge) {
                if (!ClientState.getInstance().demoCheck())
                    return;
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ServiceProvider.getInstance().getMainService().isAgentOnline(model.getAgentInfo().getAgentID(),
                    new LogoutCallback<Short>() {
                     public void doSuccess(Short status) {
                         // Same comparison as the chat action, written with an explicit unboxing
                         // call.
                         if (status.shortValue() == AgentInfo.ONLINE_FULL) {
                             // launch remote desktop service
                             LaunchRemoteDesktopApplet launcher = new LaunchRemoteDesktopApplet(model);
                             launcher.openDialogWindow();
                         } else {
                             hintAgentOffline();
                         }
                     }
                });
            }
        };
        _remoteAction.setToolTip(AppGlobal.getConstants().remote_desktop());

        // The command window opens for any non-offline status. It is modal, the Send button
        // forwards to the panel, and hiding the window calls leave, as the chat window does.
        _cmdAction = new RowAction("img/cmd.png") {
            @Override
            public void onClick(GridEvent ge) {
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                final AgentInfo agentInfo = model.getAgentInfo();
                ServiceProvider.getInstance().getMainService().isAgentOnline(agentInfo.getAgentID(),
                        new LogoutCallback<Short>() {
                            public void doSuccess(Short status) {
                                if (status != AgentInfo.OFFLINE_STATUS) {
                                    final Window w = new Window();
                                    w.setModal(true);
                                    w.setHeadingHtml(SafeHtmlUtils.htmlEscape("Execute Command @ " + agentInfo.getDeviceName()));
                                    w.setSize(750, 650);
                                    w.setLayout(new FitLayout());
                                    final CmdPanel panel = new CmdPanel(agentInfo);
                                    w.add(panel);
                                    w.addButton(new Button(AppGlobal.getConstants().send(), new SelectionListener<ButtonEvent>() {
                                        public void componentSelected(ButtonEvent event) {
                                            panel.sendMessage();
                                        }
                                    }));
                                    w.addWindowListener(new WindowListener() {
                                        @Override
                                        public void windowHide(WindowEvent e) {
                                            panel.leave(panel.getFrom(), panel.getTo());
                                        }
                                    });
                                    w.show();
                                } else {
                                    hintAgentOffline(false);
                                }
                            }
                        });
            }
          };
        _cmdAction.setToolTip("Execute commands");

        // Screenshots exclude both the offline status and the online-without-UI status, so only
        // the remaining statuses open the dialog.
        _screenshotAction = new RowAction("img/screenshot.png") {
            @Override
            public void onClick(GridEvent ge) {
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                final AgentInfo agentInfo = model.getAgentInfo();
                ServiceProvider.getInstance().getMainService().isAgentOnline(agentInfo.getAgentID(),
                        new LogoutCallback<Short>() {
                            public void doSuccess(Short status) {
                                // neither offline (0) nor linked only (1)
                                if (status != AgentInfo.OFFLINE_STATUS && status != AgentInfo.ONLINE_NO_UI) {
                                    // A Dialog is used instead of a Window because it brings its
                                    // own default button, which is renamed to a close button
                                    // below.
                                    final Dialog w =  new Dialog();
                                    w.setModal(true);
                                    w.setHeadingHtml(SafeHtmlUtils.htmlEscape("Screenshot of " + agentInfo.getDeviceName()));
                                    w.setSize(750, 650);
                                    w.setLayout(new FitLayout());
                                    final ScreenshotPanel panel = new ScreenshotPanel(agentInfo);
                                    w.add(panel);
                                    w.addButton(new Button(AppGlobal.getConstants().refresh(), new SelectionListener<ButtonEvent>() {
                                        public void componentSelected(ButtonEvent event) {
                                            panel.refresh();
                                        }
                                    }));
                                    w.addWindowListener(new WindowListener() {
                                        @Override
                                        public void windowHide(WindowEvent e) {
                                            panel.leave(panel.getFrom(), panel.getTo());
                                        }
                                    });
                                    w.setScrollMode(Style.Scroll.AUTO);
                                    w.setMaximizable(true);
                                    w.setResizable(true);
                                    w.setButtonAlign(Style.HorizontalAlignment.CENTER);
                                    // Lets the dialog's default button close it. Hiding the dialog
                                    // then fires the listener above, which calls leave.
                                    w.setHideOnButtonClick(true);
                                    // Looks up the Dialog's built-in OK button by its id and
                                    // relabels it Close.
                                    w.getButtonById("ok").setText(AppGlobal.getConstants().close());
                                    HorizontalPanel p = new HorizontalPanel();
                                    p.add(new Html("Run command: &nbsp;"));
                                    // Pressing Enter sends the trimmed text. A null field value
                                    // becomes an empty string, which is still sent. The field is
                                    // then cleared, and the key event is stopped so it goes no
                                    // further.
                                    final TextField<String> cmd = new TextField();
                                    cmd.addKeyListener(new KeyListener() {
                                        @Override
                                        public void componentKeyPress(ComponentEvent event) {
                                            int code = event.getKeyCode();
                                            // enter key
                                            if (code == KeyCodes.KEY_ENTER) {
                                                panel.sendCommand(cmd.getValue() == null ? "" : cmd.getValue().trim());
                                                cmd.setValue("");
                                                event.stopEvent();
                                            }
                                        }
                                    });
                                    cmd.setWidth(400);
                                    p.add(cmd);
                                    // Inserting at index 0 puts the command field before the
                                    // Refresh and Close buttons in the button bar.
                                    w.getButtonBar().insert(p, 0);
                                    w.show();
                                    // Maximizes after show, so the dialog opens full size while
                                    // keeping the 750 by 650 size set above.
                                    w.maximize();
                                } else {
                                    hintAgentOffline();
                                }
                            }
                        });
            }
        };
        _screenshotAction.setToolTip("Take screenshot");

        // Delete passes the demo check, then asks for confirmation, and sends a one-element list
        // to removeAgents.
        _delAction = new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                if (!ClientState.getInstance().demoCheck())
                    return;
                final AgentInfoModel model = (AgentInfoModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                final List<AgentInfo> list = new ArrayList<>();
                list.add(model.getAgentInfo());
                MessageBox.confirm(AppGlobal.getConstants().delete_agent(), AppGlobal.getConstants().confirm_msg(), new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent event) {
                        Button btn = event.getButtonClicked();
                        if ("yes".equals(btn.getItemId())) {
                            removeAgents(list);
                        }
                    }
                });
            }
        };
        _delAction.setToolTip(AppGlobal.getConstants().delete_agent());
    }

    /**
     * Constructor
     *
     * @param groupID
     *          the group ID
     */
    public AgentInfoManagementPanel(Long groupID) {
        // Calls the no-argument constructor first so the row actions exist. A null groupID behaves
        // like that constructor and lists all of the customer's agents.
        this();
        _groupID = groupID;
    }

    /**
     * Build the user interface
     */
    public void buildUI() {
        // The toolbar must be created before createAgentInfosGrid, which binds the loader to it.
        // refresh, loadData and the offline hint all go through this field.
        _agentInfoGridToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(_agentInfoGridToolBar);
        // the grid
        final Grid<AgentInfoModel> grid = createAgentInfosGrid();

        Menu ctxtMenu = new Menu();
        grid.setContextMenu(ctxtMenu);
        // Wake on LAN acts on the grid's selected item, not on the row under the pointer.
        MenuItem wakeOnLan = new MenuItem("Wake on LAN", new SelectionListener<MenuEvent>() {
            @Override
            public void componentSelected(MenuEvent menuEvent) {
                final AgentInfo agentInfo = grid.getSelectionModel().getSelectedItem().getAgentInfo();
                ServiceProvider.getInstance().getTaskService().wakeUpComputer(agentInfo.getAgentID(),
                    new LogoutCallback<Boolean>() {
                        public void doSuccess(Boolean aBoolean) {
                            // The Boolean reply decides between the success notice and the
                            // failed-to-send alert.
                            if (aBoolean.booleanValue()) {
                                MessageBox.info(AppGlobal.getConstants().success(), AppGlobal.getMessages().command_sent(), null);
                            } else {
                                MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getMessages().failed_to_send_command(), null);
                            }
                        }
                    });
            }
        });
        ctxtMenu.add(wakeOnLan);
        // the layout
        add(grid);
        // the bottom paging tool bar
        setBottomComponent(_agentInfoGridToolBar);
    }

    /**
     * Removes the given agents on the server, then reloads the current page. The reload happens
     * whatever Boolean the server returns.
     */
    private void removeAgents(List<AgentInfo> removeList) {
        ServiceProvider.getInstance().getMainService().removeAgents(removeList,
            new LogoutCallback<Boolean>() {
                @Override
                public void doSuccess(Boolean aBoolean) {
                    refresh();
                }
            });
    }

    /**
     * Create the agent grid
     *
     * @return the agent grid
     */
    private Grid<AgentInfoModel> createAgentInfosGrid() {
        // use RPC proxy for getting the model
        RpcProxy<PagingLoadResult> rpcProxy = new RpcProxy<PagingLoadResult>() {
            // Each page request goes to the customer-wide query when _groupID is null, and to the
            // group query otherwise. The loader's paging config is passed through unchanged, and
            // the server result goes straight back to the loader.
            @Override
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult> asyncCallback) {
                // load the data
                if (_groupID == null) {
                    ServiceProvider.getInstance().getMainService().getAllAgentDetailsInfoByCustomer((PagingLoadConfig) loadConfig,
                            new LogoutCallback<PagingLoadResult<AgentInfo>>() {
                                public void doSuccess(PagingLoadResult<AgentInfo> agents) {
                                    asyncCallback.onSuccess(agents);
                                }
                            });
                } else {
                    ServiceProvider.getInstance().getMainService().getAllAgentDetailsInfoByGroupID(_groupID, (PagingLoadConfig) loadConfig,
                            new LogoutCallback<PagingLoadResult<AgentInfo>>() {
                                public void doSuccess(PagingLoadResult<AgentInfo> agents) {
                                    asyncCallback.onSuccess(agents);
                                }
                            });
                }
            }
        };

        // use PagingLoader to load the data, each time rpc call will be issued to call the defined Proxy
        BasePagingLoader<PagingLoadResult<AgentInfoModel>> loader = new BasePagingLoader<PagingLoadResult<AgentInfoModel>>(rpcProxy,
                new DataReader<PagingLoadResult<AgentInfoModel>>() {
                    /**
                     * Reader to convert the data from the server to a list of AgentInfoModels
                     *
                     * @param loadConfig
                     *          the configurations
                     * @param data
                     *          the data
                     *
                     * @return the load result containing the AgentInfoModel list
                     */
                    @Override
                    public PagingLoadResult<AgentInfoModel> read(Object loadConfig, Object data) {
                        // Wraps each AgentInfo in an AgentInfoModel and keeps the server's offset
                        // and total length, so the toolbar's page counts match the server. For
                        // example, offset 50 with a total of 120 shows page 2 of 3. An empty data
                        // list gives an empty page.
                        PagingLoadResult<AgentInfo> result = (PagingLoadResult<AgentInfo>) data;
                        List<AgentInfo> agents = result.getData();
                        List<AgentInfoModel> models = new ArrayList<>();
                        for (AgentInfo agent : agents) {
                            models.add(new AgentInfoModel(agent));
                        }
                        return new BasePagingLoadResult<AgentInfoModel>(models, result.getOffset(), result.getTotalLength());
                    }
                });
        // Sorting happens on the server. Clicking a column header reloads with that field, and the
        // first load sorts by device name in ascending order.
        loader.setRemoteSort(true);
        loader.setSortField("deviceName");
        loader.setSortDir(Style.SortDir.ASC);
        // the store containing the records displayed currently in the paging toolbar
        ListStore<AgentInfoModel> store = new ListStore<AgentInfoModel>(loader);

        // Binding makes the toolbar's first, refresh and page buttons drive this loader, and
        // refresh and loadData depend on that.
        _agentInfoGridToolBar.bind(loader);
        // fix paging
        UIUtils.fixPaging(_agentInfoGridToolBar, loader);

        // Builds the column list now, and this is the only time _notDisplayColumns is read.
        ColumnModel cm = new ColumnModel(createColumnConfigs());
        // create the grid
        final Grid<AgentInfoModel> grid = new Grid<AgentInfoModel>(store, cm);
        // Each action is registered here as a grid plugin and is also appended as a column in
        // createColumnConfigs. The two lists must name the same nine actions.
        grid.addPlugin(_scanAction);
        grid.addPlugin(_configAction);
        grid.addPlugin(_chatAction);
        grid.addPlugin(_fileAction);
        grid.addPlugin(_winEventAction);
        grid.addPlugin(_remoteAction);
        grid.addPlugin(_cmdAction);
        grid.addPlugin(_screenshotAction);
        grid.addPlugin(_delAction);

        grid.setLoadMask(true);
        // The "deviceName" column takes up the leftover width.
        grid.setAutoExpandColumn("deviceName");

        // configure tool tip
        new QuickTip(grid);
        // QuickTip is constructed above for the grid, so the tooltips set on the actions can show.
        return grid;
    }

    /**
     * Skips null entries, which stand for hidden columns.
     */
    private void addColumnConfigToList(List<ColumnConfig> configs, ColumnConfig column) {
        if (column != null) {
            configs.add(column);
        }
    }

    /**
     * Returns null when the key is hidden, so callers must check for null before configuring the
     * column. The key is also the model property the column reads and sorts on.
     */
    private ColumnConfig createColumnConfig(String key, String title, int width) {
        if (!_notDisplayColumns.contains(key)) {
            return new ColumnConfig(key, title, width);
        }
        return null;
    }

    /**
     * Create the column config(s) for the grid
     *
     * @return the column config
     */
    private List<ColumnConfig> createColumnConfigs() {
        // Data columns are added in display order: device, machine type, group, customer, version,
        // last login and online status. The action columns follow them.
        List<ColumnConfig> configs = new ArrayList<>();
        ColumnConfig column = createColumnConfig("deviceName", AppGlobal.getConstants().device(), 150);
        addColumnConfigToList(configs, column);

        column = createColumnConfig("machineType", AppGlobal.getConstants().machine_type(), 100);
        addColumnConfigToList(configs, column);

        column = createColumnConfig("group", AppGlobal.getConstants().group(), 100);
        // Group gets no sort header, so it cannot be sent as a remote sort field.
        if (column != null) {
            column.setSortable(false);
            addColumnConfigToList(configs, column);
        }

        column = createColumnConfig("customer", AppGlobal.getConstants().customer(), 100);
        addColumnConfigToList(configs, column);

        column = createColumnConfig("version", AppGlobal.getConstants().agent_version(), 90);
        if (column != null) {
            column.setRenderer(new GridCellRenderer() {

                public Object render(ModelData model, String property, ColumnData config, int rowIndex, int colIndex, ListStore listStore, Grid grid) {
                    AgentInfo agent = ((AgentInfoModel) model).getAgentInfo();
                    String bn = agent.getBuildNumber();
                    // Combines version and build number. For example, version "5.2" with build
                    // "117" renders as "5.2 (117)", and a null build renders "5.2" alone. The
                    // result is escaped because the cell is HTML.
                    return SafeHtmlUtils.htmlEscape(agent.getVersion() + (bn == null ? "" : " (" + bn + ")"));
                }
            });
            // Version is rendered from two fields, and its header offers no sorting.
            column.setSortable(false);
            addColumnConfigToList(configs, column);
        }

        column = createColumnConfig("last_login", AppGlobal.getConstants().last_login(), 120);
        if (column != null) {
            // Last-login values are formatted with the application-wide date and time pattern.
            column.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
            addColumnConfigToList(configs, column);
        }

        ColumnConfig c = createColumnConfig("online", AppGlobal.getConstants().online(), 50);
        if (c != null) {
            c.setRenderer(new GridCellRenderer() {
                @Override
                public String render(ModelData modelData, String s, ColumnData columnData, int row, int col, ListStore listStore, Grid grid) {
                    AgentInfo agent = ((AgentInfoModel) modelData).getAgentInfo();
                    short status = agent.getStatus();
                    // A fully-online agent shows the online icon and an online-without-UI agent
                    // shows the link icon. Any other status value, offline included, falls to the
                    // offline icon. The non-breaking space keeps the div from being empty so the
                    // background icon has room to show.
                    switch (status) {
                        case AgentInfo.ONLINE_FULL:
                            return "<div style='background-position:center;background-repeat:no-repeat;background-image:url(img/online.png)'>&#160;</div>";
                        case AgentInfo.ONLINE_NO_UI:
                            return "<div style='background-position:center;background-repeat:no-repeat;background-image:url(img/link.png)'>&#160;</div>";
                        default:
                            return "<div style='background-position:center;background-repeat:no-repeat;background-image:url(img/offline.png)'>&#160;</div>";
                    }
                }
            });
            addColumnConfigToList(configs, c);
        }

        // The nine action columns are always appended after the data columns, whatever is in
        // _notDisplayColumns.
        configs.add(_scanAction);
        configs.add(_configAction);
        configs.add(_chatAction);
        configs.add(_fileAction);
        configs.add(_winEventAction);
        configs.add(_remoteAction);
        configs.add(_cmdAction);
        configs.add(_screenshotAction);
        configs.add(_delAction);

        return configs;
    }

    /**
     * Reloads the current page with the same offset and sort. It needs buildUI to have run first.
     */
    public void refresh() {
        _agentInfoGridToolBar.refresh();
    }

    /**
     * Moves the toolbar to the first page, which starts a load. This is the call that first fills
     * the grid after buildUI.
     */
    public void loadData() {
        _agentInfoGridToolBar.first();
    }
}
