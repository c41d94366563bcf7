/*
 * Runs a four-step modal wizard that collects a deployment's name and description, alert settings,
 * targets and schedule, then submits it to the task service as a deployment with a single task.
 * Both public constructors follow one setup order: base window settings, panel creation in init,
 * optional prefill from an existing deployment, card assembly in buildContent, then layout. The
 * cards are keyed by the STEPS strings, and onNext validates the current card before it shows the
 * next one. Finishing writes all panel values into _deployment, sends it, and leaves the outcome
 * to the subclass callbacks.
 */
package com.allarel.web.client.alert;

import com.allarel.task.AgentConfigTask;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.web.client.ConfigTargetsPanel;
import com.allarel.web.client.SchedulerSettingsPanel;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.WizardPanel;
import com.allarel.web.client.task.TaskGeneralInfoPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class AlertConfigWizardWindow extends Window {
    private TaskGeneralInfoPanel _infoPanel;

    private AlertSettingPanel _alertSettingPanel;

    private ConfigTargetsPanel _targetsPanel;

    private SchedulerSettingsPanel _schedulerSettingsPanel;

    /**
     * Card IDs in wizard order. onNext moves from index i to i + 1, so reordering this array
     * changes both the step order and which panel is validated at each step.
     */
    private static String[] STEPS = {"GeneralInfo", "AlertConfiguration",
            "ConfigTargets", "ConfigScheduler"};

    /**
     * The deployment that onFinish fills and submits. It is a fresh instance for a new
     * configuration and is replaced by the caller's object when editing, so an edit writes back
     * into that same object.
     */
    private Deployment _deployment = new Deployment();

    /**
     * Window settings shared by both public constructors, which chain here first.
     */
    private AlertConfigWizardWindow() {
        setSize(600, 500);
        setLayout(new FitLayout());
        setStyleName("task-wizard");
        setModal(true);
    }

    public AlertConfigWizardWindow(String heading) {
        this();
        setHeadingHtml(heading);
        init();
        buildContent();
        layout();
    }

    /**
     * When deployment is non-null its first task must be an AgentConfigTask, or the cast throws.
     * init must run before the prefill because the panels do not exist until then.
     */
    public AlertConfigWizardWindow(String heading, Deployment deployment) {
        this();
        setHeadingHtml(heading);
        init();

        if (deployment != null) {
            _deployment = deployment;
            _infoPanel.setDeployName(deployment.getName());
            _infoPanel.setDescription(deployment.getDescription());
            _targetsPanel.setTaskTarget(deployment.getTargets());
            _schedulerSettingsPanel
                    .setTaskTriggerData(deployment.getTriggerData());
            AgentConfigTask agentConfigTask = (AgentConfigTask) deployment
                    .getTasks().get(0);
            _alertSettingPanel.setAlertSettings(agentConfigTask
                    .getAlertSettings());
        }
        buildContent();
        layout();
    }

    private void init() {
        _infoPanel = new TaskGeneralInfoPanel();
        _infoPanel.setAutoHeight(true);
        _infoPanel.setBodyBorder(false);

        _alertSettingPanel = new AlertSettingPanel();
        _alertSettingPanel.setAutoHeight(true);
        _alertSettingPanel.setBodyBorder(false);

        _targetsPanel = new ConfigTargetsPanel();
        _targetsPanel.setHeight(400);
        _targetsPanel.setBodyBorder(false);
        _targetsPanel.setBorders(false);

        _schedulerSettingsPanel = new SchedulerSettingsPanel();
        _schedulerSettingsPanel.setAutoHeight(true);
        _schedulerSettingsPanel.setBodyBorder(false);
    }

    /**
     * Wires validation and submission into a WizardPanel, adds the four panels as cards and starts
     * on the general info card.
     */
    private void buildContent() {
        WizardPanel wizardPanel = new WizardPanel() {

            public void init() {
            }

            public void onCancel(String currentID) {
                closeWindow();
            }

            // Only the first three cards can advance. From the scheduler card or an unknown ID it
            // returns false without changing cards. For example, on AlertConfiguration it
            // validates the alert settings and, if they pass, shows ConfigTargets.
            public boolean onNext(String currentID) {
                int nextIdx;

                if (STEPS[0].equals(currentID)) {
                    nextIdx = 1;
                    if (!_infoPanel.checkFields())
                        return false;
                } else if (STEPS[1].equals(currentID)) {
                    nextIdx = 2;
                    if (!_alertSettingPanel.validateFields())
                        return false;

                } else if (STEPS[2].equals(currentID)) {
                    nextIdx = 3;
                    if (!_targetsPanel.checkFields())
                        return false;

                } else {
                    return false;
                }

                showCard(STEPS[nextIdx]);
                return true;
            }

            public void onPrevious(String currentID) {
            }

            // The alert settings are checked again further down because they become the
            // deployment's only task.
            public boolean onFinish(String lastID) {
                if (!_schedulerSettingsPanel.checkFields())
                    return false;

                String deploymentName = _infoPanel.getDeployName();
                String desc = _infoPanel.getDescription();
                TaskTriggerData triggerData = _schedulerSettingsPanel
                        .getTriggerData();
                _deployment.setName(deploymentName);
                _deployment.setDescription(desc);
                List<Task> tasks = new ArrayList<Task>();
                AgentConfigTask task = new AgentConfigTask();
                if (_alertSettingPanel.validateFields()) {
                    task.setAlertSettings(_alertSettingPanel.getAlertSettings());
                } else {
                    return false;
                }
                tasks.add(task);
                _deployment.setTasks(tasks);
                _deployment.setTriggerData(triggerData);

                List<TaskTarget> targets = new ArrayList<TaskTarget>();
                targets.addAll(_targetsPanel.getTargets());
                _deployment.setTargets(targets);
                // Type code 11 is the same code the alert configuration grid filters by when it
                // loads deployments.
                _deployment.setType((short) 11);

                ServiceProvider.getInstance().getTaskService().addDeploy(
                        _deployment, new AsyncCallback<String>() {
                            public void onSuccess(String result) {
                                // Any reply other than the exact string succeed, including null,
                                // counts as a failure.
                                if ("succeed".equals(result))
                                    doOnSucceeded();
                                else
                                    doOnFailured();
                            }

                            public void onFailure(Throwable throwable) {
                                doOnException(throwable);
                            }

                        });

                // The window is hidden right after the request is sent, before the reply arrives,
                // so the callbacks run with the window already closed. The method then returns
                // false.
                closeWindow();

                return false;
            }
        };

        wizardPanel.addCard(STEPS[0], _infoPanel);
        wizardPanel.addCard(STEPS[1], _alertSettingPanel);
        wizardPanel.addCard(STEPS[2], _targetsPanel);
        wizardPanel.addCard(STEPS[3], _schedulerSettingsPanel);
        wizardPanel.showCard(STEPS[0]);
        wizardPanel.setScrollMode(Style.Scroll.AUTO);

        add(wizardPanel);
    }

    private void closeWindow() {
        hide();
    }

    public abstract void doOnSucceeded();

    public abstract void doOnFailured();

    public abstract void doOnException(Throwable throwable);
}
