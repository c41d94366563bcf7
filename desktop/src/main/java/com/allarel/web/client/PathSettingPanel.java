/*
 * Settings panel for a task that sets a path entry in the environment. It offers a required path
 * field and a radio group choosing system or user scope. setTask fills the fields from an existing
 * TaskEnvPath, checkFields validates the input, and getTask builds a new TaskEnvPath from the
 * current field values.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.allarel.task.TaskEnvPath;
import com.allarel.web.common.EnvPath;
import com.allarel.web.common.EnvVariable;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.ui.Widget;

public class PathSettingPanel extends ActionSettingPanel
{
	private TextField<String> _pathFeld;
    private RadioGroup _group = new RadioGroup();
	private Radio _systemRadio = new Radio();
    private Radio _userRadio = new Radio();	
	
	/**
	 * createSettingContent must run before setTask, because setTask writes into the path field
	 * created there; the task constructor keeps this order by calling this() first.
	 */
	public PathSettingPanel(){
		setSize(500, 400);
		add(createSettingContent());
		layout();
	}
	
	public PathSettingPanel(Task task){
		this();
		setTask(task);
	}
	
	/**
	 * Tasks that are not TaskEnvPath are ignored and the fields keep their defaults. Any scope
	 * other than ENV_SYSTEM, null included, checks the user radio.
	 */
	public void setTask(Task task){
		if( task instanceof TaskEnvPath ){
			TaskEnvPath envPathTask = (TaskEnvPath)task;
			EnvPath envPath = envPathTask.getEnvPath();
			_pathFeld.setValue(envPath.getPath());
			
			if(EnvVariable.ENV_SYSTEM.equals(envPath.getType()) ){
				_systemRadio.setValue(true);
				_userRadio.setValue(false);
			}else{
				_userRadio.setValue(true);
				_systemRadio.setValue(false);
			}					
		}
	}
	
	@Override
	public boolean checkFields(){	 		
		if(!_pathFeld.validate()){			
			return false;
		}
		
		// No selected radio means no scope was chosen; the alert explains why validation fails.
		Radio r = _group.getValue();
		if( r == null ){
			MessageBox.alert(AppGlobal.getConstants().information(), AppGlobal.getMessages().select_variable_scope(), null);
			return false;
		}
		
		return true;
	}

	public ContentPanel createSettingContent(){
		FormPanel panel = new FormPanel();
		panel.setHeaderVisible(false);
		panel.setBodyBorder(false);
		
		_pathFeld = new TextField<String>();
		_pathFeld.setFieldLabel(AppGlobal.getConstants().new_path());
		_pathFeld.setAllowBlank(false);		

		_systemRadio.setBoxLabel(AppGlobal.getConstants().system_path());
		_userRadio.setBoxLabel(AppGlobal.getConstants().user_path());
		// User scope is preselected, so a new panel passes the scope check unless the selection is
		// cleared.
		_userRadio.setValue(true);

		_group.setName("path_type");
		_group.setFieldLabel(AppGlobal.getConstants().type());
		_group.setSelectionRequired(true);
		_group.add(_systemRadio);
		_group.add(_userRadio);
				
		panel.add(_pathFeld);
		panel.add(_group);
		
		return panel;
	}
	
	@Override
	public Task getTask() {		
		TaskEnvPath task = new TaskEnvPath();
		task.setTaskName("Path");
		EnvPath path = new EnvPath();	
		path.setPath(_pathFeld.getValue());
		
		// Compared by identity with the two radios; with neither selected the type stays null, the
		// state checkFields rejects.
		Radio r = _group.getValue();
		String type = null;
		if( r == _systemRadio ){
			type = EnvVariable.ENV_SYSTEM;
		}else if( r == _userRadio ){
			type = EnvVariable.ENV_USER;
		}
		
		path.setType(type);
		task.setEnvPath(path);		
		
		return task;
	}
	
	/**
	 * These sizes match the 500x400 set in the constructor.
	 */
	@Override
	public int getW() {
		return 500;
	}
	
	@Override
	public int getH() {
		return 400;
	}
}
