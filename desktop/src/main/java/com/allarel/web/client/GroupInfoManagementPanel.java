/*
 * Shows groups fetched by getGroupsByCustomer in a paged, server-sorted grid, and lets the user
 * add groups, remove the checked groups or a single row, and open a group's members in a modal
 * window. Rows come through an RPC proxy, are wrapped as GroupModel by a reader, and fill the
 * grid's store. Every reload in this class goes through the paging toolbar bound to that loader,
 * so creating, removing and closing the members window all end in its refresh. The constructor
 * must create the toolbar before buildUI, because building the grid binds the loader to it.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.search.listener.ClickListener;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Group;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.event.WindowListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoManagementPanel extends ContentPanel implements Refreshable {

    /**
     * Rows per page; the paging toolbar uses it as the limit of each load it triggers.
     */
    private static final int PAGING_LIMIT = 50;

    /**
     * Created in the constructor before the grid is built, since createGroupInfoGrid binds the
     * loader to it.
     */
    private PagingToolBar _groupInfoGridToolBar;
    /**
     * Assigned in createGroupInfoGrid; the remove button, its listener and the row action all read
     * this grid's store or selection.
     */
    private Grid<GroupModel<AgentInfo>> _grid;

    public GroupInfoManagementPanel() {
        setHeaderVisible(false);
        setLayout(new FitLayout());
        setScrollMode(Style.Scroll.AUTO);

        // Must exist before buildUI runs, because createGroupInfoGrid binds its loader to this
        // toolbar.
        _groupInfoGridToolBar = new PagingToolBar(PAGING_LIMIT);
        UIUtils.setRefreshButtonText(_groupInfoGridToolBar);
        setTopComponent(createToolBar());
        setBottomComponent(_groupInfoGridToolBar);
        buildUI();
        layout();
    }

    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();

        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                showCreateGroupWindow();
            }
        });

        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        // One listener instance is created here and shared by every click of the remove button; it
        // reads the grid's selection when the user answers, not when the button is pressed.
        final Listener<MessageBoxEvent> removeGroupListener = getRemoveGroupListener();
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                // With nothing checked the dialog is skipped.
                if (_grid.getSelectionModel().getSelectedItems().size() == 0) {
                    return;
                }
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeGroupListener);
            }
        });

        toolBar.add(addItem);
        toolBar.add(removeItem);

        return toolBar;
    }

    /**
     * The trash-icon action captures only the clicked row's group before asking, so this removal
     * ignores the checkbox selection.
     */
    private RowAction getRemoveGroupRowAction() {
        return new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                GroupModel<AgentInfo> selectedGroupModel = _grid.getStore().getAt(ge.getRowIndex());
                final List<Group<AgentInfo>> selectedGroup = new ArrayList<Group<AgentInfo>>();
                selectedGroup.add(selectedGroupModel.getGroup());
                Listener<MessageBoxEvent> removeListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent event) {
                        Button btn = event.getButtonClicked();
                        // Only the yes button removes; answering no or closing the dialog does
                        // nothing.
                        if ("yes".equals(btn.getItemId())) {
                            removeGroup(selectedGroup);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeListener);
            }
        };
    }

    /**
     * Sends all given groups in one call; true reloads the current page through the toolbar, while
     * false shows a failure alert and leaves the grid as it was.
     */
    private void removeGroup(List<Group<AgentInfo>> groupList) {
        ServiceProvider.getInstance().getMainService().removeAgentGroups(groupList, new LogoutCallback<Boolean>() {
            @Override
            public void doSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    _groupInfoGridToolBar.refresh();
                } else {
                    MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_remove(), null);
                }
            }
        });
    }

    private Listener<MessageBoxEvent> getRemoveGroupListener() {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                Button btn = event.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    // The selection is unwrapped from grid models to their Group objects, since
                    // the service takes Group values.
                    List<GroupModel<AgentInfo>> list = _grid.getSelectionModel().getSelectedItems();
                    List<Group<AgentInfo>> groupList = new ArrayList<Group<AgentInfo>>();
                    for (GroupModel<AgentInfo> gm : list) {
                        groupList.add(gm.getGroup());
                    }
                    removeGroup(groupList);
                }
            }
        };
    }

    private void buildUI() {
        add(createGroupInfoGrid());
    }

    private Grid<GroupModel<AgentInfo>> createGroupInfoGrid() {
        // Adapts the paged RPC service to the loader: the load config is passed through as a
        // PagingLoadConfig and the raw Group page goes straight to the loader's callback; only the
        // success path is forwarded here.
        RpcProxy<PagingLoadResult<Group>> rpcProxy = new RpcProxy<PagingLoadResult<Group>>() {
            @Override
            protected void load(Object config, final AsyncCallback<PagingLoadResult<Group>> asyncCallback) {
                ServiceProvider.getInstance().getMainService().getGroupsByCustomer((PagingLoadConfig) config, new LogoutCallback<PagingLoadResult<Group>>() {
                    @Override
                    public void doSuccess(PagingLoadResult<Group> result) {
                        asyncCallback.onSuccess(result);
                    }
                });
            }
        };


        // loader
        final BasePagingLoader<PagingLoadResult<GroupModel>> loader = new BasePagingLoader<PagingLoadResult<GroupModel>>(rpcProxy,
                new DataReader<PagingLoadResult<GroupModel>>() {
                    @Override
                    public PagingLoadResult<GroupModel> read(Object loadConfig, Object data) {
                        // Each Group becomes a GroupModel so the grid can read name and members as
                        // properties, while the server's offset and total are kept for the paging
                        // toolbar; e.g. offset 50 and total 120 with 50 rows per page shows page 2
                        // of 3.
                        PagingLoadResult<Group> result = (PagingLoadResult<Group>) data;
                        List<Group> groups = result.getData();
                        List<GroupModel> models = new ArrayList<GroupModel>();
                        for (Group group : groups) {
                            models.add(new GroupModel(group));
                        }
                        return new BasePagingLoadResult<GroupModel>(models, result.getOffset(), result.getTotalLength());
                    }
                });
        // Sorting is done by the server: the first request asks for name ascending, and a header
        // click sends a new sort field and direction instead of sorting the loaded page.
        loader.setRemoteSort(true);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);

        final ListStore<GroupModel<AgentInfo>> store = new ListStore<GroupModel<AgentInfo>>(loader);

        // Binding makes the toolbar drive the loader, so refresh() and first() on the toolbar
        // reload this grid.
        _groupInfoGridToolBar.bind(loader);
        UIUtils.fixPaging(_groupInfoGridToolBar, loader);

        // column model
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The checkbox model serves three roles: its column comes first, it becomes the grid's
        // selection model, and it is added as a grid plugin below.
        CheckBoxSelectionModel<GroupModel<AgentInfo>> cbsm = new CheckBoxSelectionModel<GroupModel<AgentInfo>>();
        configs.add(cbsm.getColumn());
        configs.add(new ColumnConfig("name", AppGlobal.getConstants().name(), 200));

        // The members column shows the member count as a link; the clicked row index is looked up
        // in the store captured here to get the group's id and name.
        HyperlinkColumnConfig linkColumnConfig =
                new HyperlinkColumnConfig<GroupModel<AgentInfo>>("members",  AppGlobal.getConstants().members(), 100) {
                    @Override
                    public void linkClicked(GridEvent event) {
                        int rowIndex = event.getRowIndex();
                        GroupModel<AgentInfo> groupModel = store.getAt(rowIndex);
                        createAgentInfosWindowByGroupID(groupModel.getGroup().getId(), groupModel.getGroup().getName());
                    }
                };

        configs.add(linkColumnConfig);

        // The row action and the link column are added as columns here and as grid plugins below;
        // for the link column, the plugin step is what attaches its click listener.
        RowAction removeRowAction = getRemoveGroupRowAction();
        configs.add(removeRowAction);

        ColumnModel cm = new ColumnModel(configs);
        _grid = new Grid<GroupModel<AgentInfo>>(store, cm);
        _grid.setSelectionModel(cbsm);
        _grid.addPlugin(cbsm);
        _grid.addPlugin(removeRowAction);
        _grid.addPlugin(linkColumnConfig);
        // The name column takes whatever width the other columns leave.
        _grid.setAutoExpandColumn("name");
        _grid.setLoadMask(true);
        _grid.setStripeRows(true);


        return _grid;
    }

    /**
     * Opens a modal window holding a CreateGroupPanel; Create calls commitForm, the panel's
     * success callback closes the window and reloads the grid, and failure only alerts, leaving
     * the window open for another try.
     */
    private void showCreateGroupWindow() {
        final Window w = new Window();
        w.setModal(true);
        w.setSize(730, 540);
        w.setLayout(new FitLayout());
        w.setScrollMode(Style.Scroll.AUTO);
        w.setHeadingHtml(AppGlobal.getConstants().add_group());

        final CreateGroupPanel ccp = new CreateGroupPanel() {
            @Override
            public void doOnCreateSuccessful() {
                w.hide();
                _groupInfoGridToolBar.refresh();
            }

            @Override
            public void doOnCreateFailure() {
                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_add(), null);
            }
        };

        w.add(ccp);
        w.setButtonAlign(Style.HorizontalAlignment.CENTER);

        Button btn = new Button(AppGlobal.getConstants().create());

        btn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent event) {
                ccp.commitForm();
            }
        });
        w.addButton(btn);

        Button cancelBtn = new Button(AppGlobal.getConstants().cancel());
        cancelBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent event) {
                w.hide();
            }
        });
        w.addButton(cancelBtn);

        w.show();
    }

    /**
     * Opens a modal window listing the agents of one group; the hidden columns are registered
     * before buildUI, and data is loaded only after the window is shown.
     */
    private void createAgentInfosWindowByGroupID(long groupID, String groupName) {

        final AgentInfoManagementPanel aimp = new AgentInfoManagementPanel(groupID);
        aimp.addNotDisplayColumns("group");
        aimp.addNotDisplayColumns("customer");
        aimp.addNotDisplayColumns("machineType");

        aimp.buildUI();

        final Window window = new Window();
        window.setLayout(new FitLayout());
        window.setSize(700, 400);
        window.setModal(true);
        window.add(aimp);

        // The name is escaped because the heading is set as HTML; String.valueOf turns a null name
        // into the text null instead of failing.
        window.setHeadingHtml("Group - " + SafeHtmlUtils.htmlEscape(String.valueOf(groupName)));

        // Closing the window reloads the group grid so the members column picks up any change made
        // inside it.
        window.addWindowListener(new WindowListener() {
            @Override
            public void windowHide(WindowEvent e) {
                _groupInfoGridToolBar.refresh();
            }
        });

        window.show();

        aimp.loadData();

    }

    /**
     * Reloads the page currently shown, keeping offset and sort.
     */
    public void refresh() {
        _groupInfoGridToolBar.refresh();
    }

    /**
     * Jumps to the first page, which also serves as the initial load.
     */
    public void loadData() {
        _groupInfoGridToolBar.first();
    }

}
