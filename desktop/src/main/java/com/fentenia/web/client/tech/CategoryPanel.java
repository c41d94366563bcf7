/*
 * Builds a ticket-category admin panel with two paged grids: the upper grid lists categories and
 * the lower grid lists the sub categories of the category row last clicked. Each grid fills its
 * store through an RpcProxy that calls the ticket service, and a PagingToolBar bound to the same
 * loader handles paging and reloads. Add and edit actions from both grids go through addCategory,
 * whose dialog callback refreshes the toolbar of the grid that changed. The static currentRowIndex
 * is shared between the upper grid's load listener and its row-click listener, so that the lower
 * grid is reloaded only when the clicked row changes.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.Loader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.data.ModelCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses a border layout: the category grid fills the center region and the sub-category grid sits
 * in a resizable south region.
 */
public class CategoryPanel extends com.extjs.gxt.ui.client.widget.ContentPanel
{
	/**
	 * Upper grid of categories; the Remove button reads its checkbox selection.
	 */
	private Grid<BeanModel> _categoryGrid;
	/**
	 * Lower grid; the upper grid's row-click listener takes its loader to load the sub categories
	 * of the clicked category.
	 */
	private Grid<BeanModel> _subCategoryGrid;
	/**
	 * Refreshing this toolbar reloads the current page of categories, which is how every category
	 * change becomes visible.
	 */
	private PagingToolBar _pagingToolBar;
    private PagingToolBar _subPagingToolBar;
	/**
	 * Rows per page for both toolbars, the first category load and the config built on each row
	 * click.
	 */
	private final static int PAGE_LIMIT = 20;
	/**
	 * Header labels of the upper grid, filled in the static block; index i pairs with
	 * columnNames[i] and columnWidth[i].
	 */
	private static final String[] columns = new String[2];
    private static final String[] subColumns = new String[2];
	static {
		columns[0] = AppGlobal.getAppConstants().labelCategory();
		columns[1] = AppGlobal.getAppConstants().labelDescription();
        subColumns[0] = AppGlobal.getAppConstants().labelSubCategory();
        subColumns[1] = AppGlobal.getAppConstants().labelDescription();
	}
	/**
	 * Property keys shared by both grids; index 1, "description", is also the auto-expand column
	 * of each.
	 */
	private static final String[] columnNames = new String[] {"category","description"};
	private static final int[] columnWidth = new int[] {120,300};

    /**
     * Static, so every instance shares it; -1 means no row has been loaded into the lower grid
     * since the last category load.
     */
    private static int currentRowIndex = -1;

	public CategoryPanel()
	{
        // Reset here because the static value may still hold a row index from an earlier panel,
        // which would block the first click on that row.
        currentRowIndex = -1;
        this.addStyleName("category-panel");

		setLayout(new BorderLayout());
		setHeaderVisible(false);
		
		setBorders(false);
		setBodyBorder(false);		

		// The category panel goes in the CENTER region so it takes the space left over by the
		// 250-pixel south region, which the split lets the user drag.
		BorderLayoutData northData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		add(getNorthPanel(), northData);

        BorderLayoutData southData = new BorderLayoutData(Style.LayoutRegion.SOUTH, 250);
        southData.setSplit(true);
        add(getSouthPanel(), southData);
	}

	/**
	 * Builds the Add and Remove buttons above the category grid.
	 */
	private ToolBar getToolBar()
	{
		ToolBar toolbar = new ToolBar();
		
		Button btnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent ce) {
                // When demoCheck returns false the action stops here and nothing is opened or
                // sent.
                if (false == ClientState.getInstance().demoCheck()) {
                    return;
                }
				// A null category with the add-category code opens an empty form with no parent.
				addCategory(null, AddCategoryPanel.ACT_ADD_CATEGORY);
			}
		});
		btnAdd.setIconStyle("icon-btn-add");		
		
		Button btnRemove = new Button(AppGlobal.getAppConstants().txtRemove(), new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent ce) {
                if (false == ClientState.getInstance().demoCheck()) {
                    return;
                }
				// The selection is read here only to decide whether to ask; it is read again after
				// the user answers, so the request carries what is selected when Yes is pressed.
				List<BeanModel> s = _categoryGrid.getSelectionModel().getSelectedItems();
				if (s != null && s.size() > 0) {
					Listener<MessageBoxEvent> l = new Listener<MessageBoxEvent>() {
						public void handleEvent(MessageBoxEvent ce) {
							Button btn = ce.getButtonClicked();
							// Only the button whose item id is "yes" sends the removal; any other
							// answer just closes the box.
							if ("yes".equals(btn.getItemId())) {
								ArrayList<TicketCategory> categories = new ArrayList<TicketCategory>();
		    					List<BeanModel> sel = _categoryGrid.getSelectionModel().getSelectedItems();
		    			        for(BeanModel bm : sel){
		    			        	ModelCategory md = (ModelCategory)bm.getBean();
		    			            // Every selected row is assumed to wrap a TicketCategory,
		    			            // since the upper grid is loaded from getCategories.
		    			            categories.add((TicketCategory)md.getTicketCategory());
		    			        }							
								
								ServiceProvider.getInstance().getTicketService().removeCategory(categories, 
				                       		new LogoutCallback<String>() {

												@Override
												public void onFailure(Throwable caught) {
													AppGlobal.handleRequestException(caught);									
												}

												@Override
												public void doSuccess(String result) {
													// Only the result "succeed" reloads the grid; any
													// other result leaves the grid as it was with no
													// message.
													if("succeed".equals(result))
													{
														_pagingToolBar.refresh();										           							
													}											
												}										
			        	 					});					
							}
						}
					};
					MessageBox.confirm(AppGlobal.getAppConstants().confirm(), AppGlobal.getAppConstants().confirmDelete(), l);
				}
			}
		});
		btnRemove.setIconStyle("icon-btn-remove");
		
		toolbar.add(btnAdd);
		toolbar.add(new SeparatorToolItem());
		toolbar.add(btnRemove);
		
		return toolbar;
	}

    /**
     * Replaced on every addCategory call, and the form's callback hides whichever dialog this
     * field holds when the callback runs.
     */
    private ConfirmDialog confirmDialogAddCategory;

    // act: 0 = add category, 1 = add sub category, 2 = edit category, 3 = edit sub category
    private void addCategory(final TicketCategoryBase category, final int act)
	{
        final AddCategoryPanel p = new AddCategoryPanel(category, act) {
            @Override
            public void addCategoryCallback() {
                // Category acts refresh the upper grid and sub-category acts the lower one; any
                // other act value refreshes nothing but still hides the dialog.
                switch (act) {
                    case AddCategoryPanel.ACT_ADD_CATEGORY:
                    case AddCategoryPanel.ACT_EDIT_CATEGORY:
                        _pagingToolBar.refresh();
                        break;
                    case AddCategoryPanel.ACT_ADD_SUB_CATEGORY:
                    case AddCategoryPanel.ACT_EDIT_SUB_CATEGORY:
                        _subPagingToolBar.refresh();
                        break;
                }
                confirmDialogAddCategory.setVisible(false);
            }
        };

        confirmDialogAddCategory = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                // The demo check is repeated on OK, so a form opened earlier still cannot save
                // when the check fails.
                if (false == ClientState.getInstance().demoCheck()) {
                    return;
                }
                p.doAdd();
            }
        };

        switch (act) {
            case AddCategoryPanel.ACT_ADD_CATEGORY:
                confirmDialogAddCategory.setHeadingHtml(AppGlobal.getAppConstants().addCategory());
                break;
            case AddCategoryPanel.ACT_ADD_SUB_CATEGORY:
                // The heading is HTML, so the parent's name is escaped before it is inserted;
                // category must be non-null for this act, which the upper grid's add-sub-category
                // link ensures by passing its row's category.
                confirmDialogAddCategory.setHeadingHtml(AppGlobal.getAppConstants().addSubCategory() + " " + AppGlobal.getAppConstants().to() + " " + SafeHtmlUtils.htmlEscape(String.valueOf(category.getCategory())));
                break;
            case AddCategoryPanel.ACT_EDIT_CATEGORY:
                confirmDialogAddCategory.setHeadingHtml(AppGlobal.getAppConstants().editCategory());
                break;
            case AddCategoryPanel.ACT_EDIT_SUB_CATEGORY:
                confirmDialogAddCategory.setHeadingHtml(AppGlobal.getAppConstants().editSubCategory());
                break;
        }
        // Auto sizing is turned off so the fixed 330-pixel width applies to every heading.
        confirmDialogAddCategory.setAutoSize(false);
        confirmDialogAddCategory.setWidth(330);
        confirmDialogAddCategory.show();
	}	
	
	/**
	 * Builds the category grid, its loader, the row-click link to the lower grid, the toolbars and
	 * the first page load.
	 */
	private ContentPanel getNorthPanel()
	{	
		ContentPanel p = new ContentPanel(new FitLayout());
		p.setHeaderVisible(false);
		this.setBorders(false);
		this.setBodyBorder(false);	
		
		// The same model is used as the first column, as the grid's selection model and as a
		// plugin; the checkbox column needs all three to draw and react to clicks.
		CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();		
		
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();		
		configs.add(selectionModel.getColumn());

		// Loop pairs labels, keys and widths by index, e.g. i = 0 gives the "category" column 120
		// pixels wide with the category label.
		for (int i = 0; i < columns.length; i++) {
		  ColumnConfig config = new ColumnConfig(columnNames[i], columns[i], columnWidth[i]);
		  configs.add(config);
		}
		
		// The renderer returns a widget, so the "addSubCategory" key is not read to fill this
		// cell.
		ColumnConfig configAdd = new ColumnConfig("addSubCategory", "&nbsp;", 120);
		configAdd.setRenderer(new GridCellRenderer<BeanModel>() {
			@Override
			public Object render(BeanModel model, String s, ColumnData cd,
					int rowIndex, int colIndex, ListStore<BeanModel> listStore,
					Grid<BeanModel> grid) {
				
			    final ModelCategory md = model.getBean();
				
			    // The true flag makes the anchor treat its text as HTML, which lets the inline
			    // span style the label.
			    Anchor lnk = new Anchor("<span style=\"text-align:center;font-size:10px;font-weight:bold;color:blue;text-decoration:underline\">" + AppGlobal.getAppConstants().addSubCategory() + "</span>", true);
			    lnk.addClickHandler(new ClickHandler() {
					@Override
					public void onClick(ClickEvent clickEvent) {						
						TicketCategory tc = (TicketCategory)md.getTicketCategory();
						// The row's category becomes the parent of the new sub category and
						// supplies the dialog heading.
						addCategory(tc, AddCategoryPanel.ACT_ADD_SUB_CATEGORY);
					}
			    });
			    
				return lnk;
			}
		});
		configs.add(configAdd);
		
		ColumnConfig configStatus = new ColumnConfig("status", "&nbsp;", 60);
		configStatus.setRenderer(new GridCellRenderer<BeanModel>() {
			@Override
			public Object render(BeanModel model, String s, ColumnData cd,
					int rowIndex, int colIndex, ListStore<BeanModel> listStore,
					Grid<BeanModel> grid) {
				
			    final ModelCategory md = model.getBean();
				// Only deleted categories show a link; returning null leaves the cell empty for
				// live ones.
				if(md.getTicketCategory().isDeleted())
				{
					Anchor act = new Anchor(AppGlobal.getAppConstants().deleted());
					act.setStyleName("lnk-cat-deleted");
					act.setTitle("Click to undelete it.");
					act.addClickHandler(new ClickHandler() {

						@Override
						public void onClick(ClickEvent clickEvent) {
							// Restores the deleted category; on "succeed" the page is reloaded so
							// the link disappears, otherwise an alert is shown.
							ServiceProvider.getInstance().getTicketService().activeCategory(
									md.getTicketCategory(),  new LogoutCallback<String>() {

										@Override
										public void onFailure(Throwable throwable) {
											AppGlobal.handleRequestException(throwable);
										}

										@Override
										public void doSuccess(String s) {
									       if("succeed".equals(s))
									       {
												_pagingToolBar.refresh();	
									       }
									       else
									       {
									    	    AppGlobal.alert("Failed to undelete it");
									       }														
										}
							});
						}
					});
					return act;
				}
				else
				{
					return null;
				}
			}
		});
		configs.add(configStatus);		

		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
			@Override
			public void onClick(GridEvent ge) {
                if (false == ClientState.getInstance().demoCheck()) {
                    return;
                }
				// The event's row index locates the clicked bean in the grid's store.
				Grid<BeanModel> g = (Grid<BeanModel>)ge.getGrid();
			    BeanModel bm = g.getStore().getAt(ge.getRowIndex());
			    ModelCategory md = (ModelCategory)bm.getBean();
			    
			    TicketCategory tc = (TicketCategory)md.getTicketCategory();
			    addCategory(tc, AddCategoryPanel.ACT_EDIT_CATEGORY);
				
			}};
		configs.add(actEdit);
		
		RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
			@Override
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex());
				final ModelCategory md = (ModelCategory)bm.getBean();
				
				// AppGlobal.confirm returns the answer directly, so the request is sent only when
				// it is true.
				if(AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
				{
				   ServiceProvider.getInstance().getTicketService().deleteCategory(md.getTicketCategory(), new LogoutCallback<String>() {

						@Override
						public void onFailure(Throwable caught) {
							AppGlobal.handleRequestException(caught);									
						}

						@Override
						public void doSuccess(String result) {
							if("succeed".equals(result))
							{
									_pagingToolBar.refresh();
							}
							else
								AppGlobal.alert(AppGlobal.getAppConstants().removeCategoryFailed());											
						}});								
				}
			}};
		actDelete.setActionTitle("Delete permanently");
		configs.add(actDelete);		
		
		ColumnModel cm = new ColumnModel(configs);		
		
		// The loader passes its PagingLoadConfig, holding offset and limit, to getCategories; the
		// service result goes back through the AsyncCallback wrapper from AppGlobal.
		RpcProxy proxy = new RpcProxy()
        {
                @Override
                protected void load(Object loadConfig, AsyncCallback asyncCallback)
                {
                		ServiceProvider.getInstance().getTicketService().getCategories((PagingLoadConfig)loadConfig, true, AppGlobal.getAsyncCallback(asyncCallback));
                }
        };
        // BeanModelReader wraps each returned bean in a BeanModel, and the renderers and actions
        // unwrap it as a ModelCategory.
        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
        // Each load of the category grid may put a different category at any row index.
        loader.addListener(Loader.Load, new Listener<LoadEvent>() {
            public void handleEvent(LoadEvent le) {
                CategoryPanel.currentRowIndex = -1;
            }
        });
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		_categoryGrid = new Grid<BeanModel>(store ,cm);
		_categoryGrid.setSelectionModel(selectionModel);
		_categoryGrid.addPlugin(selectionModel);
		_categoryGrid.addPlugin(actEdit);
		_categoryGrid.addPlugin(actDelete);
		_categoryGrid.setAutoExpandColumn(columnNames[1]);
		_categoryGrid.setLoadMask(true);

		// Load the sub categories of the clicked category into the lower grid
		_categoryGrid.addListener(Events.RowClick, new Listener<GridEvent>() {
			public void handleEvent(GridEvent be) {
				Grid<BeanModel> g = (Grid<BeanModel>)be.getGrid();
                BeanModel bm = g.getStore().getAt(be.getRowIndex());
                // This reloads only when a different row index is clicked since the last category
                // load, so clicking the same row twice does not send a second request.
                if (bm != null && be.getRowIndex() != CategoryPanel.currentRowIndex) {
                    // Remembers the row so a second click on it is ignored until the next category
                    // load resets the index.
                    CategoryPanel.currentRowIndex = be.getRowIndex();

                    ModelCategory md = (ModelCategory)bm.getBean();

                    TicketCategory tc = (TicketCategory)md.getTicketCategory();

                    BasePagingLoader loader = (BasePagingLoader)_subCategoryGrid.getStore().getLoader();

                    // A fresh config starts the lower grid at offset 0 with PAGE_LIMIT rows, so
                    // switching category always shows the first page.
                    BasePagingLoadConfig config = new BasePagingLoadConfig(0, CategoryPanel.PAGE_LIMIT);

                    Map<String,Object> props = new HashMap<String,Object>();;
                    // The parent's ID travels as a string property named "categoryID" inside the
                    // config handed to getSubCategories.
                    props.put("categoryID", tc.getID() + "");
                    config.setProperties(props);
                    // useLoadConfig makes the loader keep this config, so the lower toolbar's
                    // paging and refreshes stay on the same category.
                    loader.useLoadConfig(config);
                    loader.load();
                }
			}
		}); 
		
		// The toolbar is bound before the first load so it shows paging state from the start; that
		// load asks for offset 0 and 20 rows.
		_pagingToolBar = new PagingToolBar(PAGE_LIMIT);
		_pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);
		loader.load(0, PAGE_LIMIT);		
		
		p.add(_categoryGrid);				
		p.setTopComponent(getToolBar());
		p.setBottomComponent(_pagingToolBar);

		return p;
	}

    /**
     * Builds the sub-category grid; its loader is not loaded here, so the grid stays empty until a
     * category row is clicked.
     */
    private ContentPanel getSouthPanel()
    {
        ContentPanel p = new ContentPanel(new FitLayout());
        p.setHeaderVisible(false);
        this.setBorders(false);
        this.setBodyBorder(false);

        // The numberer is added both as a column and as a plugin so the row numbers are drawn.
        RowNumberer rowNumberer = new RowNumberer();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        configs.add(rowNumberer);

        for (int i = 0; i < subColumns.length; i++) {
            // Reuses the upper grid's keys and widths with sub-category labels, e.g. i = 0 gives
            // the "category" column 120 pixels wide.
            ColumnConfig config = new ColumnConfig(columnNames[i], subColumns[i], columnWidth[i]);
            configs.add(config);
        }

        ColumnConfig configStatus = new ColumnConfig("status", "&nbsp;", 60);
        configStatus.setRenderer(new GridCellRenderer<BeanModel>() {
            @Override
            public Object render(BeanModel model, String s, ColumnData cd,
                                 int rowIndex, int colIndex, ListStore<BeanModel> listStore,
                                 Grid<BeanModel> grid) {

                final ModelCategory md = model.getBean();
                // Only deleted sub categories show an undelete link; the rest render an empty
                // cell.
                if(md.getTicketCategory().isDeleted())
                {
                    Anchor act = new Anchor(AppGlobal.getAppConstants().deleted());
                    act.setStyleName("lnk-act-deleted");
                    act.setTitle("Click to undelete it.");
                    act.addClickHandler(new ClickHandler() {

                        @Override
                        public void onClick(ClickEvent clickEvent) {
                            ServiceProvider.getInstance().getTicketService().activeCategory(
                                    md.getTicketCategory(),  new LogoutCallback<String>() {

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            AppGlobal.handleRequestException(throwable);
                                        }

                                        @Override
                                        public void doSuccess(String s) {
                                            // Success reloads only the lower grid, keeping the
                                            // category selection and page as they are.
                                            if("succeed".equals(s))
                                            {
                                                _subPagingToolBar.refresh();
                                            }
                                            else
                                            {
                                                AppGlobal.alert("Failed to undelete it");
                                            }
                                        }
                                    });
                        }
                    });
                    return act;
                }
                else
                {
                    return null;
                }
            }
        });
        configs.add(configStatus);

        RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                if (false == ClientState.getInstance().demoCheck()) {
                    return;
                }
                Grid<BeanModel> g = (Grid<BeanModel>)ge.getGrid();
                BeanModel bm = g.getStore().getAt(ge.getRowIndex());
                ModelCategory md = (ModelCategory)bm.getBean();

                // Rows here are assumed to wrap a TicketSubCategory, since this grid is loaded
                // from getSubCategories.
                TicketSubCategory tc = (TicketSubCategory)md.getTicketCategory();
                addCategory(tc, AddCategoryPanel.ACT_EDIT_SUB_CATEGORY);
            }
        };
        configs.add(actEdit);

        RowAction actRemove = new RowAction("./img/hd/icon_delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                if (false == ClientState.getInstance().demoCheck()) {
                    return;
                }

                Grid<BeanModel> g = (Grid<BeanModel>)ge.getGrid();
                BeanModel bm = g.getStore().getAt(ge.getRowIndex());
                ModelCategory md = (ModelCategory)bm.getBean();

                TicketSubCategory tc = (TicketSubCategory)md.getTicketCategory();

                // The removal is sent only if the user confirms; on success the lower grid
                // reloads, otherwise the failure message is shown.
                if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
                    ServiceProvider.getInstance().getTicketService().removeSubCategory(tc, new LogoutCallback<String>() {

                        @Override
                        public void onFailure(Throwable caught) {
                            AppGlobal.handleRequestException(caught);
                        }

                        @Override
                        public void doSuccess(String result) {
                            if("succeed".equals(result))
                            {
                                _subPagingToolBar.refresh();
                            }
                            else
                                AppGlobal.alert(AppGlobal.getAppConstants().removeCategoryFailed());
                        }});
                }
            }};
        configs.add(actRemove);

        ColumnModel cm = new ColumnModel(configs);

        RpcProxy proxy = new RpcProxy()
        {
            @Override
            protected void load(Object loadConfig, AsyncCallback asyncCallback)
            {
                // The config reaching this call is the one built on the row click, so it carries
                // offset, limit and "categoryID".
                ServiceProvider.getInstance().getTicketService().getSubCategories((PagingLoadConfig)loadConfig, true,
                        AppGlobal.getAsyncCallback(asyncCallback));
            }
        };
        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        _subCategoryGrid = new Grid<BeanModel>(store ,cm);
        _subCategoryGrid.addPlugin(rowNumberer);
        _subCategoryGrid.addPlugin(actEdit);
        _subCategoryGrid.addPlugin(actRemove);
        _subCategoryGrid.setLoadMask(true);
        _subCategoryGrid.setAutoExpandColumn(columnNames[1]);

        // Bound to the lower loader so its refresh and paging reuse the config set on the last row
        // click.
        _subPagingToolBar = new PagingToolBar(PAGE_LIMIT);
        _subPagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(_subPagingToolBar);

        p.add(_subCategoryGrid);
        p.setBottomComponent(_subPagingToolBar);

        return p;
    }
}
