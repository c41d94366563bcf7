/*
 * Form for a task's name and description. Callers set and read both values through plain
 * accessors, call checkFields before accepting the input, and call clear to reset the form.
 */
package com.allarel.web.client.task;

import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

/**
 * The upper general info panel of the task panel. In this panel, one can set
 * the general info of one task, such as task name, description, etc.
 * 
 * 
 */
public class TaskGeneralInfoPanel extends FormPanel {

	private TextField<String> _deployNameField;
	private TextArea _taskDescArea;

	public TaskGeneralInfoPanel() {
		super();
		setStyleName("task-general-info-panel");
		setStyleAttribute("background", "white");

		setHeadingHtml(AppGlobal.getConstants()
				.basic_info());
		
		final FormLayout layout = new FormLayout(LabelAlign.RIGHT);
		// Labels sit right-aligned in a 160-pixel column.
		layout.setLabelWidth(160);
		setLayout(layout);
		_deployNameField = new TextField<String>();
		_deployNameField.setFieldLabel(AppGlobal
				.getConstants().task_name());
		// The name is required, so checkFields fails on a blank name, including right after clear
		// sets it to an empty string. checkFields does not check the description at all.
		_deployNameField.setAllowBlank(false);
		_deployNameField.focus();
		
		_taskDescArea = new TextArea();
		_taskDescArea.setFieldLabel(AppGlobal
				.getConstants().description());
		
		add(_deployNameField);
		add(_taskDescArea);
	}

	public String getDeployName(){
		return _deployNameField.getValue();
	}
	
	public String getDescription(){
		return _taskDescArea.getValue();
	}
	
	public void setDeployName(String deployName){
		_deployNameField.setValue(deployName);
	}
	
	public void setDescription(String description){
		_taskDescArea.setValue(description);
	}
	
	public boolean checkFields(){
		return _deployNameField.validate();
	}
	
	public void clear(){
		_deployNameField.setValue("");
		_taskDescArea.setValue("");
	}
	
}
