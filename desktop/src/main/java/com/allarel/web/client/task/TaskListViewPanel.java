/*
 * Abstract single-select icon list. A subclass supplies the store, each record is drawn by a fixed
 * HTML template, and picking an item passes its ActionIconModel to the onSelect hook. getAction
 * also returns the current selection whenever a caller asks.
 */
package com.allarel.web.client.task;

import com.allarel.web.client.ActionIconModel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.ListViewSelectionModel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

public abstract class TaskListViewPanel extends ContentPanel {

	private ListView<BeanModel> _taskListView;

	public TaskListViewPanel() {
		super();
		setLayout(new FitLayout());
		setHeaderVisible(false);
		setBorders(false);
		// buildUI runs inside this constructor and calls getStore. A subclass's getStore therefore
		// runs before that subclass's own field initializers and constructor body.
		buildUI();
		layout();

	}

	private void buildUI() {
		_taskListView = new ListView<BeanModel>();
		ListViewSelectionModel<BeanModel> selectionModel = new ListViewSelectionModel<BeanModel>();
		selectionModel.setSelectionMode(Style.SelectionMode.SINGLE);
		_taskListView.setSelectionModel(selectionModel);
		
		_taskListView.setOverStyle("task-item-over");
		_taskListView.setSelectStyle("task-item-sel");
		
		_taskListView.setStore(getStore());
		_taskListView.setTemplate(getTemplate());
	    // The selector must match the wrapper div that the template emits for each record, so the
	    // view can tie clicks to records.
	    _taskListView.setItemSelector("div.tool-thumb-wrap");

		_taskListView.addListener(Events.Select, new Listener<ListViewEvent<BeanModel>>() {
					public void handleEvent(ListViewEvent<BeanModel> event) {
						BeanModel model = event.getModel();
						// Every bean in the store must be an ActionIconModel, or this cast fails.
						ActionIconModel ac = (ActionIconModel) model.getBean();
						onSelect(ac);
					}
				});

		add(_taskListView);
	}
	
	/**
	 * Does nothing here; subclasses override it to react to a selection.
	 */
	public void onSelect(ActionIconModel actMode){
		
	}

	public abstract ListStore<BeanModel> getStore();

	/**
	 * Each record fills the {description}, {actImg} and {actionName} placeholders from the model
	 * properties of the same names.
	 */
	private native String getTemplate() /*-{
		return ['<tpl><div class=x-view-task>',
				'<tpl for=".">',
				'<div class="tool-thumb-wrap">',
				'<div class="tool-thumb"},">',
				'<span>{description}</span><br/>',
				'<span class="tool-thumb-icon">',
				'<img style="width:32px;height:32px;" src="{actImg}">',
				'</span>',
				'<span>{actionName}</span><br/>',
				'</div></div>', '</tpl>', '</div></tpl>',
				'<div class=x-clear></div>'].join("");
	}-*/;

	
	/**
	 * Returns the selected action, or null when nothing is selected. Any error is shown in an Info
	 * popup, and null is returned.
	 */
	public ActionIconModel getAction(){
		try{
			ListViewSelectionModel<BeanModel> selectionModel=_taskListView.getSelectionModel();
			BeanModel bm=selectionModel.getSelectedItem();	
			if(bm==null)
				return null;
			return (ActionIconModel) bm.getBean();
		}catch (Throwable e) {
			Info.display("<font size=3 color=red>Error</font>", "Get Action"+e);
		}

		return null;
	}
}
