/*
 * Groups the settings for running a custom script: a file selector for the files the command
 * needs, the command text and an elevation check box, read back as a new CustomScript. With
 * createOnExpand the file selector is built only on the first expand, so getCustomScript and reset
 * both handle a null selector. Until a selector exists, getCustomScript falls back to the files of
 * the script last passed to initData.
 */
package com.allarel.web.client.install;

import com.allarel.task.CustomScript;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.FilesSelector;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldSetEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.TextArea;

public class ScriptFieldSet extends FieldSet
{
	private FilesSelector _filesSelector;
	private TextArea _commandArea;
	private CheckBox _elevationCheck;
	private LayoutContainer _container;
	/**
	 * When true, the file selector is created on the first Expand event instead of in buildUI.
	 */
	private boolean _createOnExpand;
	/**
	 * The script given to initData; its files are kept while no file selector has been built.
	 */
	private CustomScript _script;
	
	public ScriptFieldSet()
	{
		this(false);
	}
	
	public ScriptFieldSet(boolean createOnExpand)
	{
		_createOnExpand = createOnExpand;
		buildUI();
	}
	
	private void buildUI()
	{
		setHeadingHtml(AppGlobal.getConstants().executable_settings());
		
		_container = new LayoutContainer();
		_container.setLayoutOnChange(true);
		add(_container);
		
		if(_createOnExpand)
		{
			addListener(Events.Expand, new Listener<FieldSetEvent>()
			{
				public void handleEvent(FieldSetEvent fieldSetEvent)
				{
					// Later expands find the selector already built and add nothing.
					if(_filesSelector == null)
					{
						_filesSelector = new FilesSelector();
						_filesSelector.setHeight2(180);
						_filesSelector.setTargetListHeading(AppGlobal.getConstants().files_required_for_command());
						// _container lays itself out again on change, so a selector added after
						// rendering is shown.
						_container.add(_filesSelector);
					}
				}
			});
		}
		else
		{
			_filesSelector = new FilesSelector();
			_filesSelector.setHeight2(180);
			_filesSelector.setTargetListHeading(AppGlobal.getConstants().files_required_for_command());
			_container.add(_filesSelector);
		}
		
		LayoutContainer c = new LayoutContainer();
		c.setStyleAttribute("margin", "3px 0px");
		c.add(new Html("<div><b>" + DesktopConstants.INSTANCE.command() + ":</b></div>"));
		
		_commandArea = new TextArea();
		_commandArea.setAllowBlank(false);
		_commandArea.setEmptyText("eg: cscript //nologo abc.vbs");
		_commandArea.setWidth(565);
		c.add(_commandArea);
		add(c);
		
		_elevationCheck = new CheckBox();
		_elevationCheck.setBoxLabel(DesktopConstants.INSTANCE.elevation());
		add(_elevationCheck);
		
	}
	
	/**
	 * Fills the command and elevation from the script. Null leaves the defaults.
	 */
	public void initData(CustomScript script)
	{	
		if(script == null)
			return;
		_script = script;
		// Only the command and elevation are shown; the script's files stay in _script instead of
		// going into the selector.
		_commandArea.setValue(script.getCommand());
		// A null isElevate leaves the box unchecked.
		_elevationCheck.setValue(Boolean.TRUE.equals(script.isElevate()));
	}
	
	/**
	 * Only the command is required; the file list may be empty.
	 */
	public boolean validate()
	{
		if(!_commandArea.validate())
			return false;
		
		return true;
	}
	
	public CustomScript getCustomScript()
	{
		CustomScript script = new CustomScript();
		// Without a selector yet, the script carries the files initData was given, or none.
		if(_filesSelector != null)
			script.setRemoteFiles(_filesSelector.getSelectedFiles());
		else if(_script != null)
			script.setRemoteFiles(_script.getRemoteFiles());
		script.setCommand(_commandArea.getValue());
		script.setElevate(_elevationCheck.getValue());
		
		return script;
	}
	
	/**
	 * Clears the selection, the command and the elevation box; _script is kept, so with no
	 * selector built a later getCustomScript still returns its files.
	 */
	public void reset()
	{
		if(_filesSelector != null)
			_filesSelector.clearSelectedList();
		_commandArea.setValue("");
		_commandArea.clearInvalid();
		_elevationCheck.setValue(false);
	}
}
