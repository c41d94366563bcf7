/*
 * Collects file permission rules from a form and returns them as a TaskPermission. The user enters
 * a file path, a user or group, an action (append, overwrite or revoke) and the permission
 * fieldset. The add-more button validates that input and appends it to a grid as a PermissionModel
 * row, refusing a row whose file path and user are already present. The grid panel is shown only
 * while it holds rows, and rows are removed only after a confirm dialog. getTask and checkFields
 * switch on that grid state: with rows, the grid is the result; without them, the single set of
 * form values is.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.allarel.task.TaskPermission;
import com.allarel.web.common.PermissionConfig;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.List;

public class PermissionMgmtSettingPanel extends ActionSettingPanel
{
    private TextField<String>                _filePathField   = new TextField<String>();
    private TextField<String>                _userField   = new TextField<String>();
    /**
     * Maps action codes 1, 2 and 3 to labels; code 3 (revoke) hides the permission fieldset and
     * skips its check.
     */
    private MapComboBox<Integer>             _actionField     = new MapComboBox<Integer>();
    private PermissionMgmtCMDFieldSet        _settingField    = new PermissionMgmtCMDFieldSet();
    
    /**
     * Built in init rather than at declaration, so it exists only after init has run;
     * createSettingContent and setTask both depend on that.
     */
    private Grid<PermissionModel>            _grid;
    
    /**
     * Holds the grid and its remove toolbar; its visibility is half of the "grid has rows" test in
     * checkGrid.
     */
    private ContentPanel                     _gridPanel       = new ContentPanel();
    
    public PermissionMgmtSettingPanel()
    {
        super();
        setHeight(470);
        setWidth(750);
        setLayout(new FitLayout());
        // init must come first: it creates the grid and fills the grid panel that
        // createSettingContent then places in the form.
        init();
        add(createSettingContent());
        
        layout();
    }
    
    public PermissionMgmtSettingPanel(Task task)
    {
        // Runs the full build first so the grid exists before setTask fills it.
        this();
        setTask(task);
    }
    
    public void setTask(Task task)
    {
        // Any other task type is ignored, and the grid keeps its current rows.
        if(task instanceof TaskPermission)
        {
            // Clears the old rows, so loading a task replaces the grid rather than merging into
            // it.
            _grid.getStore().removeAll();
            TaskPermission permissionTask = (TaskPermission)task;
            for(PermissionConfig config : permissionTask.getPermissionConfigs())
            {
                PermissionModel pm = new PermissionModel(config);
                // Skips configs that repeat a file path and user already loaded, keeping the first
                // one.
                if(!isGridAlreadyHas(pm))
                {
                    _grid.getStore().add(pm);
                    _gridPanel.setVisible(true);
                }
            }
        }
    }
    
    private ToolBar createToolBar()
    {
        ToolBar toolBar = new ToolBar();
        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        removeItem.addSelectionListener(new SelectionListener<ButtonEvent>()
                {

                    @Override
                    public void componentSelected(ButtonEvent event)
                    {
                        Listener<MessageBoxEvent> removePermissionListener = new Listener<MessageBoxEvent>()
                        {
                            public void handleEvent(MessageBoxEvent event)
                            {
                                Button btn = event.getButtonClicked();
                                // The item id "yes" marks the dialog's Yes button; any other
                                // button leaves the grid unchanged.
                                if("yes".equals(btn.getItemId()))
                                {
                                    // Reads the selection when Yes is clicked, not when Remove was
                                    // pressed; an empty selection removes nothing.
                                    removePermission(_grid.getSelectionModel().getSelectedItems());
                                }
                            }
                        };
                        
                        MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                                removePermissionListener);
                    }
                    
                });
        toolBar.add(removeItem);
        
        return toolBar;
    }
    
    private void init()
    {
        _filePathField.setAllowBlank(false);
        _userField.setAllowBlank(false);
        initActionField();
        initPermissionGrid();
        initGridPanel();
    }
    
    private void initGridPanel()
    {
        _gridPanel.setHeadingHtml(AppGlobal.getConstants().add_file_permission());
        _gridPanel.setVisible(false);
        _gridPanel.setHeight(120);
        _gridPanel.setLayout(new FitLayout());
        _gridPanel.add(_grid);
        // Scrolls vertically once the rows exceed the 120-pixel panel height.
        _gridPanel.setScrollMode(Style.Scroll.AUTOY);
        _gridPanel.setTopComponent(createToolBar());
    }
    
    private RowAction createDeleteRowAction()
    {
        return new RowAction("./img/task/delete.gif")
        {
                @Override
                public void onClick(GridEvent ge)
                {
                    List<PermissionModel> modelList = new ArrayList<PermissionModel>();
                    // Takes the model at the clicked row before the dialog opens, so only that row
                    // is removed, whatever the checkbox selection is.
                    PermissionModel model = (PermissionModel)ge.getGrid().getStore().getAt(ge.getRowIndex());
                    modelList.add(model);
                    Listener<MessageBoxEvent> removePermissionListener = new Listener<MessageBoxEvent>()
                    {
                        public void handleEvent(MessageBoxEvent ce)
                        {
                            Button btn = ce.getButtonClicked();
                            if("yes".equals(btn.getItemId()))
                            {
                                removePermission(modelList);
                            }
                        }
                    };
                    
                    MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
                            removePermissionListener);
                }
                
                
        };
    }
    
    
    /**
     * Shared by the toolbar and the row action. It hides the grid panel once the last row is gone,
     * so checkGrid turns false and getTask falls back to the form values.
     */
    private void removePermission(List<PermissionModel> modelList)
    {
        for(PermissionModel model : modelList)
        {
            _grid.getStore().remove(model);
        }
        
        if(_grid.getStore().getCount() == 0)
        {
            _gridPanel.setVisible(false);
        }
    }
    
    private void initPermissionGrid()
    {
        CheckBoxSelectionModel<PermissionModel> selectionModel = 
            new CheckBoxSelectionModel<PermissionModel>();
        
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The same selection model supplies the first, checkbox column here and is added as a grid
        // plugin below.
        configs.add(selectionModel.getColumn());
        ColumnConfig config = new ColumnConfig(PermissionModel.FILE_PATH, AppGlobal.getConstants().file_name(), 100);
        configs.add(config);
        config = new ColumnConfig(PermissionModel.USER_GROUP, "User/Group", 100);
        configs.add(config);
        config = new ColumnConfig(PermissionModel.ACTION, AppGlobal.getConstants().action(), 100);
        configs.add(config);
        config = new ColumnConfig(PermissionModel.SETTING, AppGlobal.getConstants().settings(), 330);
        configs.add(config);
        
        RowAction delAction = createDeleteRowAction();
        configs.add(delAction);
        
        ListStore<PermissionModel> store = new ListStore<PermissionModel>();
        ColumnModel columnModel = new ColumnModel(configs);
        _grid = new Grid<PermissionModel>(store, columnModel);
        _grid.setSelectionModel(selectionModel);
        _grid.setStripeRows(true);
        // The setting text is the longest value, so that column takes the leftover width.
        _grid.setAutoExpandColumn(PermissionModel.SETTING);
        _grid.addPlugin(selectionModel);
        _grid.addPlugin(delAction);
        _grid.setLoadMask(true);
    }
    
    private void initActionField()
    {
        _actionField.setWidth(124);
        // action codes: 1 append, 2 overwrite, 3 revoke
        _actionField.addContent(Integer.valueOf(1), AppGlobal.getConstants().append());
        _actionField.addContent(Integer.valueOf(2), AppGlobal.getConstants().overwrite());
        _actionField.addContent(Integer.valueOf(3), AppGlobal.getConstants().revoke());
        // Starts on append, so the setting fieldset starts visible, matching the select listener's
        // rule.
        _actionField.setSimpleValue(AppGlobal.getConstants().append());
        _actionField.setFieldLabel(AppGlobal.getConstants().action());
        _actionField.addListener(Events.Select, new Listener<FieldEvent>()
        {
            public void handleEvent(FieldEvent event)
            {
                // Revoke (3) carries no permissions, so the fieldset is hidden for it; append and
                // overwrite show it.
                if(_actionField.getSelectedValue().intValue() != 3)
                {
                    _settingField.setVisible(true);
                }
                else
                {
                    _settingField.setVisible(false);
                }
            }
            
        });
    }
    
    private boolean checkInputField()
    {
        if(!_filePathField.validate())
        {
            return false;
        }
        
        if(!_userField.validate())
        {
            return false;
        }
        
        // Revoke needs no permission choice. For the other actions the fieldset must give a code,
        // and under Deny it always does, so this warns only for Allow with no box ticked.
        if(_actionField.getSelectedValue().intValue() != 3 && !_settingField.hasValue())
        {
            showWarningInfo(AppGlobal.getConstants().attention(), 
                    AppGlobal.getMessages().please_select_permission_settings());
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean checkFields()
    {
        // Short-circuits: when the grid holds rows, the form is not validated at all; with an
        // empty grid, the form alone must pass.
        return checkGrid() || checkInputField();
    }
    
    public ContentPanel createSettingContent()
    {
        FormPanel panel = new FormPanel();
        panel.setBodyBorder(false);
        panel.setHeaderVisible(false);
        panel.setScrollMode(Style.Scroll.AUTO);
        ContentPanel normalSettingPanel = new ContentPanel();
        normalSettingPanel.setHeaderVisible(false);
        normalSettingPanel.setBodyBorder(false);
        // Four columns: label, colon, field, then a hint or a blank label; the blanks keep the
        // user and action rows aligned with the file row.
        TableLayout layout = new TableLayout(4);
        layout.setCellSpacing(8);
        normalSettingPanel.setLayout(layout);
        
        LabelField fileNameLabel = new LabelField(AppGlobal.getConstants().file_name());
        LabelField fileNameHintlabel = new LabelField("[For Example : C:\\Folder\\File1.file]");
        
        normalSettingPanel.add(fileNameLabel);
        normalSettingPanel.add(new LabelField(":"));
        normalSettingPanel.add(_filePathField);
        normalSettingPanel.add(fileNameHintlabel);
        
        LabelField userLabel = new LabelField("User/Group");
        normalSettingPanel.add(userLabel);
        normalSettingPanel.add(new LabelField(":"));
        normalSettingPanel.add(_userField);
        normalSettingPanel.add(new LabelField());
        
        LabelField actionLabel = new LabelField(AppGlobal.getConstants().action());
        normalSettingPanel.add(actionLabel);
        normalSettingPanel.add(new LabelField(":"));
        normalSettingPanel.add(_actionField);
        normalSettingPanel.add(new LabelField());
        
        panel.add(_gridPanel);
        panel.add(normalSettingPanel);
        panel.add(_settingField);
        panel.setButtonAlign(Style.HorizontalAlignment.RIGHT);
        Button addMoreBtn = new Button(AppGlobal.getConstants().add_more());
        addMoreBtn.addSelectionListener(new SelectionListener<ButtonEvent>()
        {

            @Override
            public void componentSelected(ButtonEvent event)
            {
                // Invalid input shows its field errors or a warning, and nothing is added.
                if(checkInputField())
                {
                    // Builds the same config that getPermissionConfig builds from the current form
                    // values.
                    PermissionConfig config = new PermissionConfig();
                    config.setAction(_actionField.getSelectedValue().intValue());
                    config.setFilePath(_filePathField.getValue());
                    config.setUser(_userField.getValue());
                    config.addPermissions(_settingField.getSelectedValue());
                    PermissionModel pm = new PermissionModel(config);
                    // Duplicates are matched on file path and user only, so a second rule for the
                    // same pair with another action or setting gets the settings_exist warning.
                    if(!isGridAlreadyHas(pm))
                    {
                        _grid.getStore().add(pm);
                        // Shows and lays out the panel only when the first row appears; later rows
                        // just go into the visible grid.
                        if(!_gridPanel.isVisible())
                        {
                            _gridPanel.setVisible(true);
                            _gridPanel.layout();
                        }
                    }
                    else
                    {
                        showWarningInfo(AppGlobal.getConstants().attention(), AppGlobal.getMessages().settings_exist());
                    }
                }
            }
            
            
            
        });
        panel.add(addMoreBtn);
        return panel;
    }
    
    private boolean checkGrid()
    {
        // Both conditions must hold: a visible panel whose store has been emptied counts as having
        // no grid rows.
        return _gridPanel.isVisible() && 
            _grid.getStore().getCount() > 0;
    }
    
    /**
     * Under revoke the fieldset is hidden but still read, so the config carries its current code
     * list, for example [11] under Deny.
     */
    private PermissionConfig getPermissionConfig()
    {
        PermissionConfig config = new PermissionConfig();
        config.setAction(_actionField.getSelectedValue().intValue());
        config.setFilePath(_filePathField.getValue());
        config.setUser(_userField.getValue());
        config.addPermissions(_settingField.getSelectedValue());
        
        return config;
    }
    
    private List<PermissionConfig> getPermissionConfigss()
    {
        List<PermissionConfig> list = new ArrayList<PermissionConfig>();
        for(int i = 0; i < _grid.getStore().getCount(); i++)
        {
            // Returns each row's stored config object, in grid order.
            list.add(_grid.getStore().getAt(i).getPermissionConfig());
        }
        
        return list;
    }
    
    private boolean isGridAlreadyHas(PermissionModel model)
    {
        return _grid.getStore().contains(model);
    }

    @Override
    public Task getTask()
    {
        TaskPermission task = new TaskPermission();
        task.setTaskName(AppGlobal.getConstants().permission_setting());
        List<PermissionConfig> permissionConfigss = new ArrayList<PermissionConfig>();
        // Without usable grid rows, the task holds only the form's one config; with them, only the
        // grid rows are used and the form is ignored.
        if(!checkGrid())
        {
            permissionConfigss.add(getPermissionConfig());
            
        }
        else
        {
            permissionConfigss.addAll(getPermissionConfigss());
        }
        
        task.setPermissionConfigs(permissionConfigss);
       
        return task;
    }

    @Override
    public int getW()
    {
        return 0;
    }

    @Override
    public int getH()
    {
        return 0;
    }
}
