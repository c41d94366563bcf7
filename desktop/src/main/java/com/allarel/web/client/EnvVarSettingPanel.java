/*
 * Builds a settings panel that collects one or more environment variables for a task: a form with
 * a name, a value and a system or user scope, plus a grid of variables already added. The add
 * button validates the form and appends a row. Each row can be edited in place or deleted after a
 * confirmation, and the grid panel is shown only while it holds rows. getTask returns the grid
 * rows when there are any, otherwise a single variable read from the form.
 */
package com.allarel.web.client;

import com.common.client.ui.UIUtils;
import com.allarel.task.Task;
import com.allarel.task.TaskEnvVariable;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.EnvVariable;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CellEditor;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

import java.util.ArrayList;
import java.util.List;

public class EnvVarSettingPanel extends ActionSettingPanel {
	private TextField<String> _envName;
	private TextField<String> _envValue;
	private RadioGroup _group;
	/**
	 * The grid container and both radios are created as fields, before the constructor body runs,
	 * because init and createSettingContent both use them.
	 */
	private ContentPanel _gridPanel = new ContentPanel();
	private Grid<BeanModel> _envGrid;
	private Radio _systemRadio = new Radio();
	private Radio _userRadio = new Radio();

	public EnvVarSettingPanel() {
		super();
		
		// Builds the grid and its container first so createSettingContent can place the container
		// above the form fields.
		init();
		
		this.add(createSettingContent());
		this.layout();
	}
	
	private void init() {
		initGrid();
		initGridPanel();
	}
	private void initGrid() {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		ColumnConfig config = null;
		
		// Adds one editable column per EnvModel column name, each 150 pixels wide, whose text
		// editor rejects blank input.
		for(int i = 0; i < EnvModel.columnNames.length; i ++) {
			config = new ColumnConfig(EnvModel.columnNames[i], EnvModel.displayNames[i], 150);
			
			TextField<String> text = new TextField<String>();
			text.setAllowBlank(false);
			
			config.setEditor(new CellEditor(text));
			
			configs.add(config);
		}
		
		ListStore<BeanModel> store = new ListStore<BeanModel>();
		// The delete action is added after the data columns and is also registered on the grid as
		// a plugin.
		RowAction rowAct = new RowAction("./img/task/delete.gif") {
            public void onClick(final GridEvent ge) {
            	BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
            	MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), new Listener<MessageBoxEvent>(){
            		public void handleEvent(MessageBoxEvent event) {
            			// Closing the box without a button, or pressing anything but Yes, leaves
            			// the row in place.
            			if(event.getButtonClicked() == null || !Dialog.YES.equals(event.getButtonClicked().getItemId()))
            				return;
	                	_envGrid.getStore().remove(bm);
	                	// Hides the grid panel once the last row is gone, which makes checkGrid
	                	// return false, so getTask then falls back to the form fields.
	                	if(_envGrid.getStore().getCount() == 0)
	                		_gridPanel.setVisible(false);
            		} 
            	});
            }
        };
        configs.add(rowAct);
		_envGrid = new Grid<BeanModel>(store, new ColumnModel(configs));
		_envGrid.addPlugin(rowAct);
		// The second column stretches to fill the width left over.
		_envGrid.setAutoExpandColumn(EnvModel.columnNames[1]);
		_envGrid.setStripeRows(true);
	}

	private void initGridPanel() {
		_gridPanel.setHeadingHtml(AppGlobal.getConstants().added_environment_variables());
		_gridPanel.setHeight(120);
		_gridPanel.setLayout(new FitLayout());
		_gridPanel.add(_envGrid);
		_gridPanel.setVisible(false);
	}

	public EnvVarSettingPanel(Task task) {
		// Calls the no-argument constructor first so the grid exists before setTask adds rows to
		// it.
		this();
		this.setTask(task);
	}
	
	public boolean checkFields() {
		// Short-circuits: while the grid shows rows the form fields are not validated, and only
		// with an empty or hidden grid must the form pass check.
		return checkGrid() || check();
	}
	
	public void setTask(Task task) {
		// Tasks of any other type leave the panel unchanged.
		if(task instanceof TaskEnvVariable) {
			TaskEnvVariable envariableTask = (TaskEnvVariable)task;
			for(EnvVariable envVar : envariableTask.getEnvVarable())
				addEnvVariable(envVar);
		}
			
	}

	private boolean checkGrid() {
		if(_gridPanel.isVisible() && _envGrid.getStore().getCount() > 0) {
			// Has a side effect: pending cell edits are committed in the store before the rows are
			// read.
			_envGrid.getStore().commitChanges();
			
			return true;
		} else
			return false;
	}
	
	private boolean check() {
		if(!_envName.validate()) {
			return false;
		}
		if(!_envValue.validate()) {
			return false;
		}
		// The user radio is preselected in createSettingContent, so a scope is normally present
		// here.
		Radio r = _group.getValue();
		if(r == null) {
			MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getMessages().select_variable_scope(), null);
			return false;
		}
		return true;
	}
	public ContentPanel createSettingContent() {
		FormPanel panel = new FormPanel();
		panel.setHeaderVisible(false);
		panel.setBodyBorder(false);
		_envName = new TextField<String>();
		_envName.setFieldLabel(AppGlobal.getConstants().variable());
		_envName.setAllowBlank(false);
		_envValue = new TextField<String>();
		_envValue.setFieldLabel(AppGlobal.getConstants().value());
		_envValue.setAllowBlank(false);
		_group = new RadioGroup("env_type");
		_group.setFieldLabel(AppGlobal.getConstants().type());
		_systemRadio.setBoxLabel(AppGlobal.getConstants().system_variable());
		_userRadio.setBoxLabel(AppGlobal.getConstants().user_variable());
		_userRadio.setValue(true);

		_group.add(_systemRadio);
		_group.add(_userRadio);

		panel.add(_gridPanel);
		panel.add(_envName);
		panel.add(_envValue);
		panel.add(_group);

		Button toolItem = new Button(AppGlobal.getConstants().add_more(), new SelectionListener<ButtonEvent>(){
			public void componentSelected(ButtonEvent event) {
				if(!check())
					return;
				addEnvVariable(getEnvVariable());
				// Clears name and value after a successful add so the next variable can be typed,
				// while the chosen scope is kept.
				_envName.setValue("");
				_envValue.setValue("");
			}
		});
		panel.add(toolItem);
		return panel;
	}
	
	private void addEnvVariable(EnvVariable envVar) {
		List<EnvModel> bm = new ArrayList<EnvModel>();
		EnvModel envModel = new EnvModel();
		envModel.setEnvVariable(envVar);
		bm.add(envModel);
		// The EnvModel is wrapped as a BeanModel; a row the store already reports containing is
		// skipped, and the first row added reveals the grid panel.
		for(Object b : PagingReader.convertToModelDataList(bm))
		{
			if(!_envGrid.getStore().contains((BeanModel)b)){
				_envGrid.getStore().add((BeanModel)b);
				if(!_gridPanel.isVisible())
					_gridPanel.setVisible(true);
			}
		}
		_gridPanel.layout();
	}

	private EnvVariable getEnvVariable(){
		// Both values come back trimmed and never null.
		String envName = UIUtils.getNonNullTrimmedValue(_envName);
		String envValue = UIUtils.getNonNullTrimmedValue(_envValue);
		
		Radio r = _group.getValue();
		EnvVariable envVar = new EnvVariable();
		
		// type stays null if neither radio is selected.
		String type = null;
		if(r == _systemRadio)
			type = EnvVariable.ENV_SYSTEM;
		else if(r == _userRadio)
			type = EnvVariable.ENV_USER;
		
		envVar.setEnvType(type);
		envVar.setVariable(envName);
		envVar.setValue(envValue);
		return envVar;
	}
	
	public Task getTask() {
		List<EnvVariable> envs = new ArrayList<EnvVariable>();
		// checkGrid commits edits here as well; with no visible rows the result is a one-element
		// list built from the form.
		if(!checkGrid())
			envs.add(getEnvVariable());
		else {
			envs.addAll(getEnvVariables());
		}
		TaskEnvVariable task = new TaskEnvVariable(AppGlobal.getConstants().environment_variables());
		task.addEnvVariables(envs);
		return task;
	}

	@Override
	public int getW() {
		return 500;
	}

	@Override
	public int getH() {
		return 400;
	}

	private List<EnvVariable> getEnvVariables() {
		List<EnvVariable> envVariables = new ArrayList<EnvVariable>();
		EnvModel envModel;
		int n = _envGrid.getStore().getCount();
		// Reads the rows in store order, unwrapping each BeanModel back to its EnvModel bean.
		for(int i = 0; i < n; i ++) {
			envModel = _envGrid.getStore().getAt(i).getBean();
			envVariables.add(envModel.getEnvVariable());
		}
		
		return envVariables;
	}

}
