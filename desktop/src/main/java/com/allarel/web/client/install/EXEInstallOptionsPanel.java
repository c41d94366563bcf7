/*
 * Form section for the command and optional before and after scripts used to install or uninstall
 * an EXE package, with the mode chosen by the constructor flag. initData fills the fields from
 * stored options and expands each script section that holds a script. getOptions reads the fields
 * back and takes a script only when its section is expanded. setFileSourceType swaps the example
 * text in the command box to suit where package files come from.
 */
package com.allarel.web.client.install;

import com.common.client.ui.UIUtils;
import com.allarel.task.EXEInstallOptions;
import com.allarel.task.SoftwarePackage;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

/**
 * Shows EXE package installation options
 * 
 */
public class EXEInstallOptionsPanel extends FieldSet {
	/**
	 * True for install, false for uninstall; it picks the headings and the example command texts.
	 */
	private boolean _install;

	private TextArea _commandArea;

	private ScriptFieldSet _beforeInstallScriptFieldSet;

	private ScriptFieldSet _afterInstallScriptFieldSet;

	public EXEInstallOptionsPanel(boolean install) {
		// Assigned before buildUI runs, because buildUI reads it for headings and example text.
		_install = install;

		FormLayout layout = new FormLayout();
		layout.setLabelWidth(120);
		layout.setDefaultWidth(250);
		this.setLayout(layout);
		setScrollMode(Style.Scroll.AUTOY);

		buildUI();
	}

	private void buildUI() {
		// install command
		_commandArea = new TextArea();
		_commandArea.setFieldLabel(AppGlobal.getConstants().install_command());
		_commandArea.setAllowBlank(false);
		_commandArea.setEmptyText(_install ? "eg: skype.exe /q" : "eg: uninst.exe /s");

		UIUtils.attachHelp((Field) _commandArea, "doc/help/deploy/install_command.html");

		add(_commandArea);

		// before install script
		_beforeInstallScriptFieldSet = new ScriptFieldSet(true);
		_beforeInstallScriptFieldSet
				.setHeadingHtml(_install ? DesktopConstants.INSTANCE.run_script_before_installation()
						: DesktopConstants.INSTANCE.run_script_before_uninstallation());
		_beforeInstallScriptFieldSet.setCheckboxToggle(true);
		add(_beforeInstallScriptFieldSet);

		// after install script
		_afterInstallScriptFieldSet = new ScriptFieldSet(true);
		_afterInstallScriptFieldSet
				.setHeadingHtml(_install ? DesktopConstants.INSTANCE.run_script_after_installation()
						: DesktopConstants.INSTANCE.run_script_after_uninstallation());
		_afterInstallScriptFieldSet.setCheckboxToggle(true);
		add(_afterInstallScriptFieldSet);

		// Both script sections start collapsed; an expanded section is what tells getOptions to
		// save its script.
		_beforeInstallScriptFieldSet.collapse();
		_afterInstallScriptFieldSet.collapse();
	}

	public void initData(EXEInstallOptions options) {
		if (options != null) {

			_commandArea.setValue(options.getCommand());

			_beforeInstallScriptFieldSet.initData(options.getBeforeInstallScript());
			_afterInstallScriptFieldSet.initData(options.getAfterInstallScript());
			// A non-null script expands its section, keeping it in step with getOptions, which
			// reads a script only from an expanded section.
			if (options.getBeforeInstallScript() != null) {
				_beforeInstallScriptFieldSet.expand();
			}
			if (options.getAfterInstallScript() != null) {
				_afterInstallScriptFieldSet.expand();
			}

		}
	}

	/**
	 * Returns a new options object on each call; a collapsed script section leaves that script
	 * unset.
	 */
	public EXEInstallOptions getOptions() {
		EXEInstallOptions options = new EXEInstallOptions();
		options.setCommand(_commandArea.getValue());
		if (_beforeInstallScriptFieldSet.isExpanded()) {
			options.setBeforeInstallScript(_beforeInstallScriptFieldSet.getCustomScript());
		}
		if (_afterInstallScriptFieldSet.isExpanded()) {
			options.setAfterInstallScript(_afterInstallScriptFieldSet.getCustomScript());
		}
		return options;
	}

	/**
	 * Only the command must be non-blank; the script sections are not checked here.
	 */
	public boolean validate() {
		if (!_commandArea.validate()) {
			return false;
		}

		return true;
	}

	public void setFileSourceType(SoftwarePackage.FileSource fileSource) {
		if (fileSource == SoftwarePackage.FileSource.Repository) {
			_commandArea.setEmptyText(_install ? "eg: skype.exe /q" : "eg: uninst.exe /s");
		} else if (fileSource == SoftwarePackage.FileSource.UNCPath) {
			_commandArea.setEmptyText(_install ? "eg: \\\\server\\base\\skype.exe /q"
					: "eg: \\\\server\\base\\uninst.exe /s");
		}
	}
}
