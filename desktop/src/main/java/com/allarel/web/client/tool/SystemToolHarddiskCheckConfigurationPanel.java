/*
 * Builds a form for the disk-check tool. It has a volume combo box and three option check boxes,
 * and turns their state into a TaskHarddiskCheck. The no-argument constructor fills the widgets
 * and lays them out. The Task constructor can then load a saved task's values back into those
 * widgets. checkFields guards the volume choice that getTask reads, and getW/getH report the same
 * 600 by 300 size the constructor sets.
 */
package com.allarel.web.client.tool;

import com.allarel.task.Task;
import com.allarel.task.TaskHarddiskCheck;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.MapComboBox;
import com.allarel.web.common.HarddiskCheckTool;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class SystemToolHarddiskCheckConfigurationPanel extends
		SystemToolConfigurationPanel {
	/**
	 * Combo values are volume indexes. 0 stands for all volumes, and 1 onward follow the order of
	 * DISPLAY_VOLUME.
	 */
	private MapComboBox<Integer> _harddiskVolume = new MapComboBox<Integer>();

	private CheckBox _verboseMode = new CheckBox();

	private CheckBox _fixError = new CheckBox();

	private CheckBox _quickCheck = new CheckBox();

	/**
	 * Field initializers run first, so init can label the widgets before buildUI places them and
	 * layout renders the result.
	 */
	public SystemToolHarddiskCheckConfigurationPanel() {
		this.setSize(600, 300);
		this.setFrame(true);
		init();
		buildUI();
		layout();
	}

	public SystemToolHarddiskCheckConfigurationPanel(Task task) {
		// The widgets must exist before setTask writes to them. Any task that is not a
		// TaskHarddiskCheck leaves the defaults in place.
		this();
		if (task instanceof TaskHarddiskCheck) {
			setTask((TaskHarddiskCheck) task);
		}
	}

	public void setTask(TaskHarddiskCheck task) {
		HarddiskCheckTool tool = task.getHarddiskCheckTool();
		// The stored index selects the matching combo entry, so a saved 0 brings back the
		// all-volumes choice.
		this._harddiskVolume.setSelectedValue(tool.getVolumeIndex());
		this._fixError.setValue(tool.isFixErrors());
		this._quickCheck.setValue(tool.isQuickCheck());
		this._verboseMode.setValue(tool.isVerboseMode());
	}

	private void init() {
		_harddiskVolume.setFieldLabel(AppGlobal.getConstants().volume());
		_harddiskVolume.addContent(0, AppGlobal.getConstants().all());

		// Numbering starts at 1 because 0 is already taken by the all entry. For example, the
		// second DISPLAY_VOLUME name gets value 2.
		int i = 1;
		for (String volume : DISPLAY_VOLUME) {
			_harddiskVolume.addContent(i++, volume);
		}
		// Force selection keeps the field to listed entries, so getSelectedValue only returns an
		// index added above, or null.
		_harddiskVolume.setForceSelection(true);

		_fixError.setBoxLabel(DesktopConstants.INSTANCE.fix_error_on_disk());
		_quickCheck.setBoxLabel(DesktopConstants.INSTANCE.quick_check());
		_verboseMode.setBoxLabel(DesktopConstants.INSTANCE.verbose_mode());

	}

	private void buildUI() {

		FormLayout layout = new FormLayout();
		layout.setLabelWidth(100);
		layout.setDefaultWidth(50);
		setLayout(layout);

		// The hint label sits inside a HorizontalPanel and is added before the volume field, so it
		// appears above the form fields.
		LabelField hintLabel = new LabelField();
		hintLabel.setValue(AppGlobal.getConstants()
				.configure_the_options_to_check_the_disk());
		hintLabel.setStyleName("systemToolHintLabel");

		HorizontalPanel hintPanel = new HorizontalPanel();
		hintPanel.add(hintLabel);
		add(hintPanel);

		add(_harddiskVolume);

		VerticalPanel checkPanel = new VerticalPanel();
		checkPanel.setBorders(false);
		checkPanel.setStyleName("systemToolCheckBoxPanel");
		checkPanel.setSpacing(10);

		checkPanel.add(_verboseMode);
		checkPanel.add(_fixError);
		checkPanel.add(_quickCheck);

		add(checkPanel);
	}

	@Override
	public boolean checkFields() {
		// With no volume chosen, the user gets a warning box and false. This stops the panel from
		// producing a task with no volume index.
		if (_harddiskVolume.getSelectedValue() == null) {
			MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal
					.getMessages().please_select_hard_disk_volume(), null);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public Task getTask() {
		// The task name is fixed English text here, unlike the localized names the other tool
		// panels use.
		TaskHarddiskCheck task = new TaskHarddiskCheck("Hard Disk Check");
		task.setTaskName("Hard Disk Check");
		HarddiskCheckTool harddiskCheckTool = new HarddiskCheckTool();
		harddiskCheckTool.setFixErrors(this._fixError.getValue());
		harddiskCheckTool.setQuickCheck(this._quickCheck.getValue());
		// This copies the index straight from the combo. An index of 0 asks for all volumes.
		harddiskCheckTool.setVolumeIndex(this._harddiskVolume
				.getSelectedValue());
		harddiskCheckTool.setVerboseMode(this._verboseMode.getValue());
		task.setHarddiskCheckTool(harddiskCheckTool);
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

}
