/*
 * Edits the settings of a custom-script task: a list of commands, each with the remote files it
 * needs. The user fills in a ScriptFieldSet, and "add more" appends its script to a grid, which is
 * hidden while empty. getTask turns either the grid rows or, if the grid has none, the single
 * script in the field set into a TaskCustomScript. It also maps each required file name to a
 * download URL under the current customer's script folder. setTask loads an existing task's
 * scripts back into the grid.
 */
package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.allarel.task.CustomScript;
import com.allarel.task.FileInfo;
import com.allarel.task.Task;
import com.allarel.task.TaskCustomScript;
import com.allarel.web.client.install.ScriptFieldSet;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomScriptSettingPanel extends ActionSettingPanel {

    private ScriptFieldSet _commandFieldSet;
    private ContentPanel _gridPanel;
    private Grid<BeanModel> _scriptGrid;

    public CustomScriptSettingPanel() {
        super();
        // init must come first, because createSettingContent adds _gridPanel, which init creates.
        // The panel starts hidden until a script is added.
        init();
        add(createSettingContent());
        _gridPanel.setVisible(false);
    }

    public CustomScriptSettingPanel(Task task) {
        this();
        setTask(task);
    }

    /**
     * Other task types are ignored. For a custom-script task the grid is cleared and each script
     * is re-added through addToGrid, which also shows the grid panel.
     */
    public void setTask(Task task) {
        if (task instanceof TaskCustomScript) {
            TaskCustomScript customScriptTask = (TaskCustomScript) task;
            List<CustomScript> scripts = customScriptTask.getScripts();
            _scriptGrid.getStore().removeAll();
            for (CustomScript script : scripts) {
                BeanModel model = BeanModelLookup.get().getFactory(CustomScript.class).createModel(script);
                addToGrid(model);
            }
        }
    }

    private void init() {
        _gridPanel = new ContentPanel();
        _gridPanel.setHeadingHtml(AppGlobal.getConstants().added_executables());
        _gridPanel.setLayout(new FitLayout());
        _gridPanel.setStyleName("addedCustomScriptsGridPanel");
        _gridPanel.setWidth("100%");
        _gridPanel.setHeight(120);
        _scriptGrid = createScriptGrid();
        _gridPanel.add(_scriptGrid);
    }

    private RowAction createScriptGridDeleteAction() {
        return new RowAction("./img/task/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // The row's model is captured now, so the yes-handler removes that row even though
                // it runs later, after the dialog closes.
                final BeanModel currentModel = _scriptGrid.getStore().getAt(ge.getRowIndex());
                Listener<MessageBoxEvent> removeServiceListener = new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent ce) {
                        Button btn = ce.getButtonClicked();
                        if ("yes".equals(btn.getItemId())) {
                            _scriptGrid.getStore().remove(currentModel);
                            // Hiding the empty panel makes checkGrid false, so getTask then falls
                            // back to the field set.
                            if (_scriptGrid.getStore().getCount() == 0) {
                                _gridPanel.setVisible(false);
                            }
                        }
                    }
                };
                MessageBox.confirm(AppGlobal.getConstants().confirm(),
                        AppGlobal.getConstants().confirm_msg(), removeServiceListener);
            }
        };
    }

    private Grid<BeanModel> createScriptGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        configs.add(new ColumnConfig("command", AppGlobal.getConstants().command(), 200));
        ColumnConfig remoteFilesColumn = new ColumnConfig("remoteFiles", AppGlobal.getConstants().required_files(), 200);
        remoteFilesColumn.setRenderer(new GridCellRenderer<BeanModel>() {
            @Override
            public Object render(BeanModel beanModel, String s, ColumnData columnData, int i, int i1, ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
                StringBuffer strFiles = new StringBuffer();
                List<FileInfo> files = ((CustomScript)beanModel.getBean()).getRemoteFiles();
                int n = files.size();
                for (FileInfo f : files) {
                    strFiles.append(f.getName());
                    if (files.indexOf(f) != n - 1) {
                        strFiles.append(", ");
                    }
                }
                return strFiles.toString();
            }
        });
        configs.add(remoteFilesColumn);

        RowAction delAction = createScriptGridDeleteAction();
        configs.add(delAction);

        ListStore<BeanModel> store = new ListStore<BeanModel>();
        Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(configs));
        // The delete action is both a column config and a grid plugin; it needs both to render its
        // icon and receive row clicks.
        grid.addPlugin(delAction);
        grid.setAutoExpandColumn("command");
        return grid;
    }

    private boolean checkGrid() {
        // Both the panel visibility and the row count are checked, so a hidden panel counts as no
        // rows.
        return _scriptGrid != null && _gridPanel.isVisible() && _scriptGrid.getStore().getCount() > 0;
    }

    @Override
    public boolean checkFields() {
        // The field set is validated first, so its fields can be marked invalid even when the grid
        // rows alone would pass.
        return _commandFieldSet.validate() || checkGrid();
    }

    private void addToGrid(BeanModel addModel) {
        // A model the store already contains is not added twice; a warning is shown instead.
        if (!_scriptGrid.getStore().contains(addModel)) {
            if (!_scriptGrid.isVisible())
                _gridPanel.setVisible(true);
            _scriptGrid.getStore().add(addModel);
            _scriptGrid.repaint();

            // The panel may have just become visible, so it is laid out again to show the new row.
            _gridPanel.layout();
        } else {
            showWarningInfo(AppGlobal.getConstants().attention(), AppGlobal.getMessages().executable_exists());
        }
    }

    public ContentPanel createSettingContent() {
        FormPanel panel = new FormPanel();
        panel.setHeaderVisible(false);
        panel.setLabelWidth(300);
        panel.setBodyBorder(false);

        panel.add(_gridPanel);

        _commandFieldSet = new ScriptFieldSet();
        panel.add(_commandFieldSet);

        Button addBtn = new Button(AppGlobal.getConstants().add_more());
        addBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                // Only a valid entry is added. The field set is then reset so the next script can
                // be typed.
                if (_commandFieldSet.validate()) {
                    CustomScript script = _commandFieldSet.getCustomScript();
                    addToGrid(BeanModelLookup.get().getFactory(CustomScript.class).createModel(script));
                    _commandFieldSet.reset();
                }
            }
        });
        panel.add(addBtn);

        panel.setScrollMode(Style.Scroll.AUTO);
        return panel;
    }

    @Override
    public Task getTask() {
        TaskCustomScript task = new TaskCustomScript();
        task.setTaskName(AppGlobal.getConstants().script());
        // The run path is a literal placeholder string that the task carries as is.
        task.setRunPath("${AGENT_HOME}\\temp\\");

        HashMap<String, String> downloadURLs = new HashMap<String, String>();
        List<CustomScript> scripts = new ArrayList<CustomScript>();
        String downloadScriptBasePath =
                AppGlobal.getDownloadScriptFileFolderPath(ClientState.getInstance().getCurrentCustomer().getId());
        // Grid rows take priority. The field set's current script is used only when the grid is
        // hidden or empty.
        if (checkGrid()) {
            for (BeanModel model : _scriptGrid.getStore().getModels()) {
                CustomScript script = model.getBean();
                scripts.add(script);
                for (FileInfo f : script.getRemoteFiles()) {
                    String url = downloadScriptBasePath + f.getName();
                    // Keys are bare file names, so a file that several scripts share ends up as a
                    // single download entry.
                    downloadURLs.put(f.getName(), url);
                }
            }
        } else {
            CustomScript script = _commandFieldSet.getCustomScript();
            scripts.add(script);
            for (FileInfo f : script.getRemoteFiles()) {
                String url = downloadScriptBasePath + f.getName();
                downloadURLs.put(f.getName(), url);
            }
        }
        task.setDownloadList(downloadURLs);
        task.setScripts(scripts);
        return task;
    }

    @Override
    public int getW() {
        // Fixed width of this settings panel; getH gives the matching height of 520.
        return 650;
    }

    @Override
    public int getH() {
        return 520;
    }
}
