/*
 * Provides the form for creating or editing a remote shutdown task, split into three panels
 * (operation options, a grid of target computers and scheduler settings) that a caller fetches
 * through the getters and places itself. setDeployment clears every field and then fills them from
 * a deployment's first task, its targets and its trigger data. getDeployment reads the fields back
 * into one TaskRemoteShutdown, which replaces the task list of a held Deployment object. The
 * checkFields methods validate the same three sections before saving. Operation codes 2 to 4
 * disable the mode, wait-time and message fields.
 */
package com.allarel.web.client;

import com.common.client.ui.UIUtils;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskRemoteShutdown;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.web.client.inventory.model.TargetModel;
import com.allarel.web.client.task.TargetSelectorToolItem;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FlowLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel to add/modify Remote Shutdown Task
 * 
 */
public class AddTaskRemoteShutdownPanel extends LayoutContainer {
    /**
     * Mode labels in index order; a task stores its mode as an index, and setDeployment and
     * getMode turn it into a radio button and back by comparing these labels with the radio box
     * labels.
     */
    public static final String[] OP_MODES = { AppGlobal.getConstants().normal(), AppGlobal.getConstants().force() };
    /**
     * Wait time used for a fresh or cleared form and returned by getTimeout when the field is
     * empty.
     */
    public final int DEFAULT_TIMESKIP = 30;

    /**
     * Label and field widths for the form panel built in createModePanel.
     */
    public final static int LABEL_WIDTH = 200;
    public final static int FIELD_WIDTH = 150;

    private TextField<String> _taskNameField;

    private MapComboBox<Integer> _comboOperation = new MapComboBox<Integer>();
    private RadioGroup _radioGroupMode;
    private Grid<TargetModel> _gridComputers;
    private TextArea _msgTextArea = new TextArea();

    private NumberField _timeSkipField;

    /**
     * Deployment being edited, or null for a new one; getDeployment creates it on first use and
     * then keeps writing into the same object.
     */
    private Deployment _deployment;

    private ContentPanel _operationPanel;
    private ContentPanel _computersPanel;
    private SchedulerSettingsPanel _schedulerPanel;

    public AddTaskRemoteShutdownPanel() {
        setLayout(new FlowLayout());
        setStyleAttribute("background", "white");

        // The operation entries must exist before build adds the combo box to the form; build also
        // creates every field that revert and setDeployment touch.
        initOperationComboBox();
        build();

    }

    /**
     * The three panels are only created and sized here; they are not added to this container, so
     * they appear only where a caller places them.
     */
    private void build() {
        _operationPanel = createOptionsPanel();
        _operationPanel.setHeight(260);
        _operationPanel.setScrollMode(Style.Scroll.NONE);
        _computersPanel = createAddComputerPanel();
        _computersPanel.setHeight(260);
        _schedulerPanel = new SchedulerSettingsPanel();
        _schedulerPanel.setHeight(260);
        _schedulerPanel.setScrollMode(Style.Scroll.AUTOY);
    }

    public ContentPanel getOptionsPanel() {
        return _operationPanel;
    }

    public ContentPanel getComputersPanel() {
        return _computersPanel;
    }

    public ContentPanel getSchedulePanel() {
        return _schedulerPanel;
    }

    private void revert() {
        _taskNameField.setValue("");
        _msgTextArea.setValue("");
        // A cleared form shows the default wait time.
        _timeSkipField.setValue(DEFAULT_TIMESKIP);
        // Selects the first mode, the one labelled by OP_MODES[0].
        _radioGroupMode.setValue((Radio) _radioGroupMode.getAll().get(0));
        _comboOperation.setSelectedValue(0);
        // Firing Change runs handleOperationChange, so fields disabled by an earlier hibernate,
        // stand-by or lock choice are enabled again for operation 0.
        _comboOperation.fireEvent(Events.Change);
        _gridComputers.getStore().removeAll();
        _schedulerPanel.revert();
    }

    /**
     * Calling revert first keeps values from a previously loaded deployment from carrying over; a
     * null deployment leaves the cleared form for a new task.
     */
    @SuppressWarnings("unchecked")
    public void setDeployment(Deployment deployment) {
        _deployment = deployment;
        revert();
        if (deployment == null) {
            return;
        }
        // Only the first task is read, and it must be a TaskRemoteShutdown or the cast throws.
        TaskRemoteShutdown rsTask = (TaskRemoteShutdown) deployment.getTasks().get(0);
        _taskNameField.setValue(rsTask.getTaskName());
        _comboOperation.setSelectedValue(rsTask.getOperation());
        _comboOperation.fireEvent(Events.Change);

        List<Field<?>> radios = _radioGroupMode.getAll();
        int opMode = rsTask.getOperationMode();
        // A stored mode outside 0 to OP_MODES.length - 1 throws an index exception inside the
        // loop; it is caught and shown as a notice, and the first mode set by revert stays
        // selected.
        try {
            for (Field radio : radios) {
                if (OP_MODES[opMode].equals(((Radio) radio).getBoxLabel())) {
                    _radioGroupMode.setValue(((Radio) radio));
                    break;
                }
            }
        } catch (Exception ex) {
            Info.display("<font color=red>Exception</font>", ex.toString());
        }
        _timeSkipField.setValue(rsTask.getTimeout());
        _msgTextArea.setValue(rsTask.getMessage());
        // The grid is refilled from the deployment's target list, so that list must not be null.
        setTaskTarget(deployment.getTargets());
        setTaskTriggerData(deployment.getTriggerData());
    }

    private void setTaskTriggerData(TaskTriggerData taskTriggerData) {
        _schedulerPanel.setTaskTriggerData(taskTriggerData);
    }

    private ContentPanel createOptionsPanel() {
        ContentPanel container = new ContentPanel();
        container.setLayout(new FormLayout());
        container.setHeaderVisible(false);
        container.setBorders(false);
        container.add(createModePanel());
        return container;
    }

    /**
     * Keys 0 to 4 are the operation codes saved in the task and tested in handleOperationChange
     * and checkOperationFields.
     */
    private void initOperationComboBox() {
        _comboOperation.addContent(0, AppGlobal.getConstants().shutdown());
        _comboOperation.addContent(1, AppGlobal.getConstants().restart());
        _comboOperation.addContent(2, AppGlobal.getConstants().hibernate());
        _comboOperation.addContent(3, AppGlobal.getConstants().stand_by());
        _comboOperation.addContent(4, AppGlobal.getConstants().lock_computer());
    }

    private void handleOperationChange() {
        if (_comboOperation == null) {
            return;
        }
        int selectedValue = _comboOperation.getSelectedValue();
        // Codes 2, 3 and 4 (hibernate, stand by, lock computer) disable the mode, wait-time and
        // message fields; for example code 1 gives enabled true and code 3 gives false.
        boolean enabled = !(selectedValue == 2 || selectedValue == 3 || selectedValue == 4);
        _radioGroupMode.setEnabled(enabled);
        _timeSkipField.setEnabled(enabled);
        _msgTextArea.setEnabled(enabled);
    }

    public String getTaskName() {
        return _taskNameField.getValue();
    }

    public String getMessage() {
        return UIUtils.getNonNullTrimmedValue(_msgTextArea);
    }

    /**
     * Returns -1 if the field has not been built yet and 30 if it is empty, so a cleared field
     * still yields a usable wait time.
     */
    public int getTimeout() {
        if (_timeSkipField == null) {
            return -1;
        }
        if (_timeSkipField.getValue() == null) {
            return DEFAULT_TIMESKIP;
        }
        return _timeSkipField.getValue().intValue();
    }

    /**
     * The first call creates a deployment of type 1; later calls overwrite the name, task list,
     * trigger data and targets of the same object.
     */
    public Deployment getDeployment() {
        if (_deployment == null) {
            _deployment = new Deployment();
            _deployment.setType((short) 1);
        }

        // The deployment takes its name from the task name field.
        TaskRemoteShutdown task = new TaskRemoteShutdown(getTaskName());
        _deployment.setName(task.getTaskName());
        TaskTriggerData triggerData = getTaskTriggerData();
        task.setTimeout(getTimeout());
        task.setOperation(getOperation());
        task.setOperationMode(getMode());
        task.setMessage(getMessage());
        // Any tasks the deployment held before are replaced by a one-element list holding only
        // this task.
        List<Task> tasks = new ArrayList<Task>();
        tasks.add(task);
        _deployment.setTasks(tasks);
        _deployment.setTriggerData(triggerData);
        _deployment.setTargets(getTargets());
        return _deployment;
    }

    public int getOperation() {
        return _comboOperation.getSelectedValue();
    }

    /**
     * Builds a new list in grid row order, taking the TaskTarget from each TargetModel row.
     */
    public List<TaskTarget> getTargets() {
        List<TaskTarget> targets = new ArrayList<TaskTarget>();
        for (int i = 0; i < _gridComputers.getStore().getCount(); i++) {
            targets.add(_gridComputers.getStore().getAt(i).getTaskTarget());
        }
        return targets;
    }

    public TaskTriggerData getTaskTriggerData() {
        return _schedulerPanel.getTriggerData();
    }

    /**
     * Maps the selected radio back to its index by label; for example a radio labelled OP_MODES[1]
     * gives 1. It returns -1 when no radio is selected or no label matches.
     */
    public int getMode() {
        Radio radio = _radioGroupMode.getValue();
        if (radio == null) {
            return -1;
        }
        String lbl = radio.getBoxLabel();
        int n = OP_MODES.length;
        for (int i = 0; i < n; i++) {
            if (OP_MODES[i].equals(lbl)) {
                return i;
            }
        }
        return -1;
    }

    private ContentPanel createModePanel() {
        FormPanel opPanel = new FormPanel();
        opPanel.setLabelWidth(LABEL_WIDTH);
        opPanel.setFieldWidth(FIELD_WIDTH);
        opPanel.setScrollMode(Style.Scroll.NONE);
        opPanel.setHeaderVisible(false);
        opPanel.setBorders(false);
        opPanel.setBodyBorder(false);

        _taskNameField = new TextField<String>();
        _taskNameField.setFieldLabel(AppGlobal.getConstants().task_name());
        // A blank task name makes validate fail in checkOperationFields.
        _taskNameField.setAllowBlank(false);

        opPanel.add(_taskNameField);

        _comboOperation.setEditable(false);

        _comboOperation.setFieldLabel(AppGlobal.getConstants().operation());
        _comboOperation.setName("shutdown_operation");
        // The mode, wait-time and message fields are enabled or disabled when the user picks an
        // entry from the list, or when the selection is changed by code.
        _comboOperation.addListener(Events.Select, new Listener<FieldEvent>() {

            public void handleEvent(FieldEvent be) {
                handleOperationChange();
            }
        });
        _comboOperation.addListener(Events.Change, new Listener<BaseEvent>() {

            public void handleEvent(BaseEvent be) {
                handleOperationChange();
            }
        });
        opPanel.add(_comboOperation);

        // Selection is required, and the first radio starts checked, so some mode is normally
        // selected.
        _radioGroupMode = new RadioGroup();
        _radioGroupMode.setSelectionRequired(true);

        for (int i = 0; i < OP_MODES.length; i++) {
            Radio radio = new Radio();
            radio.setName("op_mode");
            radio.setBoxLabel(OP_MODES[i]);
            if (i == 0) {
                radio.setValue(true);
            }
            _radioGroupMode.add(radio);
        }
        _radioGroupMode.setFieldLabel(AppGlobal.getConstants().mode());

        // Integer wait time with a minimum of 1 and a default of 30; it is only validated for
        // shutdown and restart.
        _timeSkipField = new NumberField();
        _timeSkipField.setPropertyEditorType(Integer.class);
        _timeSkipField.setMinValue(1);
        _timeSkipField.setValue(DEFAULT_TIMESKIP);
        _timeSkipField.setFieldLabel(DesktopConstants.INSTANCE.remote_shutdown_wait_time());
        opPanel.add(_radioGroupMode);
        _msgTextArea.setFieldLabel(AppGlobal.getConstants().information());
        opPanel.add(_timeSkipField);
        opPanel.add(_msgTextArea);

        opPanel.layout();
        return opPanel;
    }

    private ContentPanel createAddComputerPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setLayout(new FitLayout());
        panel.setBorders(false);
        panel.setHeaderVisible(false);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        ListStore<TargetModel> store = new ListStore<TargetModel>();

        configs.add(new ColumnConfig("targetType", AppGlobal.getConstants().target_type(), 100));
        ColumnConfig config = new ColumnConfig("targetDetail", AppGlobal.getConstants().target_details(), 300);
        configs.add(config);
        // Each row gets a delete icon that opens a confirmation before removing that row's target.
        RowAction rAct = new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(final GridEvent be) {
                final TargetModel tm = (TargetModel) be.getGrid().getStore().getAt(be.getRowIndex());
                if (tm == null) {
                    return;
                }
                final Listener<MessageBoxEvent> confirmListener = new Listener<MessageBoxEvent>() {
                    @Override
                    public void handleEvent(MessageBoxEvent be) {
                        Button btn = be.getButtonClicked();
                        // The row is removed only when the button with item id yes is clicked; any
                        // other button leaves the grid as it is.
                        if ("yes".equals(btn.getItemId())) {
                            _gridComputers.getStore().remove(tm);
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                        confirmListener);
            }
        };

        // The row action is added both as a column and as a grid plugin, which gives it a column
        // and lets it get the grid's click events.
        configs.add(rAct);

        _gridComputers = new Grid<TargetModel>(store, new ColumnModel(configs));
        _gridComputers.addPlugin(rAct);
        ContentPanel gridPanel = new ContentPanel();
        gridPanel.setHeaderVisible(false);
        gridPanel.setBodyBorder(false);
        gridPanel.setLayout(new FitLayout());
        gridPanel.add(_gridComputers);

        ToolBar toolBar = new ToolBar();
        // Every target picked in the toolbar selector is added as a new row; the same target can
        // be added more than once.
        toolBar.add(new TargetSelectorToolItem() {

            @Override
            public void doSelectTarget(TaskTarget target) {
                _gridComputers.getStore().add(new TargetModel(target));
            }
        });

        gridPanel.setTopComponent(toolBar);
        panel.add(gridPanel);
        return panel;
    }

    /**
     * Clears the grid before adding the targets, so the grid ends up holding exactly the given
     * list.
     */
    public void setTaskTarget(List<TaskTarget> targets) {
        _gridComputers.getStore().removeAll();
        for (TaskTarget target : targets) {
            _gridComputers.getStore().add(new TargetModel(target));
        }
    }

    /**
     * Fails if the form has not been built, if the task name is blank, or if the operation code is
     * negative (after showing an alert).
     */
    public boolean checkOperationFields() {
        if (_taskNameField == null) {
            return false;
        }
        if (!_taskNameField.validate()) {
            return false;
        }
        int op = getOperation();
        if (op < 0) {
            MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getMessages().please_select_an_operation(),
                    null);
            return false;
        }
        // only shutdown (0) and restart (1) use the wait time
        if (op == 0 || op == 1) {
            if (!_timeSkipField.validate()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows an alert and fails when no target computer has been added.
     */
    public boolean checkSelectedComputersFields() {
        ListStore<TargetModel> store = _gridComputers.getStore();
        if (store == null || store.getCount() == 0) {
            MessageBox.alert(AppGlobal.getConstants().information(), AppGlobal.getMessages().please_add_targets(), null);
            return false;
        }
        return true;
    }

    public boolean checkScheduleFields() {
        return _schedulerPanel.checkFields();
    }

    /**
     * The && chain stops at the first failing section, so only that section's alert or validation
     * error is shown.
     */
    public boolean checkFields() {
        return checkOperationFields() && checkSelectedComputersFields() && checkScheduleFields();
    }
}
