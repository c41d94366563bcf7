/*
 * Lists ticket labels in a grid on the main side of a split panel, with an add/edit label panel on
 * the secondary side. Dragging rows reorders them and sends the new order to the label service.
 * Clicking a row loads that label into the side panel for editing, and a row may carry a delete
 * link. After an add or delete succeeds, the main tabs' "labels" data is set to "false" and the
 * list is reloaded from the server; sortLabelsCallback, addLabelCallback and deleteLabelCallback
 * are protected hooks that subclasses can extend.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.dnd.DND;
import com.extjs.gxt.ui.client.dnd.GridDragSource;
import com.extjs.gxt.ui.client.dnd.GridDropTarget;
import com.extjs.gxt.ui.client.event.DNDEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Format;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.TicketLabel;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicketLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LabelManagePanel extends SplitPanel {
	private Grid<BeanModel> labelGrid;
	/**
	 * Assigned at the end of the constructor; the row listener reads it only when a row is
	 * pressed.
	 */
	private AddLabelPanel _addLabelPanel;
	public LabelManagePanel() {
		setSecondarySize(240);
		setStyleAttribute("background-color", "white");
		setStyleAttribute("margin", "1px");
		
		ListStore<BeanModel> store = new ListStore<BeanModel>();
		
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		RowNumberer rowNumberer = new RowNumberer();
		configs.add(rowNumberer);
		
		ColumnConfig configIcon = new ColumnConfig("icon", "", 26);
		configIcon.setRenderer(new GridCellRenderer<BeanModel>(){
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid){
				final ModelTicketLabel md = (ModelTicketLabel) model.getBean();
				StringBuilder buffer = new StringBuilder();
				// The badge is 14 by 14 pixels: a 1px top strip, a 12px (h - 2) middle block
				// holding the letter, and a 1px bottom strip. The two strips are inset by 1px on
				// each side so the corners look cut.
				int w = 14;
				int h = 14;
				String color = md.getTicketLabel().getColor();
				// Labels without a color are drawn in green.
				if (color == null) color = "rgb(0,128,0)";
				String fontLetter = "S";
				// Font 0, 1 and 2 map to S, M and L; any other value keeps the default S.
				switch(md.getTicketLabel().getFont())
				{
					case 0:
						fontLetter = "S";
						break;
					case 1:
						fontLetter = "M";
						break;
					case 2:
						fontLetter = "L";
						break;
				}
				buffer.append("<div style=\"width:").append(w).append(";height:").append(h).append(";overflow:hidden").append("\">");
				buffer.append("<div style=\"height:1px;margin:0px 1px;overflow:hidden").append(";background-color:").append(color).append("\"></div>");
				buffer.append("<div style=\"height:").append(h - 2).append(";overflow:hidden;text-align:center;background-color:").append(color).append("\">");
				buffer.append("<div style=\"color:white;font-size:10px;line-height:12px;text-align:center\">").append(fontLetter).append("</div>");
				buffer.append("</div>");
				buffer.append("<div style=\"height:1px;overflow:hidden;margin:0px 1px").append(";background-color:").append(color).append("\"></div>");
				buffer.append("</div>");
				
				return buffer.toString();
			}
		});
		configs.add(configIcon);
		
		ColumnConfig configName = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 200);
		configName.setRenderer(new GridCellRenderer<BeanModel>(){
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid){
				final ModelTicketLabel md = (ModelTicketLabel) model.getBean();
				// Both the color and the name are HTML-encoded before going into the markup, so
				// the name is shown as text in its own color.
				return "<span style=\"color:" + Format.htmlEncode(md.getTicketLabel().getColor()) + "\">" + Format.htmlEncode(md.getTicketLabel().getName()) + "</span>";
			}
		});
		configs.add(configName);
		
		ColumnConfig configAction = new ColumnConfig("action", "", 60);
		configAction.setRenderer(new GridCellRenderer<BeanModel>(){
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid){
				final ModelTicketLabel md = (ModelTicketLabel) model.getBean();
				
				// Only root or admin users get a delete link for global labels; other users see a
				// gray global marker instead.
				if (md.getGlobal() && !AppGlobal.isRoot() && !AppGlobal.isAdmin()) {
					return "<span style=\"font-size:10px;color:gray\">" + AppGlobal.getAppConstants().global() + "</span>";
				}
				else {
					// Returning a widget rather than a string lets the grid place a live Anchor
					// whose click handler deletes this row's label.
					Anchor lnk = new Anchor(AppGlobal.getAppConstants().txtDelete());
					lnk.addClickHandler(new ClickHandler() {
						public void onClick(ClickEvent clickEvent) {
							deleteLabel(md.getTicketLabel());
						}
					});
					return lnk;
				}
			}
		});
		configs.add(configAction);
		
		ColumnModel cm = new ColumnModel(configs);
		
		labelGrid = new Grid<BeanModel>(store, cm);
		labelGrid.addPlugin(rowNumberer);
		labelGrid.setHideHeaders(true);
		labelGrid.setBorders(false);
		labelGrid.setLoadMask(true);
		labelGrid.setAutoExpandColumn("name");
		labelGrid.setStripeRows(true);
		setMainWidget(labelGrid);
		
		// The grid is both drag source and drop target so rows can be dragged within it; INSERT
		// feedback marks the gap between rows.
		new GridDragSource(labelGrid);
		GridDropTarget target = new GridDropTarget(labelGrid){
			@Override
			protected void onDragDrop(DNDEvent e) {
				// The superclass moves the rows in the store first, so sortLabels reads the order
				// as it is after the drop.
				super.onDragDrop(e);
				sortLabels();
			}
		};
		target.setAllowSelfAsSource(true);
		target.setFeedback(DND.Feedback.INSERT);
		
		labelGrid.addListener(Events.RowMouseDown, new Listener<GridEvent>(){
			public void handleEvent(GridEvent gridEvent) {
				BeanModel bm = (BeanModel)gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
				ModelTicketLabel md = (ModelTicketLabel)bm.getBean();
				// Loads the pressed row's label into the side panel for editing.
				_addLabelPanel.loadLabel(md.getTicketLabel());
			}
		});
		labelGrid.addListener(Events.Resize, new Listener<GridEvent>(){
			public void handleEvent(GridEvent gridEvent){
				// Re-renders the rows, but not the header, after each resize.
				labelGrid.getView().refresh(false);
			}
		});
		
		loadLabels();
		
		_addLabelPanel = new AddLabelPanel() {
			@Override
			protected void addLabelCallback(TicketLabel label) {
				LabelManagePanel.this.addLabelCallback(label);
			}
		};
		_addLabelPanel.setBorders(false);
		_addLabelPanel.setBodyBorder(false);
		setSecondaryWidget(_addLabelPanel);
	}
	
	private void sortLabels(){
		// Maps each label ID to its 1-based row position. Because index is incremented before each
		// put, rows A, B, C give {A:1, B:2, C:3}.
		HashMap<Long, Short> key2index = new HashMap<Long, Short>();
		short index = 0;
		int count = labelGrid.getStore().getCount();
		for (int i = 0; i < count; i++){
			BeanModel bm = labelGrid.getStore().getAt(i);
			ModelTicketLabel md = (ModelTicketLabel)bm.getBean();
			Long id = md.getTicketLabel().getID();
			index++;
			key2index.put(id, index);
		}
		
		ServiceProvider.getInstance().getLabelService().sortLabels(key2index, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable){
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(String s){
				// Only "succeed" counts as success. Any other reply shows the move-failed alert,
				// and the grid keeps the dropped order without reloading.
				if ("succeed".equals(s)){
					sortLabelsCallback();
				}
				else{
					AppGlobal.alert(AppGlobal.getAppConstants().moveLabelsFailed());
				}
			}
		});
	}
	
	private void loadLabels(){
		// Clearing the store first means a failed call or an empty result leaves the grid empty.
		labelGrid.getStore().removeAll();
		ServiceProvider.getInstance().getLabelService().getLabels(new LogoutCallback<ArrayList<TicketLabel>>(){
			@Override
			public void onFailure(Throwable throwable){
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(ArrayList<TicketLabel> ticketLabels){
				if (ticketLabels != null && ticketLabels.size() > 0){ // fill the labels view.
					BeanModelReader bmr = new BeanModelReader();
					List<ModelTicketLabel> mdLabels = new ArrayList<ModelTicketLabel>();
					// The service returns plain TicketLabel objects, so each one is wrapped in a
					// ModelTicketLabel before BeanModelReader turns them into grid rows.
					for (TicketLabel label : ticketLabels){
						ModelTicketLabel md = new ModelTicketLabel();
						md.setTicketLabel(label);
						mdLabels.add(md);
					}
					ListLoadResult result = bmr.read(null, mdLabels);
					labelGrid.getStore().add(result.getData());
				}
			}
		});
	}
	
	protected void sortLabelsCallback() {}
	
	protected void addLabelCallback(TicketLabel label) {
		// Sets the main tabs' "labels" data to "false", then reloads the list so the new label
		// shows.
		HelpDesk.getMainPanel().getMainTabs().setData("labels", "false");
		loadLabels();
	}
	
	protected void deleteLabelCallback() {
		HelpDesk.getMainPanel().getMainTabs().setData("labels", "false");
		// Clears any edit in progress in the side panel, which may still hold the deleted label.
		_addLabelPanel.cancelModify();
		loadLabels();
	}
	
	private void deleteLabel(TicketLabel label){
		// Nothing is sent if the user cancels the prompt.
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) return;
		
		ServiceProvider.getInstance().getLabelService().deleteLabel(label, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable){
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(String s){
				if ("succeed".equals(s)){
					deleteLabelCallback();
				}
				else{
					AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
				}
			}
		});
	}
}
