/*
 * Builds a tab that lists FAQ entries in a paged grid. Pressing a row shows that entry's answer,
 * the edit icon opens the entry in an editor dialog, and the delete icon removes it on the server
 * after the user confirms. The toolbar's add button and the edit icon both go through
 * createFaqPanel, which wraps an AddFAQPanel in a dialog; a null FAQ means a new entry. After a
 * successful save or delete, the inherited pagingToolBar is refreshed so the grid reloads through
 * the inherited loader.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.fentenia.data.FAQ;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.AddFAQPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.comm.TabFAQBase;
import com.fentenia.web.client.data.ModelFAQ;

import java.util.ArrayList;
import java.util.List;

public class TabFAQ extends TabFAQBase
{
	/**
	 * Holds the most recently opened FAQ dialog. createFaqPanel replaces it on each call, and the
	 * editor's submitCallback hides whichever dialog is stored here at that moment.
	 */
	private ConfirmDialog confirmDialogFaq;
	
	public TabFAQ()
	{
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		
		// The RowNumberer is used both as a column config here and as a grid plugin below; both
		// registrations are needed for the numbers to render.
		RowNumberer rowNumberer = new RowNumberer();
		configs.add(rowNumberer);
		
		ColumnConfig configTitle = new ColumnConfig("question", "Question", 380);
		configs.add(configTitle);

		// Each RowAction is also both a column and a plugin. The handler finds the clicked row's
		// BeanModel by row index, unwraps the ModelFAQ and opens the editor prefilled with its
		// FAQ.
		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif")
		{
			@Override
			public void onClick(GridEvent ge)
			{
				BeanModel bm = (BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex());
				ModelFAQ md = (ModelFAQ)bm.getBean();
				createFaqPanel(md.getFAQ());
			}
		};
		configs.add(actEdit);
		
		RowAction actDelete = new RowAction("./img/hd/icon_delete.gif")
		{
			@Override
			public void onClick(GridEvent ge)
			{
				BeanModel bm = (BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex());
				ModelFAQ md = (ModelFAQ)bm.getBean();

				// If the user declines, the method returns before any server call, so nothing is
				// deleted.
				if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
					return;
				
				ServiceProvider.getInstance().getFAQService().deleteFAQ(md.getFAQ().getID(), new LogoutCallback<String>()
				{
					@Override
					public void onFailure(Throwable throwable)
					{
						AppGlobal.handleRequestException(throwable);
					}
					@Override
					public void doSuccess(String s)
					{
						// Only the exact reply "succeed" counts as success; any other string,
						// including null, shows the delete-failed alert and leaves the grid as it
						// was.
						if("succeed".equals(s))
						{
							pagingToolBar.refresh();
						}
						else
						{
							AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
						}
					}
				});
			}
		};
		configs.add(actDelete);	
		
		ColumnModel cm = new ColumnModel(configs);

		// The store is bound to the inherited loader, so every load, page change or search through
		// that loader refills this grid.
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		
		faqGrid = new Grid<BeanModel>(store, cm);
		faqGrid.addPlugin(rowNumberer);
		faqGrid.addPlugin(actEdit);
		faqGrid.addPlugin(actDelete);
		// "question" must match the id given to configTitle so that this column takes up the
		// remaining width beside the icon columns.
		faqGrid.setAutoExpandColumn("question");
		faqGrid.setHideHeaders(true);
		faqGrid.setStripeRows(true);

		setMainWidget(faqGrid);
		// Shows the answer of whichever row receives a mouse press, read from the store by the
		// event's row index.
		faqGrid.addListener(Events.RowMouseDown, new Listener<GridEvent>()
			{
				public void handleEvent(GridEvent gridEvent)
				{
					BeanModel bm = (BeanModel)gridEvent.getGrid().getStore().getAt(gridEvent.getRowIndex());
					ModelFAQ md = (ModelFAQ)bm.getBean();
					showAnswer(md.getFAQ());
				}
			});
	}
	
	/**
	 * The add button passes null to createFaqPanel so the editor opens empty; the search box comes
	 * from the base class.
	 */
	protected ToolBar getToolBar()
	{
		ToolBar toolbar = new ToolBar();

		Button itemAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>()
		{
			public void componentSelected(ButtonEvent event)
			{
				createFaqPanel(null);
			}
		});
		itemAdd.setIconStyle("icon-btn-add");
		toolbar.add(itemAdd);
		
		toolbar.add(new SeparatorToolItem());
		toolbar.add(getSearchBox());
		
		return toolbar;
	}
	
	/**
	 * Pressing OK calls the panel's doSubmit, and the panel's submitCallback then refreshes the
	 * paging toolbar and hides the dialog, so the dialog stays open until a submit completes.
	 */
	private void createFaqPanel(FAQ faq)
	{
		final AddFAQPanel p = new AddFAQPanel(faq)
		{
			@Override
			public void submitCallback()
			{
				pagingToolBar.refresh();
				confirmDialogFaq.hide();
			}
		};

		confirmDialogFaq = new ConfirmDialog(p, true)
		{
			@Override
			public void doOk()
			{
				p.doSubmit();
			}
		};
		
		// The editor grows to 450 in height while the window is maximized and returns to 280 on
		// restore, so that it fits each window size.
		confirmDialogFaq.addListener(Events.Maximize, new Listener<WindowEvent>()
		{
			public void handleEvent(WindowEvent be)
			{
				p.setEditorHeight(450);
			}
		});
		confirmDialogFaq.addListener(Events.Restore, new Listener<WindowEvent>()
		{
			public void handleEvent(WindowEvent be)
			{
				p.setEditorHeight(280);
			}
		});
		
		// The same add-FAQ heading is used whether a new entry is being created or an existing one
		// is being edited.
		confirmDialogFaq.setHeadingHtml(AppGlobal.getAppConstants().addFaq());
		confirmDialogFaq.setMaximizable(true);
		// Auto-sizing is turned off, so the explicit 586 x 480 size applies, and FitLayout
		// stretches the panel to fill the window.
		confirmDialogFaq.setAutoSize(false);
		confirmDialogFaq.setLayout(new FitLayout());
		confirmDialogFaq.setSize(586, 480);
		confirmDialogFaq.show();
	}
}
