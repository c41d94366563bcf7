/*
 * Serves as a button listener that deletes the deployments selected in a grid after the user
 * confirms. A click checks that a grid exists with a selection, asks for confirmation, then
 * collects deployment IDs from the selected rows' DeployModel beans and sends them to the task
 * service. Only a "succeed" reply counts as success and calls the subclass's doOnSuccess; other
 * replies and call failures go to hooks that show an alert by default.
 */
package com.allarel.web.client;

import com.allarel.web.client.task.DeployModel;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class RemoveDeploymentSelectionAction<E extends ComponentEvent> extends SelectionListener<E> {

	private Grid<BeanModel> _grid;

	public RemoveDeploymentSelectionAction(Grid<BeanModel> grid) {
		_grid = grid;
	}

    /**
     * A null grid or an empty selection makes the click do nothing, without any message.
     */
    public boolean validateRemoveCondition() {
        return (_grid != null && _grid.getSelectionModel().getSelectedItems().size() > 0);
    }

	@Override  
    public void componentSelected(final E event) {
		if (validateRemoveCondition()) {
	    	MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), getRemoveDeploymentListener());
		}
	}

    public abstract void doOnSuccess();

    public void doOnException() {
        MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_remove(), null);
    }

    public void doOnFailure() {
    	MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_remove(), null);
    }

	private Listener<MessageBoxEvent> getRemoveDeploymentListener() {
		return new Listener<MessageBoxEvent>() {
			public void handleEvent(MessageBoxEvent event) {
				Button btn = event.getButtonClicked();
				
				if ("yes".equals(btn.getItemId())) {
					// The selection is read again when the user confirms, so rows chosen at that
					// moment are deleted.
					List<BeanModel> selected = _grid.getSelectionModel().getSelectedItems();

					List<Long> selectedIDs = new ArrayList<Long>();

					for (BeanModel bm : selected) {
						// Each selected row's bean is cast to DeployModel.
						DeployModel dm = (DeployModel)bm.getBean();
						selectedIDs.add(dm.getDeploymentID());
					}

					ServiceProvider.getInstance().getTaskService().deleteDeployments(selectedIDs, new AsyncCallback<String>() {
						// Call failures and unexpected replies go to separate hooks so subclasses
						// can treat them differently.
						public void onFailure(Throwable throwable) {
							doOnException();
						}

						public void onSuccess(String s) {
							if ("succeed".equals(s)) {
								doOnSuccess();
							} else {
								doOnFailure();
							}
							
						}
					});
				}
			}
		};
	}
}
