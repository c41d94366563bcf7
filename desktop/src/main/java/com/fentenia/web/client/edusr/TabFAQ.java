/*
 * Sets up the end-user FAQ list: a grid of numbered questions with hidden headers, fed by the
 * loader inherited from the base class. Its toolbar holds only the base search box. Pressing on a
 * row passes that row's FAQ to showAnswer.
 */
package com.fentenia.web.client.edusr;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.TabFAQBase;
import com.fentenia.web.client.data.ModelFAQ;

import java.util.ArrayList;
import java.util.List;

public class TabFAQ extends TabFAQBase{	
	
	public TabFAQ() {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		
		RowNumberer rowNumberer = new RowNumberer();
		configs.add(rowNumberer);
		
		ColumnConfig configTitle = new ColumnConfig("question",
				AppGlobal.getAppConstants().question(), 380);
		
		configs.add(configTitle);
		
		ColumnModel cm = new ColumnModel(configs);
		
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		faqGrid = new Grid<BeanModel>(store,cm);
		// The numberer is also the first column config above; as a plugin it fills that column
		// with row numbers.
		faqGrid.addPlugin(rowNumberer);
		faqGrid.setStripeRows(true);
		faqGrid.setHideHeaders(true);
		setMainWidget(faqGrid);
		// RowMouseDown fires on press rather than on a completed click. The row index picks the
		// item from the grid's own store, and that item's bean is cast to ModelFAQ.
		faqGrid.addListener(Events.RowMouseDown, new Listener<GridEvent>() {
			public void handleEvent(GridEvent gridEvent) {
				@SuppressWarnings("unchecked")
				BeanModel beanModel = (BeanModel) gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
				ModelFAQ modelFAQ=(ModelFAQ) beanModel.getBean();	
				showAnswer(modelFAQ.getFAQ());
			}
		});
	}
	
	@Override
	protected ToolBar getToolBar(){
	    ToolBar toolbar = new ToolBar();
	    toolbar.add(getSearchBox());
	    return toolbar;
	}
	
}
