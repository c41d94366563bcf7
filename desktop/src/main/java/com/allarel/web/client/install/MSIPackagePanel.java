/*
 * Builds and reads back a form for an MSI software package: name, version, description, a choice
 * between uploading an .msi file or giving a UNC path, and collapsible panels for install and
 * uninstall options. The constructor sets the multipart POST target, builds the widgets and, when
 * given an existing package, fills them through initData. Callers check the form with validate and
 * then read it with getPackage, which makes a new MSIPackage from the current field values. The
 * file name comes from whichever source radio is selected, and a listener on the radio group shows
 * the matching file input and hides the other.
 */
package com.allarel.web.client.install;

import com.common.client.ui.ClientState;
import com.common.client.ui.UIUtils;
import com.allarel.task.FileInfo;
import com.allarel.task.MSIPackage;
import com.allarel.task.SoftwarePackage;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.core.client.GWT;

public class MSIPackagePanel extends FormPanel
{
	private TextField<String> _nameField;
	private TextField<String> _versionField;
	private TextArea _descriptionField;
	private RadioGroup _fileSourceRadioGroup;
	private Radio _uploadRadio;
	private Radio _uncPathRadio;
	private FileUploadField _msiFileField;
	private TextField<String> _uncPathField;
	private MSIInstallOptionsPanel _installOptionsPanel;
	private MSIInstallOptionsPanel _uninstallOptionsPanel;
	
	public MSIPackagePanel(MSIPackage pack)
	{
		setHeaderVisible(false);
		setScrollMode(Style.Scroll.AUTOY);
		setLabelWidth(120);
		setMethod(Method.POST);
		setEncoding(Encoding.MULTIPART);
		// The upload target carries the current user's name and id=-1 for a package not yet
		// stored; multipart encoding lets the field named msi_file be posted with the form.
		setAction(GWT.getHostPageBaseURL() + "installFileUploadServlet.hd?owner=" + ClientState.getInstance().getUser().getName() + "&id=-1");
		
		buildUI();
		
		if(pack != null)
		{
			// For an existing package the target is rebuilt with that package's id in place of -1;
			// this runs after buildUI, so the fields already exist when initData fills them.
			setAction(GWT.getHostPageBaseURL() + "installFileUploadServlet.hd?owner=" + ClientState.getInstance().getUser().getName() + "&id=" + pack.getId());
			initData(pack);
		}

	}
	
	private void buildUI()
	{
		_nameField = new TextField<String>();
		_nameField.setFieldLabel(AppGlobal.getConstants().package_name());
		_nameField.setAllowBlank(false);
		add(_nameField);
		
		_versionField = new TextField<String>();
		_versionField.setFieldLabel(AppGlobal.getConstants().version());
		add(_versionField);
		
		_descriptionField = new TextArea();
		_descriptionField.setFieldLabel(AppGlobal.getConstants().description());
		add(_descriptionField);
		
		_fileSourceRadioGroup = new RadioGroup();
		_fileSourceRadioGroup.setFieldLabel(AppGlobal.getConstants().file());
		
		_uploadRadio = new Radio();
		_uploadRadio.setBoxLabel(AppGlobal.getConstants().upload());
		_uncPathRadio = new Radio();
		_uncPathRadio.setBoxLabel(AppGlobal.getConstants().unc_path());
		
		_fileSourceRadioGroup.add(_uploadRadio);
		_fileSourceRadioGroup.add(_uncPathRadio);
		add(UIUtils.createHelpField(_fileSourceRadioGroup, "doc/help/deploy/file_source.html"));
		
		_msiFileField = new FileUploadField();
		_msiFileField.setAccept("msi");
		_msiFileField.getMessages().setBrowseText("...");
		_msiFileField.setLabelSeparator(" ");
		_msiFileField.setAllowBlank(false);
		_msiFileField.setFireChangeEventOnSetValue(true);
		_msiFileField.setValidateOnBlur(false);
		_msiFileField.setEmptyText(AppGlobal.getConstants().browse_to_upload());
		_msiFileField.setName("msi_file");
		add(_msiFileField);
		
		_uncPathField = new TextField<String>();
		_uncPathField.setLabelSeparator(" ");
		_uncPathField.setAllowBlank(false);
		_uncPathField.setEmptyText("eg: \\\\server\\base\\abc.msi ");
		add(_uncPathField);
		
		_installOptionsPanel = new MSIInstallOptionsPanel(true);
		_installOptionsPanel.setHeadingHtml(AppGlobal.getConstants().more_options_for_installation());
		_installOptionsPanel.setCollapsible(true);
		_installOptionsPanel.setCheckboxToggle(true);
		add(_installOptionsPanel);
		
		_uninstallOptionsPanel = new MSIInstallOptionsPanel(false);
		_uninstallOptionsPanel.setHeadingHtml(AppGlobal.getConstants().more_options_for_uninstallation());
		_uninstallOptionsPanel.setCollapsible(true);
		_uninstallOptionsPanel.setCheckboxToggle(true);
		add(_uninstallOptionsPanel);
		
		// Both option panels start collapsed, whether or not initData later fills them.
		_installOptionsPanel.collapse();
		_uninstallOptionsPanel.collapse();
		
		// Shows the file input for the chosen source and hides the other; with no radio selected
		// neither branch runs, and visibility is left as it was.
		_fileSourceRadioGroup.addListener(Events.Change, new Listener<FieldEvent>()
		{
            public void handleEvent(FieldEvent fieldEvent)
            {
            	Radio selected = _fileSourceRadioGroup.getValue();
            	if(selected == _uploadRadio)
            	{
            		_msiFileField.setVisible(true);
            		_uncPathField.setVisible(false);
            	}
            	else if(selected == _uncPathRadio)
            	{
            		_msiFileField.setVisible(false);
            		_uncPathField.setVisible(true);
            	}
            }
            
		 });
		
		// Upload is selected only after the listener is registered, so it becomes the default
		// source and a change event raised here reaches the listener.
		_uploadRadio.setValue(true);
	}
	
	private void initData(MSIPackage pack)
	{
		_nameField.setValue(pack.getName());
		_versionField.setValue(pack.getVersion());
		_descriptionField.setValue(pack.getDescription());
		
		// A source other than Repository or UNCPath leaves the radio at the upload default set in
		// buildUI.
		if(pack.getFileSource() == SoftwarePackage.FileSource.Repository)
			_fileSourceRadioGroup.setValue(_uploadRadio);
		else if(pack.getFileSource() == SoftwarePackage.FileSource.UNCPath)
		{
			_fileSourceRadioGroup.setValue(_uncPathRadio);
			_uncPathField.setValue(pack.getMsiFile().getName());
		}
		
		// The stored name goes into the upload field; for a UNC package it also fills the UNC
		// path field above.
		_msiFileField.setValue(pack.getMsiFile().getName());
		
		_installOptionsPanel.initData(pack.getInstallOptions());
		_uninstallOptionsPanel.initData(pack.getUninstallOptions());
	}
	
	/**
	 * Returns false at the first failing check. Only the input for the selected source is checked,
	 * so the hidden one may stay blank. The suffix test lowercases first, so C:\pkg\Setup.MSI
	 * passes, while setup.exe fails and is marked with the requires_a_msi_file message.
	 */
	public boolean validate()
	{
		if(!_nameField.validate())
			return false;
		
		if(_fileSourceRadioGroup.getValue() == _uploadRadio)
		{
			if(!_msiFileField.validate())
				return false;
			
			String value = _msiFileField.getValue();
			if(!value.toLowerCase().endsWith("msi"))
			{
				_msiFileField.markInvalid(AppGlobal.getMessages().requires_a_msi_file());
				return false;
			}
			
		}
		
		if(_fileSourceRadioGroup.getValue() == _uncPathRadio)
		{
			if(!_uncPathField.validate())
				return false;
			
			String value = _uncPathField.getValue();
			if(!value.toLowerCase().endsWith("msi"))
			{
				_uncPathField.markInvalid(AppGlobal.getMessages().requires_a_msi_file());
				return false;
			}
			
		}

		return true;
	}
	
	/**
	 * Looks only at the upload field, whichever source is selected.
	 */
	public boolean isFileDirty()
	{
		return _msiFileField.isDirty();
	}
	
	/**
	 * Builds a new package on each call rather than updating the one passed to the constructor, so
	 * no id is set here.
	 */
	public MSIPackage getPackage()
	{
		MSIPackage pack = new MSIPackage();
		pack.setName(_nameField.getValue());
		pack.setVersion(_versionField.getValue());
		pack.setDescription(_descriptionField.getValue());
		
		// Stays null, with no file source set, when neither radio is selected.
		String fileName = null;
		if(_fileSourceRadioGroup.getValue() == _uploadRadio)
		{
			pack.setFileSource(SoftwarePackage.FileSource.Repository);
			fileName = _msiFileField.getValue();
		}
		else if(_fileSourceRadioGroup.getValue() == _uncPathRadio)
		{
			pack.setFileSource(SoftwarePackage.FileSource.UNCPath);
			fileName = _uncPathField.getValue();
		}
		
		// Only an uploaded file is reduced to its last segment; a UNC path such as
		// \\server\base\abc.msi is saved whole.
		if(_fileSourceRadioGroup.getValue() == _uploadRadio)
			fileName = removePath(fileName);
		
		pack.setFilename(fileName);
		
		// The same name is stored both as the package filename and as the name of its MSI
		// FileInfo.
		FileInfo f = new FileInfo();
		f.setName(fileName);
		pack.setMsiFile(f);
		
		pack.setInstallOptions(_installOptionsPanel.getOptions());
		pack.setUninstallOptions(_uninstallOptionsPanel.getOptions());
		
		return pack;
	}

    // D:\aa.msi --> aa.msi
	public static String removePath(String fileName)
	{
		int pos = fileName.lastIndexOf("\\");
		if(pos < 0)
			pos = fileName.lastIndexOf("/");
		
		if(pos >= 0)
			fileName = fileName.substring(pos+1);
		
		return fileName;
	}

}
