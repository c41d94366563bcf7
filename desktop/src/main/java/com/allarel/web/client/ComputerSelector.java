/*
 * Builds a two-grid picker for choosing computers. A filter row on top sends filter parameters
 * through a shared paging loader, so the left grid shows one server page of matching computers at
 * a time. The arrow buttons copy rows into the right grid or remove rows from it. Callers read the
 * right grid through getSelectedComputers. The header tool on the right panel turns the checked
 * rows there into a named group through the main service.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.UIUtils;
import com.allarel.task.AgentsTarget;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Group;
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
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComputerSelector extends LayoutContainer
{
    /**
     * Labels for the filter combo, paired by index with ComputerSelectorModel.FILTER_TYPES in the
     * constructor loop, so both arrays must stay in the same order and FILTER_TYPES needs at least
     * this many entries.
     */
    public final static String[] FILTERS =
    { AppGlobal.getConstants().all(), AppGlobal.getConstants().domain_name(),
            AppGlobal.getConstants().operating_system(), AppGlobal.getConstants().computer_name(),
            AppGlobal.getConstants().machine_type(), AppGlobal.getConstants().role() };

    /**
     * Grid header texts, matched by index to ComputerSelectorModel.COLUMN_NAME; this array needs
     * at least as many entries as COLUMN_NAME, or building the columns overruns it.
     */
    public final static String[] COLUMN_DISPLAY_NAME =
    { AppGlobal.getConstants().computer_name(), AppGlobal.getConstants().domain_name() };

    protected ContentPanel _left;

    protected ContentPanel _right;

    protected ContentPanel _top;

    protected ContentPanel _bottom;

    protected ContentPanel _middle;

    /**
     * Holds the integer filter type under each label; its value picks which sub-filter control
     * buildSubFilter shows and which parameter applyFilter sends.
     */
    private SimpleComboBox2<Integer> _comboFilter;

    /**
     * Free-text input shown only for the computer-name filter; pressing Enter in it runs
     * applyFilter.
     */
    private TextField<String> _computerNameField;

    /**
     * Value list for the domain, operating system, machine type and role filters, refilled from
     * the server each time the filter type changes.
     */
    private SimpleComboBox<String> _comboSubFilter;

    /**
     * Left grid, backed by a ListStore bound to _loader, so its rows are replaced on every load
     * and hold one page at most.
     */
    private Grid<BeanModel> _gridFrom;

    /**
     * Right grid, backed by an unbound ListStore that only the move methods change; its contents
     * are the selection result.
     */
    private Grid<BeanModel> _gridTo;

    protected VerticalPanel _buttonBar;

    protected AdapterField _buttonAdapter;

    protected PagingToolBar _pagingToolBar;

    /**
     * Shared by the left grid's store and the paging toolbar, so a filter change and a page change
     * both go through the same proxy.
     */
    private BasePagingLoader _loader;

    /**
     * Reused for every load; applyFilter rewrites its offset, limit and properties in place
     * instead of creating a new config.
     */
    private BasePagingLoadConfig _loadConfig;

    private IconButton _filterButton;

    /**
     * Header tool on the right panel that saves the checked right-hand rows as a group;
     * hideAddToGridToolItem can remove it.
     */
    private Button _addToGroupItem = new Button(AppGlobal.getConstants().save_as_group());

    /**
     * Rows per server page, used both for the load config and for the paging toolbar so the two
     * agree on page size.
     */
    private final static int PAGE_LIMIT = 30;

    /**
     * Removes the save-as-group tool from the right panel header; it only takes effect after
     * construction has added the tool.
     */
    public void hideAddToGridToolItem()
    {
        this._right.getHeader().removeTool(this._addToGroupItem);
    }

    /**
     * Opens a modal dialog that asks for a group name and sends the given computers as the group's
     * members through addAgentGroup. An empty or blank name sends nothing and returns focus to the
     * field. A failure whose message is exactly "exist" shows the name-taken alert, and any other
     * failure shows a generic one. The dialog closes only on a true result or on Cancel, so a
     * false result leaves it open for a retry.
     */
    private void saveAsGroup(final List<AgentInfo> computers)
    {
        final Dialog dialog = new Dialog();
        dialog.setHeadingHtml(AppGlobal.getConstants().input_group_name());
        dialog.setModal(true);
        dialog.setBodyBorder(false);
        dialog.setSize(480, 120);
        dialog.setLayout(new FitLayout());

        final ContentPanel contentPanel = new ContentPanel();
        contentPanel.setFrame(true);

        FormLayout layout = new FormLayout();
        layout.setDefaultWidth(300);
        contentPanel.setLayout(layout);

        contentPanel.setHeaderVisible(false);
        contentPanel.setBodyBorder(false);

        final TextField<String> groupNameField = new TextField<String>();
        groupNameField.setFieldLabel(AppGlobal.getConstants().group_name());
        // Marks the field as required for validation; the OK handler below still checks the
        // trimmed length itself before sending anything.
        groupNameField.setAllowBlank(false);
        contentPanel.add(groupNameField);
        dialog.add(contentPanel);
        dialog.setButtons("okcancel");
        Button okBtn = dialog.getButtonById("ok");
        okBtn.addSelectionListener(new SelectionListener<ButtonEvent>()
        {

            @Override
            public void componentSelected(ButtonEvent event)
            {
                // Trimming means a name made only of spaces counts as empty and falls through to
                // the focus branch.
                String name = UIUtils.getNonNullTrimmedValue(groupNameField);
                if (name.length() > 0)
                {
                    final Group<AgentInfo> group = new Group<AgentInfo>();
                    group.setName(name);
                    group.setMembers(computers);
                    ServiceProvider.getInstance().getMainService().addAgentGroup(group, new LogoutCallback<Boolean>()
                    {

                        @Override
                        public void doFailure(Throwable throwable)
                        {
                            // The server reports a duplicate name through the failure message
                            // text, so this exact string picks the name-taken alert over the
                            // generic failure.
                            if ("exist".equals(throwable.getMessage()))
                            {
                                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getMessages()
                                        .group_exists_with_name(group.getName()), null);
                            }
                            else
                            {
                                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants()
                                        .failed_to_add(), null);
                            }
                        }

                        @Override
                        public void doSuccess(Boolean aBoolean)
                        {
                            // A false result is not thrown as a failure, so it gets its own alert
                            // while the dialog stays open.
                            if (aBoolean)
                            {
                                MessageBox.info(AppGlobal.getConstants().information(), AppGlobal.getConstants()
                                        .saved_successfully(), null);
                                dialog.hide();
                            }
                            else
                            {
                                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants()
                                        .failed_to_save(), null);
                            }
                        }
                    });
                }
                else
                {
                    // Nothing is sent for an empty name; focusing the field lets the user type one
                    // and press OK again.
                    groupNameField.focus();
                }
            }
        });
        Button cancelButton = dialog.getButtonById("cancel");
        cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>()
        {

            @Override
            public void componentSelected(ButtonEvent event)
            {
                dialog.hide();
            }
        });
        dialog.show();
    }

    /**
     * Builds the filter row, the paged left grid, the right grid, the arrow buttons and the border
     * layout, and starts the first page load right away with filter "0". The load is an
     * asynchronous RPC, so its result comes back after the left store is attached to the loader
     * further down.
     */
    public ComputerSelector()
    {
        super();
        this._addToGroupItem.setIconStyle("icon-group-small");
        this.setLayout(new BorderLayout());
        this._left = new ContentPanel(new FitLayout());
        this._right = new ContentPanel(new FitLayout());
        this._top = new ContentPanel(new FormLayout());
        this._top.setBodyStyle("padding:7px");
        this._top.setHeaderVisible(false);
        this._bottom = new ContentPanel();
        this._bottom.setHeaderVisible(false);
        this._middle = new ContentPanel();
        this._middle.setHeaderVisible(false);
        MultiField mfd = new MultiField(AppGlobal.getConstants().filter_by());
        this._comboFilter = new SimpleComboBox2<Integer>();
        this._comboFilter.setEditable(false);
        this._comboFilter.setWidth(180);
        // Walks FILTERS by index and adds each label with the matching FILTER_TYPES value, then
        // preselects FILTER_TYPES[0].
        int filterCount = FILTERS.length;
        for (int i = 0; i < filterCount; i++)
        {
            this._comboFilter.add(ComputerSelectorModel.FILTER_TYPES[i], FILTERS[i]);
        }
        // The first filter type starts selected, with no sub-filter control visible, to match the
        // unfiltered first load below.
        this._comboFilter.setSimpleValue(ComputerSelectorModel.FILTER_TYPES[0]);
        mfd.add(this._comboFilter);
        // Changing the filter type only rebuilds the sub-filter controls; a load happens at once
        // only for the all filter, and the others wait for the go button or Enter.
        this._comboFilter.addListener(Events.Select, new Listener<FieldEvent>()
        {

            @Override
            public void handleEvent(FieldEvent event)
            {
                buildSubFilter();
            }
        });

        this._computerNameField = new TextField<String>();
        this._computerNameField.setWidth(180);
        this._computerNameField.setVisible(false);
        // Enter in the name field applies the filter directly, the same as clicking the go button.
        this._computerNameField.addKeyListener(new KeyListener()
        {

            @Override
            public void componentKeyPress(ComponentEvent e)
            {
                if (e.getKeyCode() == KeyCodes.KEY_ENTER)
                {
                    // The trimmed value is read only to test for null; applyFilter reads and trims
                    // the field again itself.
                    String v = UIUtils.getNonNullTrimmedValue(_computerNameField);
                    if (v != null)
                    {
                        applyFilter();
                    }
                }
            }
        });
        mfd.add(this._computerNameField);

        this._comboSubFilter = new SimpleComboBox<String>();
        this._comboSubFilter.setWidth(180);
        this._comboSubFilter.setEditable(false);
        this._comboSubFilter.setVisible(false);
        this._comboSubFilter.setMinListWidth(220);
        this._comboSubFilter.setTriggerAction(ComboBox.TriggerAction.ALL);
        mfd.add(this._comboSubFilter);

        // Hidden until a filter other than all is picked; buildSubFilter switches its visibility.
        this._filterButton = new IconButton("filter-btn-go");
        this._filterButton.setVisible(false);
        AdapterField goAdapter = new AdapterField(this._filterButton);
        this._filterButton.addListener(Events.Select, new Listener<ComponentEvent>()
        {

            @Override
            public void handleEvent(ComponentEvent event)
            {
                applyFilter();
            }
        });
        mfd.add(goAdapter);
        this._top.add(mfd);

        // Turns each loader request into a getComputers call on the static service, passing the
        // shared load config with its offset, limit and filter properties.
        RpcProxy<PagingLoadResult<ComputerSelectorModel>> proxy =
                new RpcProxy<PagingLoadResult<ComputerSelectorModel>>()
                {
                    @Override
                    protected void load(Object loadConfig, AsyncCallback<PagingLoadResult<ComputerSelectorModel>> asyncCallback)
                    {
                        _service.getComputers((PagingLoadConfig) loadConfig, asyncCallback);
                    }
                };

        // BeanModelReader wraps each ComputerSelectorModel from the server in a BeanModel, which
        // is why handlers later cast getBean() back to ComputerSelectorModel.
        this._loader = new BasePagingLoader(proxy, new BeanModelReader());
        // First page starts at offset 0 with PAGE_LIMIT rows, for example rows 0 to 29.
        this._loadConfig = new BasePagingLoadConfig(0, PAGE_LIMIT);
        Map<String, Object> params = new HashMap<String, Object>();
        // Filter values travel as strings; applyFilter sends the chosen type the same way, as idx
        // + "".
        params.put("filter", "0");
        this._loadConfig.setProperties(params);
        this._loader.useLoadConfig(this._loadConfig);
        this._loader.load();
        // Each grid gets its own checkbox model because the model is also added to its grid as a
        // plugin and supplies that grid's checkbox column.
        CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        CheckBoxSelectionModel<BeanModel> selectionModel2 = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        List<ColumnConfig> configs2 = new ArrayList<ColumnConfig>();
        configs.add(selectionModel.getColumn());
        configs2.add(selectionModel2.getColumn());
        // Builds one column per COLUMN_NAME entry; the first column is 110 pixels and the rest are
        // 90, and the first one also auto-expands to fill spare width. Both column lists share the
        // same ColumnConfig objects but start with different checkbox columns.
        int columnCount = ComputerSelectorModel.COLUMN_NAME.length;
        for (int i = 0; i < columnCount; i++)
        {
            ColumnConfig config = new ColumnConfig(ComputerSelectorModel.COLUMN_NAME[i], COLUMN_DISPLAY_NAME[i],
                                                   i == 0 ? 110 : 90);

            configs.add(config);
            configs2.add(config);
        }

        ColumnModel fromColumnModel = new ColumnModel(configs);
        // Binding the store to the loader makes each load replace the left grid's rows with the
        // returned page.
        ListStore<BeanModel> fromStore = new ListStore<BeanModel>(this._loader);
        this._gridFrom = new Grid<BeanModel>(fromStore, fromColumnModel);
        this._gridFrom.setSelectionModel(selectionModel);
        this._gridFrom.addPlugin(selectionModel);
        this._gridFrom.setLoadMask(true);
        this._gridFrom.setAutoExpandColumn(ComputerSelectorModel.COLUMN_NAME[0]);

        // The toolbar is bound to the same loader, so its page buttons page through the current
        // filter results in steps of PAGE_LIMIT.
        this._pagingToolBar = new PagingToolBar(PAGE_LIMIT);
        this._pagingToolBar.bind(this._loader);
        UIUtils.setRefreshButtonText(this._pagingToolBar);

        // Unbound store, so reloading or filtering the left grid never clears what the user has
        // already moved right.
        ListStore<BeanModel> toStore = new ListStore<BeanModel>();
        ColumnModel toColumnModel = new ColumnModel(configs2);
        this._gridTo = new Grid<BeanModel>(toStore, toColumnModel);
        this._gridTo.setSelectionModel(selectionModel2);
        this._gridTo.addPlugin(selectionModel2);
        this._gridTo.setAutoExpandColumn(ComputerSelectorModel.COLUMN_NAME[0]);

        this._left.setHeadingHtml(AppGlobal.getConstants().available_computers());
        this._left.add(this._gridFrom);
        this._left.setBottomComponent(this._pagingToolBar);
        this._right.setHeadingHtml(AppGlobal.getConstants().selected_computers());
        this._right.add(this._gridTo);
        this._addToGroupItem.addSelectionListener(new SelectionListener<ButtonEvent>()
        {

            @Override
            public void componentSelected(ButtonEvent event)
            {
                // Requires at least one row in the right grid and at least one of them checked;
                // only checked rows go into the group, not the whole right grid.
                if (_gridTo.getStore().getCount() > 0 && _gridTo.getSelectionModel().getSelectedItems().size() > 0)
                {
                    MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                            new Listener<MessageBoxEvent>()
                            {
                                @Override
                                public void handleEvent(MessageBoxEvent e)
                                {
                                    com.extjs.gxt.ui.client.widget.button.Button btn = e.getButtonClicked();
                                    // Only the Yes button goes on; any other button closes the
                                    // confirm box without opening the name dialog.
                                    if ("yes".equals(btn.getItemId()))
                                    {
                                        List<AgentInfo> computers = new ArrayList<AgentInfo>();
                                        // Copies device ID, name and domain from each checked bean
                                        // into a new AgentInfo, the same mapping
                                        // getSelectedComputers uses.
                                        for (BeanModel bm : _gridTo.getSelectionModel().getSelectedItems())
                                        {
                                            ComputerSelectorModel o = (ComputerSelectorModel) bm.getBean();
                                            AgentInfo ai = new AgentInfo();
                                            ai.setAgentID(o.getDeviceID());
                                            ai.setDeviceName(o.getDeviceName());
                                            ai.setDomain(o.getDomain());
                                            computers.add(ai);
                                        }
                                        saveAsGroup(computers);
                                    }
                                }
                            });
                }
                else
                {
                    // Shown when the right grid is empty or nothing in it is checked.
                    MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getMessages()
                            .select_computers_as_group(), null);
                }
            }
        });
        // Added after its listener is wired; hideAddToGridToolItem removes this same button
        // instance.
        this._right.getHeader().addTool(this._addToGroupItem);
        this._buttonBar = new VerticalPanel();
        this._buttonBar.setStyleAttribute("margin", "9px");
        this._buttonBar.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
        this._buttonBar.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        this._buttonAdapter = new AdapterField(this._buttonBar);

        // Four arrow buttons, top to bottom: copy every row on the left page, copy checked left
        // rows, remove checked right rows, and clear the right grid.
        IconButton icoBtn = new IconButton("arrow-double-right");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>()
        {

            @Override
            public void handleEvent(ComponentEvent event)
            {
                moveAllTo(true);
            }
        });

        this._buttonBar.add(icoBtn);

        icoBtn = new IconButton("arrow-right");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>()
        {

            @Override
            public void handleEvent(ComponentEvent event)
            {
                moveTo(true);
            }
        });
        this._buttonBar.add(icoBtn);

        icoBtn = new IconButton("arrow-left");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>()
        {

            @Override
            public void handleEvent(ComponentEvent event)
            {
                moveTo(false);
            }
        });
        this._buttonBar.add(icoBtn);

        icoBtn = new IconButton("arrow-double-left");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>()
        {

            @Override
            public void handleEvent(ComponentEvent event)
            {
                moveAllTo(false);
            }
        });
        this._buttonBar.add(icoBtn);

        // The button column sits in the center region between the two grids.
        this._middle.add(this._buttonAdapter);

        // The top filter row is 46 pixels tall; left and right are 320 pixels wide each, and the
        // center column takes the width left over.
        BorderLayoutData topData = new BorderLayoutData(Style.LayoutRegion.NORTH, 46);
        topData.setMargins(new Margins(2, 2, 2, 2));
        topData.setSplit(false);
        topData.setCollapsible(false);

        BorderLayoutData leftData = new BorderLayoutData(Style.LayoutRegion.WEST, 320);
        leftData.setMargins(new Margins(0, 2, 2, 2));
        leftData.setSplit(false);
        leftData.setCollapsible(false);

        BorderLayoutData rightData = new BorderLayoutData(Style.LayoutRegion.EAST, 320);
        rightData.setMargins(new Margins(0, 2, 2, 2));
        rightData.setSplit(false);
        rightData.setCollapsible(false);

        BorderLayoutData middleData = new BorderLayoutData(Style.LayoutRegion.CENTER, 45);
        middleData.setMargins(new Margins(0, 0, 2, 0));
        middleData.setSplit(false);
        middleData.setCollapsible(false);

        BorderLayoutData bottomData = new BorderLayoutData(Style.LayoutRegion.SOUTH, 30);
        bottomData.setMargins(new Margins(2, 2, 2, 2));
        bottomData.setSplit(true);
        bottomData.setCollapsible(false);

        this.add(this._top, topData);
        this.add(this._left, leftData);
        this.add(this._middle, middleData);
        this.add(this._right, rightData);
        // Width 685 equals 320 + 320 + 45, the two side panels plus the center button column.
        this.setSize(685, 460);
    }

    /**
     * Reads the chosen filter type and builds a fresh parameter map with that type plus the one
     * sub-value it needs, then reloads from the first page. Replacing the whole map drops keys
     * from an earlier filter, so a leftover domain value never reaches an operating-system query.
     */
    private void applyFilter()
    {
        int idx = this._comboFilter.getSimpleValue().intValue();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("filter", idx + "");
        // Each filter type sends its value under its own key, and the all filter and any other
        // value send the type alone. The computer-name filter is the only one that reads the text
        // field rather than the combo.
        switch (idx)
        {
        case ComputerSelectorModel.FILTER_BY_DOMAIN_NAME:
            params.put("domain", this._comboSubFilter.getSimpleValue());
            break;
        case ComputerSelectorModel.FILTER_BY_OPERATING_SYSTEM:
            params.put("operating_system", this._comboSubFilter.getSimpleValue());
            break;
        case ComputerSelectorModel.FILTER_BY_COMPUTER_NAME:
            params.put("computer_name", UIUtils.getNonNullTrimmedValue(this._computerNameField));
            break;
        case ComputerSelectorModel.FILTER_BY_MACHINE_TYPE:
            params.put("machine_type", this._comboSubFilter.getSimpleValue());
            break;
        case ComputerSelectorModel.FILTER_BY_ROLE:
            params.put("domain_role", this._comboSubFilter.getSimpleValue());
            break;
        default:
            break;
        }

        // Resetting the offset to 0 makes a new filter start on its first page; without it the
        // filter could apply at the offset of a later page, for example 60.
        this._loadConfig.setOffset(0);
        this._loadConfig.setLimit(PAGE_LIMIT);
        // Swaps in the new map on the shared config the toolbar also uses, so later page changes
        // keep the same filter.
        this._loadConfig.setProperties(params);
        this._loader.useLoadConfig(this._loadConfig);
        this._loader.load();
    }

    /**
     * Clears the sub-filter combo and its value list, shows the control the chosen filter type
     * needs, and for list-based types asks the server for the allowed values with a key per type.
     * The all type applies at once because it needs no further input. Values are added to the
     * combo when each asynchronous reply arrives, so the list starts empty until then.
     */
    private void buildSubFilter()
    {
        int idx = this._comboFilter.getSimpleValue().intValue();
        if (this._comboSubFilter != null && this._computerNameField != null)
        {

            // Both the selected value and the stored choices are removed, so values from the
            // previous filter type cannot be picked or sent.
            this._comboSubFilter.clear();
            this._comboSubFilter.getStore().removeAll();

            // The go button shows for every type except all, because the all type loads straight
            // away below.
            this._filterButton.setVisible(idx != ComputerSelectorModel.FILTER_BY_ALL);
            // No extra input is needed for all, so both sub-controls are hidden and the unfiltered
            // list reloads at once.
            if (idx == ComputerSelectorModel.FILTER_BY_ALL)
            {
                this._comboSubFilter.setVisible(false);
                this._computerNameField.setVisible(false);
                applyFilter();
            }
            else if (idx == ComputerSelectorModel.FILTER_BY_DOMAIN_NAME)
            {
                this._computerNameField.setVisible(false);
                this._comboSubFilter.setVisible(true);
                // Asks for domain values under the key "domain"; a null or empty reply leaves the
                // combo empty.
                _service.getFilterParams("domain", new LogoutCallback<List<String>>()
                {
                    @Override
                    public void doSuccess(List<String> domains)
                    {
                        if (domains != null && domains.size() > 0)
                        {
                            for (String domain : domains)
                            {
                                _comboSubFilter.add(domain);
                            }
                        }
                    }

                });
            }
            else if (idx == ComputerSelectorModel.FILTER_BY_OPERATING_SYSTEM)
            {
                this._computerNameField.setVisible(false);
                this._comboSubFilter.setVisible(true);
                // The values query key here is "os", while applyFilter sends the chosen value
                // under "operating_system".
                _service.getFilterParams("os", new LogoutCallback<List<String>>()
                {
                    @Override
                    public void doSuccess(List<String> oss)
                    {
                        if (oss != null && oss.size() > 0)
                        {
                            for (String os : oss)
                            {
                                _comboSubFilter.add(os);
                            }
                        }
                    }

                });
            }
            else if (idx == ComputerSelectorModel.FILTER_BY_COMPUTER_NAME)
            {
                // The name filter uses free text, so no server query is made; the combo is hidden
                // and the text field shown.
                this._computerNameField.setVisible(true);
                this._comboSubFilter.setVisible(false);
            }
            else if (idx == ComputerSelectorModel.FILTER_BY_MACHINE_TYPE)
            {
                this._computerNameField.setVisible(false);
                this._comboSubFilter.setVisible(true);
                // Machine type values come from the server under the same key applyFilter later
                // sends, "machine_type".
                _service.getFilterParams("machine_type", new LogoutCallback<List<String>>()
                {
                    @Override
                    public void doSuccess(List<String> mts)
                    {
                        if (mts != null && mts.size() > 0)
                        {
                            for (String mt : mts)
                            {
                                _comboSubFilter.add(mt);
                            }
                        }
                    }

                });
            }
            else if (idx == ComputerSelectorModel.FILTER_BY_ROLE)
            {
                this._computerNameField.setVisible(false);
                this._comboSubFilter.setVisible(true);

                // Role values use the key "domain_role", which is also the parameter name
                // applyFilter sends.
                _service.getFilterParams("domain_role", new LogoutCallback<List<String>>()
                {
                    @Override
                    public void doSuccess(List<String> roles)
                    {
                        if (roles != null && roles.size() > 0)
                        {
                            for (String role : roles)
                            {
                                _comboSubFilter.add(role);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A single async service stub is shared by every instance; the proxy and the sub-filter
     * queries all call it.
     */
    private static ComputerSelectorServiceAsync _service = (ComputerSelectorServiceAsync) GWT
            .create(ComputerSelectorService.class);
    /**
     * Points the stub at the host page base URL plus "filter.hd"; this block follows the field's
     * initializer in source order, so _service is already created when it runs.
     */
    static
    {
        ServiceDefTarget entryPoint = (ServiceDefTarget) _service;
        entryPoint.setServiceEntryPoint(GWT.getHostPageBaseURL() + "filter.hd");
    }

    /**
     * Returns every row of the right grid, checked or not, as AgentInfo entries in grid order.
     * With an empty right grid the result holds an empty list.
     */
    public AgentsTarget getSelectedComputers()
    {
        AgentsTarget rst = new AgentsTarget();
        List<AgentInfo> agentsInfo = new ArrayList<AgentInfo>();
        // _gridTo is set by the constructor, so this branch runs on any built instance; the other
        // branch returns a target with no computer list set.
        if (this._gridTo != null)
        {
            ListStore<BeanModel> store = this._gridTo.getStore();
            int n = store.getCount();
            // Maps device ID, name and domain from each bean into a new AgentInfo; the other bean
            // fields are not copied.
            for (int i = 0; i < n; i++)
            {
                ComputerSelectorModel o = store.getAt(i).getBean();
                AgentInfo ai = new AgentInfo();
                ai.setAgentID(o.getDeviceID());
                ai.setDeviceName(o.getDeviceName());
                ai.setDomain(o.getDomain());
                agentsInfo.add(ai);
            }
            rst.setComputers(agentsInfo);
            return rst;
        }
        else
        {
            return rst;
        }
    }

    /**
     * Forward copies the left grid's checked rows into the right store, skipping rows it already
     * contains, and leaves the left grid unchanged. Backward removes the right grid's checked rows
     * from the right store.
     */
    private void moveTo(boolean isForward)
    {
        if (isForward)
        {
            List<BeanModel> l;
            l = this._gridFrom.getSelectionModel().getSelectedItems();
            ListStore<BeanModel> storeTo = this._gridTo.getStore();
            for (BeanModel bm : l)
            {
                // contains blocks a second copy of a row still held in the right store, so
                // pressing the arrow twice with the same rows checked adds them once.
                if (!storeTo.contains(bm))
                {
                    storeTo.add(bm);
                }
            }
        }
        else
        {
            // Backward works only on the right grid: both the checked list and the store it
            // removes from belong to _gridTo.
            List<BeanModel> l;
            l = this._gridTo.getSelectionModel().getSelectedItems();
            ListStore<BeanModel> storeFrom = this._gridTo.getStore();
            for (BeanModel bm : l)
            {
                storeFrom.remove(bm);
            }
        }
    }

    /**
     * Forward copies every row of the left store, which holds only the current loaded page of up
     * to PAGE_LIMIT rows, not every matching computer. Backward empties the right grid.
     */
    private void moveAllTo(boolean isForward)
    {
        if (isForward)
        {
            ListStore<BeanModel> storeFrom = this._gridFrom.getStore();
            ListStore<BeanModel> storeTo = this._gridTo.getStore();
            int n = storeFrom.getCount();
            // Indexes by count taken before the loop, which holds because this loop adds only to
            // the right store and never changes the left one.
            for (int i = 0; i < n; i++)
            {
                if (!storeTo.contains(storeFrom.getAt(i)))
                {
                    storeTo.add(storeFrom.getAt(i));
                }
            }

        }
        else
        {
            // Clears every row, checked or not.
            this._gridTo.getStore().removeAll();
        }
    }
}
