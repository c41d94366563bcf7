/*
 * A field set for editing MSIInstallOptions: a restart-mode radio group, a free-text parameter
 * field and two collapsible script sections. The install flag only chooses the script headings,
 * naming installation or uninstallation. initData copies an options object into the controls, and
 * getOptions builds a new one from them. A script is included only while its section is expanded,
 * so collapsing a section drops its script.
 */
package com.allarel.web.client.install;

import com.common.client.ui.UIUtils;
import com.allarel.task.MSIInstallOptions;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class MSIInstallOptionsPanel extends FieldSet {
	
	/**
	 * Read only in buildUI, to pick the before/after script headings.
	 */
	private boolean _install;
	private RadioGroup _restartModeRadioGroup;
	private Radio _noRestartRadio;
	private Radio _promptRestartRadio;
	private Radio _forceRestartRadio;
	private TextField<String> _moreParamsField;
	private ScriptFieldSet _beforeInstallScriptFieldSet;
	private ScriptFieldSet _afterInstallScriptFieldSet;

	public MSIInstallOptionsPanel(boolean install) {
		_install = install;
		FormLayout layout = new FormLayout();
		layout.setLabelWidth(120);
		setLayout(layout);
		setScrollMode(Style.Scroll.AUTOY);
		
		buildUI();
	}
	
	
	/**
	 * Does nothing on null. An unknown restart mode leaves the current radio unchanged. Scripts
	 * are passed on as they are, and the field set of each script that is present is expanded.
	 */
	public void initData(MSIInstallOptions options) {
		if (options != null) {
			// A switch on a null restart mode throws NullPointerException.
			switch (options.getRestartMode()) {
			case NO_RESTART:
				_restartModeRadioGroup.setValue(_noRestartRadio);
				break;
			case PROMPT_RESTART_WHEN_NECESSARY:
				_restartModeRadioGroup.setValue(_promptRestartRadio);
				break;
			case FORCE_RESTART:
				_restartModeRadioGroup.setValue(_forceRestartRadio);
				break;
			default:
				break;
			}
			_moreParamsField.setValue(options.getMoreParams());
			
			_beforeInstallScriptFieldSet.initData(options.getBeforeInstallScript());
			_afterInstallScriptFieldSet.initData(options.getAfterInstallScript());
			// A section is only ever expanded here, never collapsed, so an absent script leaves
			// its section as it was.
			if (options.getBeforeInstallScript() != null) {
				_beforeInstallScriptFieldSet.expand();
			}
			if (options.getAfterInstallScript() != null) {
				_afterInstallScriptFieldSet.expand();
			}
		}
	}
	
	private void buildUI() {
		_restartModeRadioGroup = new RadioGroup();
		_restartModeRadioGroup.setFieldLabel(AppGlobal.getConstants().restart_mode());
		_restartModeRadioGroup.setOrientation(Style.Orientation.VERTICAL);
		_noRestartRadio = new Radio();
		_noRestartRadio.setBoxLabel(AppGlobal.getConstants().no_restart());
		_promptRestartRadio = new Radio();
		_promptRestartRadio.setBoxLabel(AppGlobal.getConstants().prompt_user_if_necessary());
		_forceRestartRadio = new Radio();
		_forceRestartRadio.setBoxLabel(AppGlobal.getConstants().force_restart());
		
		_restartModeRadioGroup.add(_noRestartRadio);
		_restartModeRadioGroup.add(_promptRestartRadio);
		_restartModeRadioGroup.add(_forceRestartRadio);
		// No restart is preselected, so one radio is chosen from the start and getOptions gets a
		// restart mode.
		_noRestartRadio.setValue(true);
		
		// The radio group is added through a help field that points at the restart help page.
		add(UIUtils.createHelpField((Field) _restartModeRadioGroup, "doc/help/deploy/restart.html"));
		
		_moreParamsField = new TextField<String>();
		_moreParamsField.setFieldLabel(AppGlobal.getConstants().more_parameters());
		_moreParamsField.setEmptyText("eg: REBOOT=ReallySuppress");
		add(_moreParamsField);
		
		_beforeInstallScriptFieldSet = new ScriptFieldSet(true);
		_beforeInstallScriptFieldSet.setHeadingHtml(_install ? DesktopConstants.INSTANCE.run_script_before_installation() : DesktopConstants.INSTANCE.run_script_before_uninstallation());
		_beforeInstallScriptFieldSet.setCheckboxToggle(true);
		add(_beforeInstallScriptFieldSet);
		
		_afterInstallScriptFieldSet = new ScriptFieldSet(true);
		_afterInstallScriptFieldSet.setHeadingHtml(_install ? DesktopConstants.INSTANCE.run_script_after_installation() : DesktopConstants.INSTANCE.run_script_after_uninstallation());
		_afterInstallScriptFieldSet.setCheckboxToggle(true);
		add(_afterInstallScriptFieldSet);
		
		// Both script sections start collapsed, meaning no scripts until the user ticks one.
		_beforeInstallScriptFieldSet.collapse();
		_afterInstallScriptFieldSet.collapse();
	}
	
	public MSIInstallOptions getOptions() {
		MSIInstallOptions options = new MSIInstallOptions();
		
		// The selection is compared by reference. If no radio matches, the restart mode is left at
		// whatever MSIInstallOptions sets by default.
		Radio r = _restartModeRadioGroup.getValue();
		if (r == _noRestartRadio) {
			options.setRestartMode(MSIInstallOptions.RestartMode.NO_RESTART);
		} else if (r == _promptRestartRadio) {
			options.setRestartMode(MSIInstallOptions.RestartMode.PROMPT_RESTART_WHEN_NECESSARY);
		} else if (r == _forceRestartRadio) {
			options.setRestartMode(MSIInstallOptions.RestartMode.FORCE_RESTART);
		}
		
		// The extra parameters are copied as entered, with no parsing or checks.
		options.setMoreParams(_moreParamsField.getValue());
		
		// Text in a collapsed section is ignored, and the script stays unset.
		if (_beforeInstallScriptFieldSet.isExpanded()) {
			options.setBeforeInstallScript(_beforeInstallScriptFieldSet.getCustomScript());
		}
		
		if (_afterInstallScriptFieldSet.isExpanded()) {
			options.setAfterInstallScript(_afterInstallScriptFieldSet.getCustomScript());
		}
		
		return options;
	}

}
