/*
 * Runs a modal four-step wizard that collects a deployment's name and description, its tasks, its
 * targets and its schedule, then submits it to the task service. The constructors call init to
 * create the four step panels, may fill them from an existing Deployment, and then call
 * buildContent, which puts the panels on the cards of a WizardPanel under a header of step labels
 * and arrows. STEPS, _labelFields and _arrowImages share one index, so moving between steps
 * highlights the label and the arrow by that index. On finish, panel values are copied into the
 * held Deployment, sent asynchronously, and the window closes before the reply arrives. Subclasses
 * decide what to do on success or failure.
 */
package com.allarel.web.client.task;

import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.web.client.AddedTasksPanel;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ConfigTargetsPanel;
import com.allarel.web.client.SchedulerSettingsPanel;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.WizardPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskWizardWindow extends Window {

    /**
     * Index i labels the card STEPS[i], and the header lays these out in this order with an arrow
     * between each pair.
     */
    private LabelField[] _labelFields = {
            new LabelField(AppGlobal.getConstants().task_name()),
            new LabelField(AppGlobal.getConstants().add_tasks()),
            new LabelField(AppGlobal.getConstants().configure_target()),
            new LabelField(AppGlobal.getConstants().configure_schedule())};
    /**
     * Three arrows sit between the four labels: arrow i follows label i, so reaching step n turns
     * arrow n-1 green.
     */
    private Image[] _arrowImages = {new Image(), new Image(), new Image()};
    private static String[] STEPS = {"GeneralInfo", "AddMoreTask", "ConfigTargets", "ConfigScheduler"};

    private TaskGeneralInfoPanel _infoPanel;
    private AddedTasksPanel _addTaskPanel;
    private ConfigTargetsPanel _targetsPanel;
    private SchedulerSettingsPanel _schedulerSettingsPanel;
    /**
     * This is the object that onFinish fills and submits; the second constructor swaps in a given
     * deployment, so an edit writes into that same instance.
     */
    private Deployment _deployment = new Deployment();

    /**
     * Shared window setup; it is private so every public constructor also sets the heading, builds
     * the panels and builds the content.
     */
    private TaskWizardWindow() {
        setStyleName("task-wizard");
        setModal(true);
        setLayout(new FitLayout());
        setSize(740, 500);
    }

    public TaskWizardWindow(String heading) {
        this();
        setHeadingHtml(heading);

        init();
        buildContent();

        layout();
    }

    /**
     * Pre-filling has to sit between init, which creates the panels, and buildContent, which adds
     * them as cards. A null deployment keeps the fresh Deployment, so the wizard then acts like
     * the one-argument constructor.
     */
    public TaskWizardWindow(String heading, Deployment deployment) {
        this();
        setHeadingHtml(heading);

        init();
        if (deployment != null) {
            _deployment = deployment;
            _infoPanel.setDeployName(_deployment.getName());
            _infoPanel.setDescription(_deployment.getDescription());
            _addTaskPanel.setTasks(_deployment.getTasks());
            _targetsPanel.setTaskTarget(_deployment.getTargets());
            _schedulerSettingsPanel.setTaskTriggerData(_deployment.getTriggerData());
        }
        buildContent();

        layout();
    }

    private void init() {
        _infoPanel = new TaskGeneralInfoPanel();
        _infoPanel.setHeight(400);
        _infoPanel.setBodyBorder(false);

        _addTaskPanel = new AddedTasksPanel();
        _addTaskPanel.setHeight(300);
        _addTaskPanel.setBodyBorder(false);
        _targetsPanel = new ConfigTargetsPanel();
        _targetsPanel.setHeight(300);
        _targetsPanel.setBodyBorder(false);
        _schedulerSettingsPanel = new SchedulerSettingsPanel();
        _schedulerSettingsPanel.setBodyBorder(false);
        _schedulerSettingsPanel.setHeight(400);
        _schedulerSettingsPanel.setScrollMode(Style.Scroll.AUTOY);

        initImagesFields();
    }

    private void initImagesFields() {
        for (Image image : _arrowImages) {
            image.setUrl("./img/tools/arrow_right_blue.png");
            image.setSize("22px", "22px");
        }
    }

    /**
     * Every label is cleared first so that only one label carries the activeLabel style at a time.
     */
    private void activeLabel(LabelField activeLabel) {
        recoverNavLabelStatus();
        activeLabel.setStyleName("activeLabel");
    }

    private void recoverNavLabelStatus() {
        for (LabelField labelField : _labelFields) {
            labelField.removeStyleName("activeLabel");
        }
    }

    /**
     * All arrows go back to blue before one turns green, so arrows for earlier steps are not kept
     * green.
     */
    private void activeArrow(Image image) {
        recoverArrowStatus();
        image.setUrl("./img/tools/arrow_right_green.png");
    }

    private void recoverArrowStatus() {
        for (Image img : _arrowImages) {
            img.setUrl("./img/tools/arrow_right_blue.png");
        }
    }

    private void buildContent() {
        WizardPanel wizardPanel = new WizardPanel() {
            // the cards are created and added by the enclosing window
            public void init() {
            }

            // Highlights the label whose STEPS entry equals currentID and the arrow leading into
            // it. At index 0 there is no incoming arrow, so all arrows are reset. An ID not in
            // STEPS changes nothing.
            public void onPrevious(String currentID) {
                for (int i = 0; i < STEPS.length; i++) {
                    if (currentID.equals(STEPS[i])) {
                        activeLabel(_labelFields[i]);
                        if (i == 0) {
                            recoverArrowStatus();
                        } else {
                            activeArrow(_arrowImages[i - 1]);
                        }
                        break;
                    }
                }
            }

            // Only the panel of the current step is validated, and a failed check returns false to
            // stay put. For example, from "AddMoreTask" (index 1) nextIdx is 2: arrow 1 turns
            // green, label 2 is highlighted and "ConfigTargets" is shown. The last step and
            // unknown IDs return false, because finishing is left to onFinish.
            public boolean onNext(String currentID) {
                int nextIdx = -1;
                if (STEPS[0].equals(currentID)) {
                    nextIdx = 1;
                    if (!_infoPanel.checkFields()) {
                        return false;
                    }
                } else if (STEPS[1].equals(currentID)) {
                    nextIdx = 2;
                    if (!_addTaskPanel.checkFields()) {
                        return false;
                    }
                } else if (STEPS[2].equals(currentID)) {
                    nextIdx = 3;
                    if (!_targetsPanel.checkFields()) {
                        return false;
                    }
                } else {
                    return false;
                }
                activeArrow(_arrowImages[nextIdx - 1]);
                activeLabel(_labelFields[nextIdx]);
                showCard(STEPS[nextIdx]);
                return true;
            }

            public boolean onFinish(String lastID) {
                // Only the schedule panel is checked here; the earlier panels were checked when
                // the user moved past them with onNext.
                if (!_schedulerSettingsPanel.checkFields()) {
                    return false;
                }

                String deployName = _infoPanel.getDeployName();
                String desc = _infoPanel.getDescription();
                TaskTriggerData taskTriggerData = _schedulerSettingsPanel.getTriggerData();
                _deployment.setName(deployName);
                _deployment.setDescription(desc);
                List<Task> tasks = _addTaskPanel.getTasks();
                _deployment.setTasks(tasks);
                _deployment.setTriggerData(taskTriggerData);
                // The targets go into a new list, so the deployment does not hold the panel's own
                // list object.
                List<TaskTarget> targets = new ArrayList<TaskTarget>();
                targets.addAll(_targetsPanel.getTargets());
                _deployment.setTargets(targets);
                _deployment.setType((short) 0);
                // The reply comes after the window has been closed. Only the exact string
                // "succeed" counts as success; any other string, null included, goes to
                // doOnFailured, and transport errors go to doOnException.
                ServiceProvider.getInstance().getTaskService().addDeploy(_deployment, new AsyncCallback<String>() {
                    public void onFailure(Throwable throwable) {
                        doOnException(throwable);
                    }

                    public void onSuccess(String wsResult) {
                        if ("succeed".equals(wsResult)) {
                            doOnSucceeded();
                        } else {
                            doOnFailured();
                        }
                    }
                });
                // The window is closed here directly, and false is returned whatever the service
                // later answers.
                closeWindow();
                return false;
            }

            public void onCancel(String currentID) {
                closeWindow();
            }
        };

        // The header holds the icon, the title and the step hint row, and is given a size of 120.
        wizardPanel.setHeader(createHeaderPanel(), 120);

        wizardPanel.addCard(STEPS[0], _infoPanel);
        wizardPanel.addCard(STEPS[1], _addTaskPanel);
        wizardPanel.addCard(STEPS[2], _targetsPanel);
        wizardPanel.addCard(STEPS[3], _schedulerSettingsPanel);
        // The wizard starts on the first card with the first label highlighted and all arrows
        // still blue.
        wizardPanel.showCard(STEPS[0]);
        activeLabel(_labelFields[0]);

        add(wizardPanel);
    }

    private void closeWindow() {
        hide();
    }

    /**
     * must be override.
     */
    abstract public void doOnSucceeded();

    abstract public void doOnFailured();

    /**
     * This is the default reaction to a failed call, and subclasses may override it; the alert
     * shows the throwable's string form.
     */
    public void doOnException(Throwable throwable) {
        MessageBox.alert(AppGlobal.getConstants().error(), "Exception: " + throwable + "???", null);
    }

    private ContentPanel createHeaderPanel() {
        ContentPanel contentPanel = new ContentPanel();
        contentPanel.setHeaderVisible(false);
        contentPanel.setBodyBorder(false);
        contentPanel.setLayout(new RowLayout());
        contentPanel.setStyleName("wizard-config-header");

        HorizontalPanel panel = new HorizontalPanel();
        Image iconImg = new Image();
        iconImg.setUrl("./img/task/task.jpg");
        panel.add(iconImg);
        LabelField label = new LabelField(AppGlobal.getConstants().add_tasks_to_be_deployed());
        label.setStyleName("wizard-config-header-label");
        panel.add(label);
        contentPanel.add(panel);

        HorizontalPanel stepsHintPanel = new HorizontalPanel();
        stepsHintPanel.setSpacing(10);
        stepsHintPanel.setStyleAttribute("margin", "10px");
        stepsHintPanel.setVerticalAlign(Style.VerticalAlignment.MIDDLE);

        // Labels and arrows are interleaved as label0, arrow0, label1, arrow1, label2, arrow2,
        // label3, so the last label has no arrow after it.
        for (int i = 0; i < _labelFields.length; i++) {
            stepsHintPanel.add(_labelFields[i]);
            if (i < (_labelFields.length - 1)) {
                stepsHintPanel.add(_arrowImages[i]);
            }
        }
        contentPanel.add(stepsHintPanel);
        return contentPanel;
    }
}
