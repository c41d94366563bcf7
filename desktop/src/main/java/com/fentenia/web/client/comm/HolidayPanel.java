/*
 * Shows the holidays from the main service in a checkbox grid and lets the user add one through a
 * dialog, or delete one or many after a confirm prompt. The constructor builds the toolbar,
 * columns and grid, then calls initData, which clears the store and refills it from an
 * asynchronous call. Adding and removing both end, on success, by calling initData again, so the
 * grid shows the server's list rather than rows edited locally.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.Holiday;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelHoliday;

import java.util.ArrayList;
import java.util.List;

public class HolidayPanel extends LayoutContainer{
	private Grid<BeanModel> grid;
	/**
	 * Created anew on every add. It is kept as a field because the add panel's submit callback is
	 * built before the dialog exists and must reach the dialog to hide it.
	 */
	private ConfirmDialog confirmDialogAddHoliday;
	
	public HolidayPanel(){
		setStyleAttribute("margin", "3px");
		setLayout(new FitLayout());
		setScrollMode(Style.Scroll.AUTO);
		
		ContentPanel panel = new ContentPanel(new FitLayout());
		ToolBar toolbar = new ToolBar();
		Button btnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>(){
			public void componentSelected(ButtonEvent buttonEvent) {
				addHoliday();
			}
		});
		btnAdd.setIconStyle("icon-btn-add");
		toolbar.add(btnAdd);
		
		Button btnRemove = new Button(AppGlobal.getAppConstants().txtRemove(), new SelectionListener<ButtonEvent>(){
			public void componentSelected(ButtonEvent buttonEvent) {
				removeHolidays();
			}
		});
		btnRemove.setIconStyle("icon-btn-remove");
		toolbar.add(btnRemove);
		panel.setTopComponent(toolbar);
		panel.setHeaderVisible(false);
		
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		// The same object serves as the selection model, the first column and a plugin;
		// removeHolidays reads its selected rows.
		CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
		configs.add(selectionModel.getColumn());
		
		ColumnConfig configDate = new ColumnConfig("date", AppGlobal.getAppConstants().date(), 80);
		configs.add(configDate);
		ColumnConfig configDescription = new ColumnConfig("description", AppGlobal.getAppConstants().labelDescription(), 220);
		configs.add(configDescription);
		
		// Rendered as a checkbox column bound to each bean's "repeat" property.
		CheckColumnConfig configRepeat = new CheckColumnConfig("repeat", AppGlobal.getAppConstants().repeatYearly(), 90);
		configs.add(configRepeat);
		
		// Per-row delete icon: the clicked row's bean is unwrapped to its Holiday and deleted on
		// its own, after the same confirm prompt the toolbar button uses.
		RowAction actDelete = new RowAction("./img/hd/icon_delete.gif"){
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex());
				ModelHoliday md = (ModelHoliday)bm.getBean();
				removeHoliday(md.getHoliday());
			}
		};
		configs.add(actDelete);
		
		ListStore<BeanModel> store = new ListStore<BeanModel>();
		ColumnModel cm = new ColumnModel(configs);
		
		grid = new Grid<BeanModel>(store, cm);
		grid.setAutoExpandColumn("description");
		grid.setSelectionModel(selectionModel);
		// Both the selection model and the row action are also added as plugins so that they are
		// bound to this grid.
		grid.addPlugin(selectionModel);
		grid.addPlugin(actDelete);
		
		panel.add(grid);
		
		add(panel);
		
		initData();
	}
	
	/**
	 * Because the store is cleared before the request, the grid stays empty if the call fails or
	 * returns null or an empty list.
	 */
	private void initData(){
		grid.getStore().removeAll();
		ServiceProvider.getInstance().getMainService().getHolidays(new LogoutCallback<ArrayList<ModelHoliday>>(){
			@Override
			public void onFailure(Throwable throwable){
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(ArrayList<ModelHoliday> holidays){
				if (holidays != null && holidays.size() > 0){
					BeanModelReader bmr = new BeanModelReader();
					// BeanModelReader wraps each ModelHoliday in a BeanModel so the columns can
					// read date, description and repeat by property name.
					ListLoadResult loadResult = bmr.read(null, holidays);
					grid.getStore().add(loadResult.getData());
				}
			}
		});
	}
	
	private void addHoliday(){
		final AddHolidayPanel addPanel = new AddHolidayPanel(){
			@Override
			protected void submitCallback(){
				// Reloads from the server so the new holiday appears, then hides the dialog.
				initData();
				confirmDialogAddHoliday.setVisible(false);
			}
		};
		confirmDialogAddHoliday = new ConfirmDialog(addPanel, true){
			@Override
			public void doOk(){
				// OK only submits; the dialog stays open until submitCallback runs.
				addPanel.doSubmit();
			}
		};
		confirmDialogAddHoliday.setHeadingHtml(AppGlobal.getAppConstants().txtAdd());
		confirmDialogAddHoliday.setAutoWidth(false);
		confirmDialogAddHoliday.setWidth(430);
		confirmDialogAddHoliday.show();
	}
	
	private void removeHoliday(Holiday holiday){
		// If the user cancels the prompt, nothing is sent.
		if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) return;
		ArrayList<Holiday> holidays = new ArrayList<Holiday>();
		holidays.add(holiday);
		doRemove(holidays);
	}
	
	private void removeHolidays(){
		List<BeanModel> bms = grid.getSelectionModel().getSelectedItems();
		// With no rows checked, nothing happens and no prompt is shown.
		if (bms != null && bms.size() > 0){
			if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) return;
			ArrayList<Holiday> holidays = new ArrayList<Holiday>();
			for (BeanModel bm : bms){
				ModelHoliday md = (ModelHoliday)bm.getBean();
				holidays.add(md.getHoliday());
			}
			doRemove(holidays);
		}
	}
	
	private void doRemove(ArrayList<Holiday> holidays){
		ServiceProvider.getInstance().getMainService().removeHolidays(holidays, new LogoutCallback<String>(){
			@Override
			public void onFailure(Throwable throwable){
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(String s){
				// Only the exact reply "succeed" counts as success and reloads the grid. Any other
				// reply, null included, shows the delete-failed alert and leaves the rows as they
				// are.
				if ("succeed".equals(s)){
					initData();
				}
				else{
					AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
				}
			}
		});
	}
}
