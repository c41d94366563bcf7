/*
 * Runs a four-step wizard that builds a software install/uninstall deployment: general info,
 * install/uninstall settings, targets, then schedule. Cards are added in STEPS order, and on each
 * move the shared separator heading is taken from HEADERS at the same index. onNext checks the
 * current card before moving on. onFinish checks the schedule, copies the values of all four
 * panels into one Deployment holding a single task, and sends it to the task service. Subclasses
 * decide what happens after the server answers.
 */
package com.allarel.web.client.install;

import com.common.client.ui.LogoutCallback;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskInstallUninstallProgram;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataNow;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ConfigTargetsPanel;
import com.allarel.web.client.SchedulerSettingsBox;
import com.allarel.web.client.SchedulerSettingsBoxOnce;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.WizardPanel;
import com.allarel.web.client.task.TaskGeneralInfoPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.List;

public abstract class InstallSoftwareWizardPanel extends WizardPanel {
	private TaskGeneralInfoPanel _firstInfoPanel;
	private ConfigTargetsPanel _targetsPanel;
	private SoftwareScheduleSettingPanel _schedulerSettingsPanel;
	private InstallUninstallSettingPanel _installUninstallSettingPanel;

	/**
	 * Card ids in the order the cards are added and walked by onNext; index i here pairs with
	 * HEADERS[i].
	 */
	private static final String[] STEPS = new String[] { "taskGeneralInfo","installUninstallSettingPanel",
				"ConfigTargets", "ConfigScheduler" };
	/**
	 * Separator headings, index-aligned with STEPS; the heading shown before any navigation is
	 * basic_info, set in initPanel, not HEADERS[0].
	 */
	private static final String[] HEADERS = {
			AppGlobal.getConstants().configure_target(),
			AppGlobal.getConstants().deploy_software(),
			AppGlobal.getConstants().configure_target(),
			AppGlobal.getConstants().configure_scheduler() };
	/**
	 * Defaults to an empty deployment unless the constructor receives one; onFinish fills this
	 * same object in place and submits it.
	 */
	private Deployment _deployment = new Deployment();

	/**
	 * initPanel must run before buildUI, because buildUI adds the panel fields as cards and they
	 * would still be null otherwise.
	 */
	public InstallSoftwareWizardPanel() {
		initPanel();
		buildUI();
	}

	public InstallSoftwareWizardPanel(String heading) {
		if (heading != null)
			setHeadingHtml(heading);
		initPanel();
		buildUI();
	}

	private void buildUI() {
		ContentPanel headerPanel = createHeadPanel();
		setHeader(headerPanel, 80);
		addCard(STEPS[0], _firstInfoPanel);
		addCard(STEPS[1],
				_installUninstallSettingPanel);
		addCard(STEPS[2], _targetsPanel);
		addCard(STEPS[3], _schedulerSettingsPanel);
		showCard(STEPS[0]);
	}

	/**
	 * this(heading) builds every card first, so the panels exist before they are prefilled. The
	 * deployment must hold at least one task, and its first task must be a
	 * TaskInstallUninstallProgram, or the get(0) cast throws.
	 */
	public InstallSoftwareWizardPanel(String heading, Deployment deployment) {
		this(heading);
		if (deployment != null) {
			_deployment = deployment;
			_firstInfoPanel.setDeployName(_deployment.getName());
			_firstInfoPanel.setDescription(_deployment.getDescription());
			_installUninstallSettingPanel.initData((TaskInstallUninstallProgram)_deployment.getTasks().get(0));
			_targetsPanel.setTaskTarget(_deployment.getTargets());
			_schedulerSettingsPanel.setTaskTriggerData(_deployment
					.getTriggerData());
		}
	}

	private void initPanel() {
		ContentPanel separatorPanel = new ContentPanel();
		separatorPanel.setStyleName("task-general-info-panel");
		separatorPanel.setBodyBorder(false);
		separatorPanel.setBorders(false);
		separatorPanel.setHeadingHtml(AppGlobal.getConstants().basic_info());
		setSeparator(separatorPanel);

		// first step to generating information of deployment
		_firstInfoPanel = new TaskGeneralInfoPanel();
		_firstInfoPanel.setHeight(400);
		_firstInfoPanel.setBodyBorder(false);
		_firstInfoPanel.setHeaderVisible(false);

		// install / uninstall settings
		_installUninstallSettingPanel = new InstallUninstallSettingPanel();
		_installUninstallSettingPanel.setHeight(400);
		_installUninstallSettingPanel.setScrollMode(Style.Scroll.AUTOY);

		// wizard panel for targetpanel
		_targetsPanel = new ConfigTargetsPanel();
		_targetsPanel.setHeight(360);
		_targetsPanel.setBodyBorder(false);
		_targetsPanel.setHeaderVisible(false);

		// wizard panel for scheduler panel
		_schedulerSettingsPanel = new SoftwareScheduleSettingPanel();
		_schedulerSettingsPanel.setBodyBorder(false);
		_schedulerSettingsPanel.setHeaderVisible(false);
		_schedulerSettingsPanel.setHeight(400);
		_schedulerSettingsPanel.setScrollMode(Style.Scroll.AUTOY);
	}

	private ContentPanel createHeadPanel() {
		// head panel
		ContentPanel contentPanel = new ContentPanel();
		contentPanel.setHeaderVisible(false);
		contentPanel.setBodyBorder(false);
		contentPanel.setLayout(new RowLayout());
		contentPanel.setStyleName("wizard-config-header");
		HorizontalPanel panel = new HorizontalPanel();
		Image iconImg = new Image();
		iconImg.setUrl("./img/tools/msi.gif");

		panel.add(iconImg);

		LabelField label = new LabelField(AppGlobal.getConstants()
				.install_or_un_install_software());
		label.setStyleName("wizard-config-header-label");
		panel.add(label);

		contentPanel.add(panel);

		contentPanel.add(new LabelField(""));

		HorizontalPanel descriptionPanel = new HorizontalPanel();
		descriptionPanel.setStyleName("wizard-config-header-description");

		contentPanel.add(descriptionPanel);

		return contentPanel;
	}

	@Override
	public void init() {

	}

	/**
	 * Finds currentID in STEPS and shows the matching header; an unknown id leaves the heading
	 * unchanged. This method does not switch cards itself.
	 */
	@Override
	public void onPrevious(String currentID) {
		for (int i = 0; i < STEPS.length; i++) {
			if (currentID.equals(STEPS[i])) {
				ContentPanel separatorPanel = (ContentPanel) getSeparator();
				separatorPanel
						.setHeadingHtml(HEADERS[i]);
				break;
			}
		}
	}

	/**
	 * Each known step validates its own card, then advances one index. For example,
	 * "ConfigTargets" gives nextIdx 3: if the targets pass checkFields, the heading becomes
	 * HEADERS[3] and the scheduler card is shown. The last step or an unknown id returns false
	 * without moving.
	 */
	@Override
	public boolean onNext(String currentID) {
		int nextIdx = -1;
		if (STEPS[0].equals(currentID)) {
			nextIdx = 1;
			if (!_firstInfoPanel.checkFields())
				return false;
		} else if (STEPS[1].equals(currentID)) {
			nextIdx = 2;
			if (!_installUninstallSettingPanel.validate())
				return false;
		} else if (STEPS[2].equals(currentID)) {
			nextIdx = 3;
			if (!_targetsPanel.checkFields())
				return false;
		} else
			return false;
		ContentPanel separatorPanel = (ContentPanel) getSeparator();
		separatorPanel.setHeadingHtml(HEADERS[nextIdx]);
		showCard(STEPS[nextIdx]);
		return true;
	}

	@Override
	public boolean onFinish(String lastID) {
		// A failed schedule check aborts before the deployment is touched or sent.
		if (!_schedulerSettingsPanel.checkFields())
			return false;
		String taskName =_firstInfoPanel.getDeployName();
		String desc = _firstInfoPanel.getDescription();
		TaskTriggerData triggerData = _schedulerSettingsPanel.getTriggerData();
		// Every deployment built here gets type code 2.
		_deployment.setType((short) 2);
		_deployment.setName(taskName);
		_deployment.setDescription(desc);
		// A fresh single-element list replaces any tasks a prefilled deployment carried.
		List<Task> tasks = new ArrayList<Task>();
		tasks.add(_installUninstallSettingPanel.getTask());
		_deployment.setTasks(tasks);
		_deployment.setTriggerData(triggerData);
		// The targets are copied into a new list rather than storing the panel's collection
		// directly.
		List<TaskTarget> targets = new ArrayList<TaskTarget>();
		targets.addAll(_targetsPanel.getTargets());
		_deployment.setTargets(targets);
		// The call is asynchronous, so onFinish returns true before the server answers. Only the
		// exact string "succeed" counts as success; any other string goes to doOnFailured.
		ServiceProvider.getInstance().getTaskService()
				.addDeploy(_deployment, new LogoutCallback<String>() {
					@Override
					public void doSuccess(String result) {
						if ("succeed".equals(result)) {
							InstallSoftwareWizardPanel.this.doOnSucceeded();
						} else {
							InstallSoftwareWizardPanel.this.doOnFailured();
						}
					}
				});
		return true;
	}

	public abstract void doOnSucceeded();

	public abstract void doOnFailured();

	/**
	 * Schedule card offering "run now" or "once"; the once-settings box is visible only while
	 * "once" is selected.
	 */
	class SoftwareScheduleSettingPanel extends ContentPanel {
		private Radio _runNowRadio = new Radio();
		private Radio _onceRadio = new Radio();
		private RadioGroup _runningModeRadioGroup = new RadioGroup();
		private SchedulerSettingsBox _schedulerSettingBox = new SchedulerSettingsBoxOnce();

		public SoftwareScheduleSettingPanel() {
			this.setBodyStyle("padding:10px");
			this.setHeadingHtml(AppGlobal.getConstants().configure_scheduler());
			this.setStyleName("scheduler-settings");

			_runNowRadio.setBoxLabel(AppGlobal.getConstants().run_now());
			// "Run now" starts selected, so a new deployment runs immediately unless the user
			// changes it.
			_runNowRadio.setValue(true);
			_onceRadio.setBoxLabel(AppGlobal.getConstants().once());

			_runningModeRadioGroup.setOrientation(Style.Orientation.VERTICAL);
			_runningModeRadioGroup.setHideLabel(true);
			_runningModeRadioGroup.setHeight(150);
			_runningModeRadioGroup.setStyleAttribute("overflow", "hidden");
			_runningModeRadioGroup.add(_runNowRadio);
			_runningModeRadioGroup.add(_onceRadio);
			_runningModeRadioGroup.setSelectionRequired(true);
			// Whenever the selection changes, the settings box is shown or hidden and laid out
			// again.
			_runningModeRadioGroup.addListener(Events.Change,
					new Listener<FieldEvent>() {
						@Override
						public void handleEvent(FieldEvent event) {
							_schedulerSettingBox
									.setVisible(_runningModeRadioGroup.getValue() == _onceRadio);
							_schedulerSettingBox.layout();
						}
					});

			this.add(_runningModeRadioGroup);

			this.add(_schedulerSettingBox);
			// Fires Change by hand so the box's starting visibility matches the default selection,
			// which hides it while "run now" is selected.
			_runningModeRadioGroup.fireEvent(Events.Change, new FieldEvent(
					_runningModeRadioGroup));
			this.layout();
		}

		public void setTaskTriggerData(TaskTriggerData taskTriggerData) {
			// Null data or a plain TaskTriggerDataNow keeps the run-now default. The check
			// compares exact classes, so a subclass of TaskTriggerDataNow would still switch to
			// "once".
			if (taskTriggerData != null && TaskTriggerDataNow.class != taskTriggerData.getClass()) {
				_schedulerSettingBox.setTriggerData(taskTriggerData);
				_onceRadio.setValue(true);
				_schedulerSettingBox.setVisible(true);
			}
		}

		/**
		 * "Run now" yields the shared TaskTriggerData.NOW constant; otherwise the trigger comes
		 * from the once-settings box.
		 */
		public TaskTriggerData getTriggerData() {
			if (_runNowRadio == _runningModeRadioGroup.getValue())
				return TaskTriggerData.NOW;
			return _schedulerSettingBox.getTriggerData();
		}

		/**
		 * No selection raises an error alert and fails. "Once" defers to the settings box's own
		 * check, and "run now" needs nothing further.
		 */
		public boolean checkFields() {
			if (_runningModeRadioGroup == null
					|| _runningModeRadioGroup.getValue() == null) {
				MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal
						.getConstants().configure_schedule(), null);
				return false;
			}
			if (_onceRadio == _runningModeRadioGroup.getValue()) {
				return _schedulerSettingBox.checkFields();
			}
			return true;
		}
	}
}
