/*
 * Lets the user schedule an inventory scan through a targets panel and a scheduler settings panel,
 * with an apply button that sends one scan deployment to the task service. On success the form is
 * replaced by a confirmation with a button that rebuilds the form, and refresh rebuilds it too.
 * Each rebuild creates new panels, so earlier input is not kept.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.CommonConstants;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.ScanSchedulerSettingsPanel;
import com.allarel.task.Deployment;
import com.allarel.task.ScanTask;
import com.allarel.task.Task;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ConfigTargetsPanel;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class SchedulerViewPanel extends InventoryContentPanel {

	public SchedulerViewPanel() {
		super();

		setBodyStyle("padding:10px");
		setScrollMode(Style.Scroll.AUTOY);
		setButtonAlign(Style.HorizontalAlignment.RIGHT);
	}

	public void showContent() {
		// Clears whatever is showing, form or result, before rebuilding with a flow layout.
		removeAll();
		setLayout(new FlowLayout());

		final ConfigTargetsPanel targetsPanel = new ConfigTargetsPanel();
		targetsPanel.setHeadingHtml(AppGlobal.getConstants().select_targets_to_scan());
		UIUtils.attachHelp(targetsPanel.getHeader(), "doc/help/inventory/scheduled_scan.html");
		targetsPanel.setWidth(500);
		targetsPanel.setHeight(300);
		add(targetsPanel);

		final ScanSchedulerSettingsPanel schedulerSettingsPanel = new ScanSchedulerSettingsPanel();
		schedulerSettingsPanel.setBodyBorder(true);
		schedulerSettingsPanel.setWidth(500);
		add(schedulerSettingsPanel);

		Button scan = new Button(CommonConstants.INSTANCE.apply(), new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent event) {
				// The settings are checked only when the targets pass, since && stops at the first
				// false.
				if (targetsPanel.checkFields() && schedulerSettingsPanel.checkFields()) {
					List<TaskTarget> targets = targetsPanel.getTargets();
					TaskTriggerData triggerData = schedulerSettingsPanel.getTriggerData();

					// The deployment holds a single scan task together with the chosen targets and
					// trigger data.
					Deployment deployment = new Deployment();

					List<Task> tasks = new ArrayList<Task>();
					Task task = new ScanTask();
					tasks.add(task);

					deployment.setType((short) 13);

					deployment.setTasks(tasks);
					deployment.setTargets(targets);
					deployment.setTriggerData(triggerData);

					ServiceProvider.getInstance().getTaskService().addDeploy(deployment, new LogoutCallback<String>() {
						@Override
						public void doSuccess(String message) {
							// The form is swapped out only on success.
							showResultPanel();
						}
					});
				}
			}
		});
		scan.setWidth(100);
		add(scan);
		layout();
	}

	/**
	 * Shows the sent message with a button that returns to a fresh form; the fit layout makes that
	 * content fill the panel.
	 */
	private void showResultPanel() {
		removeAll();
		setLayout(new FitLayout());

		LayoutContainer content = new LayoutContainer();
		content.setStyleAttribute("background-color", "white");

		content.addText(AppGlobal.getMessages().command_sent());

		content.add(new Button(AppGlobal.getConstants().scan_more(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent event) {
				showContent();
			}
		}));

		add(content);
		layout();
	}

	public void refresh() {
		showContent();
	}
}
