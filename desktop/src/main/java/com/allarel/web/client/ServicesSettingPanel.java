/*
 * Builds a settings form that collects services, each with an action and a start mode, and turns
 * them into a task named "Services". The constructor builds every widget through init before
 * createSettingContent places them, because the form adds fields that must already exist. Picking
 * a service in the combo box and pressing Add copies it into the grid. The grid sits in a panel
 * that is shown only while it has rows, and row icons and the toolbar remove rows after a confirm
 * dialog. getTask reads the grid when it has rows and falls back to the combo box selection
 * otherwise, and setTask refills the grid for editing.
 */
package com.allarel.web.client;

import com.common.client.ui.CommonConstants;
import com.common.client.ui.LogoutCallback;
import com.allarel.task.Task;
import com.allarel.web.client.inventory.model.ServiceModel;
import com.allarel.web.client.search.listener.ClickListener;
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.Store;
import com.extjs.gxt.ui.client.store.StoreSorter;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class ServicesSettingPanel extends ActionSettingPanel {

    ComboBox<ServiceModel> _serviceComboBox;
    MapComboBox<Integer> _actionComboBox;
    MapComboBox<Integer> _startModeComboBox;
    Grid<ServiceModel> _servicesGrid;
    /**
     * Wraps the grid; hidden while the grid is empty, shown by addToGrid and hidden again by
     * removeService when the last row goes.
     */
    private ContentPanel _gridPanel;

    public ServicesSettingPanel() {
        // init must run first: createSettingContent adds _gridPanel and the combo boxes and
        // attaches a listener to _serviceComboBox, all of which would still be null otherwise.
        init();

        setLayout(new FitLayout());
        setWidth(600);
        setHeight(460);
        add(createSettingContent());
        setScrollMode(Style.Scroll.AUTOY);
        layout();
    }

    public ServicesSettingPanel(Task task) {
        // Builds the empty form first, then loads the task's services into the grid.
        this();
        setTask(task);
    }

    //Updates for the editing display.
    public void setTask(Task task) {
        // Only a TaskService changes anything; any other task, or null, leaves the grid as it is.
        // The store is cleared first so rows from an earlier task do not survive, and a service
        // listed twice is added once.
        if (task instanceof com.allarel.task.TaskService) {
            com.allarel.task.TaskService serviceTask = (com.allarel.task.TaskService) task;
            _servicesGrid.getStore().removeAll();
            for (Service service : serviceTask.getServices()) {
                ServiceModel model = new ServiceModel(service);
                if (!isGridAlreadyHas(model))
                    addToGrid(model);
            }
        }
    }

    private void init() {
        // The grid is built before its panel, which adds it; buildGridPanel would otherwise add a
        // null grid.
        buildServicesGrid();
        buildGridPanel();
        buildServiceComboBox();
        buildActionMapComboBox();
        buildStartModeMapComboBox();
    }

    private void buildGridPanel() {
        _gridPanel = new ContentPanel();
        _gridPanel.setHeadingHtml(AppGlobal.getConstants().added_services());
        _gridPanel.setHeight(160);
        _gridPanel.setLayout(new FitLayout());
        _gridPanel.add(_servicesGrid);
        // Starts hidden; addToGrid shows it when the first row arrives.
        _gridPanel.setVisible(false);
        _gridPanel.setScrollMode(Style.Scroll.AUTOY);
        _gridPanel.setTopComponent(createToolBar());
        _gridPanel.setStyleName("addedServicesGridPanel");
        _gridPanel.layout();
    }

    private void buildServicesGrid() {
        CheckBoxSelectionModel<ServiceModel> cbsm = new CheckBoxSelectionModel<>();
        // The delete column is both a column in the model and a grid plugin, so it draws an icon
        // in each row and handles clicks on it.
        RowAction delRowAction = createServicesGridDeleteAction();
        ListStore<ServiceModel> store = new ListStore<>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The checkbox column comes from the selection model, which is also registered as a plugin
        // below so its clicks drive the selection that the toolbar Remove button uses.
        configs.add(cbsm.getColumn());
        configs.add(new ColumnConfig("displayName", AppGlobal.getConstants().service_name(), 200));
        configs.add(new ColumnConfig("action", AppGlobal.getConstants().action(), 100));
        configs.add(new ColumnConfig("startMode", AppGlobal.getConstants().start_mode(), 100));
        configs.add(delRowAction);

        ColumnModel cm = new ColumnModel(configs);

        _servicesGrid = new Grid<>(store, cm);
        _servicesGrid.setSelectionModel(cbsm);
        _servicesGrid.addPlugin(cbsm);
        _servicesGrid.addPlugin(delRowAction);
        _servicesGrid.setLoadMask(true);
        _servicesGrid.setStripeRows(true);
        _servicesGrid.setAutoExpandColumn("displayName");
    }

    private RowAction createServicesGridDeleteAction() {
        return new RowAction("./img/task/delete.gif") {

            @Override
            public void onClick(GridEvent be) {
                // The row's model is read when the icon is clicked, before the dialog opens, so
                // the model removed on yes is the one that was clicked.
                final ServiceModel serviceModel = (ServiceModel) be.getGrid().getStore().getAt(be.getRowIndex());
                Listener<MessageBoxEvent> removeServiceListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();
                        // Only the yes button removes; any other answer closes the dialog with the
                        // grid unchanged.
                        if ("yes".equals(btn.getItemId())) {
                            List<ServiceModel> modelList = new ArrayList<>();
                            modelList.add(serviceModel);
                            removeService(modelList);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), removeServiceListener);
            }
        };
    }

    private Listener<MessageBoxEvent> getRemoveServicesListener() {
        return new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent event) {
                Button btn = event.getButtonClicked();
                if ("yes".equals(btn.getItemId())) {
                    // Removes whatever rows are selected at the moment yes is pressed.
                    removeService(_servicesGrid.getSelectionModel().getSelectedItems());
                }
            }
        };
    }

    /**
     * Removes each model from the store, then hides the panel once the store is empty; removing
     * the only row, for example, hides it.
     */
    private void removeService(List<ServiceModel> serviceModelList) {
        for (ServiceModel serviceModel : serviceModelList) {
            _servicesGrid.getStore().remove(serviceModel);
        }
        if (_servicesGrid.getStore().getCount() == 0)
            _gridPanel.setVisible(false);
    }

    public boolean checkFields() {
        // Passes when the combo-box fields are valid, or failing that when the grid has rows.
        // checkComboBox also focuses the first invalid field, even when the grid then makes the
        // result true.
        return checkComboBox() || checkGrid();
    }

    public FormPanel createSettingContent() {
        FormPanel contentPanel = new FormPanel();
        contentPanel.setScrollMode(Style.Scroll.AUTO);
        contentPanel.setHeaderVisible(false);//delete the header title
        contentPanel.setBodyBorder(false);
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(200);
        layout.setDefaultWidth(280);
        contentPanel.setLayout(layout);
        // The label is not bound to the combo box; the Select listener below writes the chosen
        // service's description into it.
        final LabelField description = new LabelField();
        description.setFieldLabel(AppGlobal.getConstants().description());
        _serviceComboBox.addListener(Events.Select, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                ComboBox cbx = (ComboBox) event.getComponent();
                ServiceModel currentModel = (ServiceModel) cbx.getListView().getSelectionModel().getSelectedItem();
                description.setValue(currentModel.getService().getDescription());//if we don't use the "bindings",we must display the content actively
            }
        });
        // The add order sets the form's top-to-bottom order, with the added-services panel first.
        contentPanel.add(_gridPanel);
        contentPanel.add(_serviceComboBox);
        contentPanel.add(description);
        contentPanel.add(_actionComboBox);
        contentPanel.add(_startModeComboBox);
        contentPanel.add(createAddButton());
        return contentPanel;
    }

    private boolean isGridAlreadyHas(ServiceModel serviceModel) {
        // Store containment on ServiceModel equality, used by both Add and setTask to keep one row
        // per service.
        return _servicesGrid.getStore().contains(serviceModel);
    }

    private Button createAddButton() {
        final Button addBtn = new Button(AppGlobal.getConstants().add_more());
        addBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
            @Override
            public void handleClickEvent(ButtonEvent event) {
                // checkComboBox validates the three fields and focuses the first invalid one;
                // nothing is added when it fails.
                if (checkComboBox()) {
                    // Each grid row gets its own copy of the Service held by the combo box, so a
                    // later Add of the same entry with another action or start mode leaves the
                    // rows already added as they are.
                    ServiceModel serviceModel = _serviceComboBox.getValue();
                    Service service = new Service();
                    service.setName(serviceModel.getService().getName());
                    service.setDisplayName(serviceModel.getService().getDisplayName());
                    service.setDescription(serviceModel.getService().getDescription());
                    service.setAction(_actionComboBox.getSelectedValue());
                    service.setStartMode(_startModeComboBox.getSelectedValue());
                    // ServiceModel equality compares service names, so the copy still finds a row
                    // of the same service as a duplicate.
                    ServiceModel model = new ServiceModel(service);
                    if (!isGridAlreadyHas(model))
                        addToGrid(model);
                    else {
                        // A duplicate is refused with a warning and does not replace the existing
                        // row, so changing an added service's action means removing its row first.
                        showWarningInfo(AppGlobal.getConstants().attention(), AppGlobal.getMessages().service_has_been_added());
                    }
                }
            }
        });
        return addBtn;
    }

    private void addToGrid(ServiceModel serviceModel) {
        _servicesGrid.getStore().add(serviceModel);
        // layout runs only when the panel turns visible, so it sizes itself and the grid it now
        // shows.
        if (!_gridPanel.isVisible()) {
            _gridPanel.setVisible(true);
            _gridPanel.layout();
        }
    }

    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        Button item = new Button(AppGlobal.getConstants().remove());
        item.setIconStyle("icon-delete");
        item.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // With no row checked, no dialog opens.
                if (_servicesGrid.getSelectionModel().getSelectedItems().size() == 0) {
                    return;
                }
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), getRemoveServicesListener());
            }
        });
        toolBar.add(item);
        return toolBar;
    }

    private void buildActionMapComboBox() {
        _actionComboBox = new MapComboBox<>();
        // The integer keys are the values stored on each Service: action 0 is start and 1 is stop,
        // with start preselected.
        _actionComboBox.addContent(0, AppGlobal.getConstants().start());
        _actionComboBox.addContent(1, CommonConstants.INSTANCE.stop());
        _actionComboBox.setFieldLabel(AppGlobal.getConstants().action());
        _actionComboBox.setAllowBlank(false);
        _actionComboBox.setSelectedValue(0);
    }

    private void buildStartModeMapComboBox() {
        _startModeComboBox = new MapComboBox<>();
        // Start mode keys are 0 auto, 1 manual and 2 disabled; auto is preselected.
        _startModeComboBox.addContent(0, AppGlobal.getConstants().auto());
        _startModeComboBox.addContent(1, AppGlobal.getConstants().manual());
        _startModeComboBox.addContent(2, AppGlobal.getConstants().disabled());
        _startModeComboBox.setFieldLabel(AppGlobal.getConstants().start_mode());
        _startModeComboBox.setAllowBlank(false);
        _startModeComboBox.setSelectedValue(0);
    }

    private void buildServiceComboBox() {
        _serviceComboBox = new ComboBox<>();
        final ListStore<ServiceModel> store = new ListStore<>();
        // The store is filled asynchronously when the services call returns, so the list is empty
        // until then; each returned Service becomes one model.
        ServiceProvider.getInstance().getMainService().getServices(null, null, new LogoutCallback<PagingList<Service>>() {

            @Override
            public void doSuccess(PagingList<Service> servicePagingList) {
                for (Service service : servicePagingList.getData()) {
                    store.add(new ServiceModel(service));
                }
            }
        });

        _serviceComboBox.setStore(store);
        _serviceComboBox.setDisplayField("displayName");
        _serviceComboBox.setMinListWidth(400);

        // sort the list ascending by display name, ignoring case
        _serviceComboBox.getStore().setSortDir(Style.SortDir.ASC);
        _serviceComboBox.getStore().setSortField("displayName");
        // Compares lower-cased display names so that case does not split the order; for example
        // "alpha" sorts before "Beta", where a plain comparison would put "Beta" first.
        _serviceComboBox.getStore().setStoreSorter(new StoreSorter<ServiceModel>() {
            @Override
            public int compare(Store<ServiceModel> store, ServiceModel m1, ServiceModel m2, String property) {
                return m1.getService().getDisplayName().toLowerCase().compareTo(m2.getService().getDisplayName().toLowerCase());
            }
        });
        _serviceComboBox.setFieldLabel(AppGlobal.getConstants().service_name());
        // TriggerAction.ALL lists every service when the trigger is pressed, and forced selection
        // keeps typed text that matches no entry from becoming the value.
        _serviceComboBox.setTriggerAction(ComboBox.TriggerAction.ALL);
        _serviceComboBox.setForceSelection(true);
        _serviceComboBox.setAllowBlank(false);
    }

    private boolean checkComboBox() {
        // Checks run in field order and stop at the first failure, which receives focus.
        if (!_serviceComboBox.validate()) {
            _serviceComboBox.focus();
            return false;
        }
        if (_actionComboBox.getSelectedValue() == null) {
            _actionComboBox.focus();
            return false;
        }
        if (_startModeComboBox.getSelectedValue() == null) {
            _startModeComboBox.focus();
            return false;
        }
        return true;
    }

    private boolean checkGrid() {
        // True only when the grid is visible and has at least one row; getTask uses it to choose
        // between the grid and the combo box.
        return _servicesGrid.isVisible() && _servicesGrid.getStore().getCount() > 0;
    }

    private Service getService() {
        // Expects a selected service. Unlike Add, it sets action and start mode directly on the
        // Service held by the combo box entry and returns that same object.
        Service service = _serviceComboBox.getValue().getService();
        service.setAction(_actionComboBox.getSelectedValue());
        service.setStartMode(_startModeComboBox.getSelectedValue());
        return service;
    }

    private List<Service> getServices() {
        List<Service> services = new ArrayList<>();
        // Collects each row's Service in store order, with the action and start mode fixed when
        // the row was added.
        for (int i = 0; i < _servicesGrid.getStore().getCount(); i++) {
            services.add(_servicesGrid.getStore().getAt(i).getService());
        }
        return services;
    }

    public Task getTask() {
        com.allarel.task.TaskService task = new com.allarel.task.TaskService();
        List<Service> services = new ArrayList<>();
        // With no rows the task holds one service from the combo box; with two rows, for example,
        // it holds those two and the combo box is ignored.
        if (!checkGrid()) {
            services.add(getService());
        } else {
            services.addAll(getServices());
        }
        task.setServices(services);
        task.setTaskName("Services");
        return task;
    }

    /**
     * Matches the width and height set in the constructor.
     */
    public int getW() {
        return 600;
    }

    public int getH() {
        return 460;
    }
}
