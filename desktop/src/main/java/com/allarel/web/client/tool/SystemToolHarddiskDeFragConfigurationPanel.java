/*
 * Builds the defragmentation form: a drive combo box and three option check boxes. It converts
 * them into a TaskHarddiskDefrag that carries a HarddiskDefragmenterTool. Construction runs init,
 * buildUI, then layout. The Task constructor can then refill the widgets from a saved task through
 * setTask. getTask reads the same widgets that setTask writes. getW/getH mirror the 600 by 300
 * size the constructor sets.
 */
package com.allarel.web.client.tool;

import com.allarel.task.Task;
import com.allarel.task.TaskHarddiskDefrag;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.MapComboBox;
import com.allarel.web.common.HarddiskDefragmenterTool;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class SystemToolHarddiskDeFragConfigurationPanel extends
		SystemToolConfigurationPanel {

	/**
	 * Unlike the disk-check panel, this combo stores the drive string itself, such as "c:", not a
	 * numeric index.
	 */
	private MapComboBox<String> _harddiskVolume = new MapComboBox<String>();

	private CheckBox _verboseModeChk = new CheckBox();

	private CheckBox _analyzeVolumeChk = new CheckBox();

	private CheckBox _forceDefragmentationChk = new CheckBox();

	/**
	 * Drive strings are paired with display names by position. VOLUMN_LIST[0], "c:", goes with
	 * DISPLAY_VOLUME[0].
	 */
	private static final String[] VOLUMN_LIST = new String[] { "c:", "d:",
			"e:", "f:", "g:", "h:", "i:", "j:", "k:", "l:", "m:", "n:", "o:",
			"p:", "q:", "r:", "s:", "t:", "u:", "v:", "w:", "x:", "y:", "z:" };

	@Override
	public boolean checkFields() {
		// Fails silently when no drive is selected, with no message shown. Because init preselects
		// "c:", the check passes until the selection is cleared.
		return this._harddiskVolume.getSelectedValue() != null;
	}

	@Override
	public Task getTask() {
		TaskHarddiskDefrag task = new TaskHarddiskDefrag();
		task.setTaskName(AppGlobal.getConstants().hard_disk_defragment());
		task.setToolName(AppGlobal.getConstants().hard_disk_defragment());
		HarddiskDefragmenterTool systemTool = new HarddiskDefragmenterTool();
		systemTool.setAnalyzeDefragmentationLevel(this._analyzeVolumeChk
				.getValue());
		systemTool.setVerboseMode(this._verboseModeChk.getValue());
		systemTool.setForceDefragmentation(this._forceDefragmentationChk
				.getValue());
		// The selected drive string, for example "c:", is passed unchanged to the tool.
		systemTool.setVolume(this._harddiskVolume.getSelectedValue());
		task.setSystemTool(systemTool);
		return task;
	}

	@Override
	public int getW() {
		return 600;
	}

	@Override
	public int getH() {
		return 300;
	}

	public SystemToolHarddiskDeFragConfigurationPanel() {
		this.setSize(600, 300);
		this.setFrame(true);
		init();
		buildUI();
		layout();
	}

	public SystemToolHarddiskDeFragConfigurationPanel(Task task) {
		// The widgets must be built before setTask fills them. Other task types keep the defaults,
		// including the preselected "c:".
		this();
		if (task instanceof TaskHarddiskDefrag) {
			setTask((TaskHarddiskDefrag) task);
		}
	}

	public void setTask(TaskHarddiskDefrag task) {
		HarddiskDefragmenterTool systemTool = task.getSystemTool();
		this._analyzeVolumeChk.setValue(systemTool
				.isAnalyzeDefragmentationLevel());
		this._forceDefragmentationChk.setValue(systemTool
				.isForceDefragmentation());
		this._verboseModeChk.setValue(systemTool.isVerboseMode());
		// The saved drive string picks the combo entry whose value matches it.
		this._harddiskVolume.setSelectedValue(systemTool.getVolume());
	}

	private void init() {
		this._harddiskVolume.setFieldLabel(AppGlobal.getConstants().volume());

		// The loop runs once for each display name. Each name is stored with the drive letter at
		// the same position, so the third display name maps to "e:".
		for (int i = 0; i < DISPLAY_VOLUME.length; i++) {
			_harddiskVolume.addContent(VOLUMN_LIST[i], DISPLAY_VOLUME[i]);
		}
		// Preselects the first drive, so a new form is valid without any user input.
		_harddiskVolume.setSelectedValue(VOLUMN_LIST[0]);
		_harddiskVolume.setForceSelection(true);

		// Hiding the field label in the FormLayout leaves only the box label beside each check
		// box.
		this._verboseModeChk.setHideLabel(true);
		this._verboseModeChk.setBoxLabel(AppGlobal.getConstants()
				.verbose_mode());

		this._analyzeVolumeChk.setHideLabel(true);
		this._analyzeVolumeChk.setBoxLabel(AppGlobal.getConstants()
				.just_analyze());

		this._forceDefragmentationChk.setHideLabel(true);
		this._forceDefragmentationChk.setBoxLabel(DesktopConstants.INSTANCE
				.force_defragmentation());

	}

	private void buildUI() {
		FormLayout layout = new FormLayout();
		layout.setLabelWidth(100);
		layout.setDefaultWidth(50);
		setLayout(layout);

		LabelField hintLabel = new LabelField();
		hintLabel
				.setValue(AppGlobal
						.getConstants()
						.configure_the_options_for_defragmentation_of_the_disk());
		hintLabel.setStyleName("systemToolHintLabel");

		HorizontalPanel hintPanel = new HorizontalPanel();
		hintPanel.add(hintLabel);
		add(hintPanel);

		add(_harddiskVolume);

		VerticalPanel checkPanel = new VerticalPanel();
		checkPanel.setBorders(false);
		checkPanel.setStyleName("systemToolCheckBoxPanel");
		checkPanel.setSpacing(10);

		checkPanel.add(_verboseModeChk);
		checkPanel.add(_analyzeVolumeChk);
		checkPanel.add(_forceDefragmentationChk);
		// Left alignment keeps the three check boxes lined up with the form's left edge.
		checkPanel.setHorizontalAlign(Style.HorizontalAlignment.LEFT);

		add(checkPanel);
	}

}
