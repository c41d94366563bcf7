/*
 * Builds a modal three-step wizard window from a caller-supplied restriction panel, a computer
 * selector and a scheduler panel. Next moves from the restriction card to the target card and then
 * to the schedule card, and each move happens only after that card's check passes. Finish
 * validates the schedule and builds one Deployment from the selected computers, the trigger data,
 * and the subclass's tasks and deployment type. It sends the deployment to the task service and
 * hides the window without waiting for the reply. Subclasses supply getTasks and getDeploymentType
 * and may override doOnSuccess or doOnFailure, which run when the asynchronous call returns.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.AgentsTarget;
import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskTarget;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ComputerSelector;
import com.allarel.web.client.SchedulerSettingsPanel;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.WizardPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class AddRestrictionWindow <D extends AddRestrictionPanel> extends Window{

	private D _addRestrictionPanel;
	/**
	 * Card IDs in wizard order; onNext finds the next card by index into this array, so the array
	 * order is the step order.
	 */
	private static final String STEPS[] ={"restriction", "target", "schedule"};

	public AddRestrictionWindow(D addRestrictionPanel){
		_addRestrictionPanel = addRestrictionPanel;
		buildUI();
	}

	private void buildUI(){
		setLayout(new FitLayout());
		setSize(700, 520);
		setModal(true);

		final ComputerSelector selector = new ComputerSelector();
		selector.layout();

		final SchedulerSettingsPanel schedulerSettingsPanel = new SchedulerSettingsPanel();
		schedulerSettingsPanel.setHeight(660);
		schedulerSettingsPanel.setScrollMode(Style.Scroll.AUTOY);

		WizardPanel wizard = new WizardPanel(){
			@Override
			protected void init() {
			}

			@Override
			public void onPrevious(String currentID) {
			}

			@Override
			public boolean onNext(String currentID) {
				// Stays -1 only in the final branch, which returns before showCard, so showCard
				// always gets index 1 or 2.
				int nextIndex = -1;
				if(STEPS[0].equals(currentID)){
					nextIndex = 1;
					if(!_addRestrictionPanel.checkFields()){
						return false;
					}
				}else if(STEPS[1].equals(currentID)){
					nextIndex = 2;
					if(selector.getSelectedComputers().isEmpty()){
						MessageBox.alert(AppGlobal.getConstants().warning(),
								AppGlobal.getMessages().no_device_selected(), null);
						return false;
					}
				}else{
					// The schedule card, or any unknown ID, has no next step; completing the
					// wizard goes through onFinish instead.
					return false;
				}
				showCard(STEPS[nextIndex]);
				layout();
				return true;
			}

			@Override
			public boolean onFinish(String lastID) {
				if(!schedulerSettingsPanel.checkFields()){
					return false;
				}
				AgentsTarget target = selector.getSelectedComputers();
				List<TaskTarget> targets = new ArrayList<TaskTarget>();
				targets.add(target);
				Deployment deploy = new Deployment();
				deploy.setType(getDeploymentType());// produce different type of operations here
				deploy.setTargets(targets);
				deploy.setTriggerData(schedulerSettingsPanel.getTriggerData());
				List<Task> tasks = getTasks(_addRestrictionPanel);
				
				deploy.setTasks(tasks);
				deploy.setTargets(targets);
				
				// The call is asynchronous, so closeWindow below runs first and the callbacks fire
				// after the window is already hidden.
				ServiceProvider.getInstance().getTaskService().addDeploy(deploy, 
						new AsyncCallback<String>(){

					@Override
					public void onFailure(Throwable throwable) {
						doOnFailure();
					}

					@Override
					public void onSuccess(String result) {
						doOnSuccess();
					}
					
				});
				closeWindow();
				return true;
			}

			@Override
			public void onCancel(String currentID) {
				closeWindow();
			}
		};
		// These IDs must match STEPS, because onNext and showCard look up cards by these strings.
		wizard.addCard(STEPS[0], _addRestrictionPanel);
		wizard.addCard(STEPS[1], selector);
		wizard.addCard(STEPS[2], schedulerSettingsPanel);
		wizard.showCard(STEPS[0]);
		add(wizard);
		layout();
	}

	private void closeWindow(){
		hide();
	}
	
	public abstract List<Task> getTasks(D addRestrictionPanel);
	
	public abstract short getDeploymentType();
	
	public void doOnSuccess(){
		Info.display("addSuccess", "succeeded.");
	}
	
	public void doOnFailure(){
		Info.display("addDeploy", "failed.");
	}
}
