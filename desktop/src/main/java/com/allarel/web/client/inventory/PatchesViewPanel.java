/*
 * Shows a paged, server-sorted grid of patches, each row a CustomerPatchInfo, with a toolbar that
 * exports the list to PDF. showContent builds the loader, store, grid and paging toolbar, and
 * postShowContent then loads the first page, so it must run after showContent. Clicking a hotfix
 * id that has a KB id opens that KB article in a new window. Clicking the installed count opens a
 * window listing, page by page, the computers that have that patch, and clicking a computer name
 * there opens its device details window. The export button stores the search condition on the
 * server under a fresh id before asking the export servlet for the PDF.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerBySoftware;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.Patch;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.export.ExportIDGenerator;
import com.allarel.web.client.export.ExportListener;
import com.allarel.web.client.inventory.model.ComputerBySoftwareModel;
import com.allarel.web.client.search.SimpleSearchCondition;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;

import java.util.ArrayList;
import java.util.List;

public class PatchesViewPanel extends InventoryContentPanel {

	/**
	 * Created anew in each showContent call; postShowContent and refresh use it, so both need
	 * showContent to have run first.
	 */
	private PagingToolBar _pagingToolBar;

	/**
	 * A placeholder until showContent replaces it. The old panel is removed from its parent first,
	 * so repeated calls don't stack panels.
	 */
	private ContentPanel _contentPanel = new ContentPanel();

	private ToolBar _toolBar = new ToolBar();

	/**
	 * Passed to the PDF export button and sent to the server as the export's condition.
	 */
	private SimpleSearchCondition _simpleSearchCondition = new SimpleSearchCondition(9);

	public PatchesViewPanel() {
		super();
		createToolBar();
	}

	/**
	 * Runs once per panel. It adds a back link and its separator, both hidden, then the PDF export
	 * button and the help link.
	 */
	private void createToolBar() {

		Anchor backLink = new Anchor();
		backLink.setText("<< Back");
		backLink.setStyleName("hyperlink");
		backLink.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent e) {
				// Assumes the parent is an InventoryPanel; the cast fails otherwise.
				InventoryPanel parentPanel = (InventoryPanel) getParent();
				// Replaces this panel with a fresh one, and postShowContent then loads its first
				// page, which relies on the new panel's paging toolbar already existing.
				PatchesViewPanel panel = new PatchesViewPanel();
				parentPanel.show(panel);

				panel.postShowContent();
			}
		});

		AdapterField backToolItem = new AdapterField(backLink);
		backToolItem.setVisible(false);
		_toolBar.add(backToolItem);
		SeparatorToolItem backSeparatorToolItem = new SeparatorToolItem();
		backSeparatorToolItem.setVisible(false);
		_toolBar.add(backSeparatorToolItem);

		_toolBar.add(createPdfExportButton(_simpleSearchCondition));
		UIUtils.attachHelp(_toolBar, "doc/help/inventory/patches.html");
	}

	private Button createPdfExportButton(final SimpleSearchCondition condition) {
		final Button item = new Button(AppGlobal.getConstants().export_pdf());
		item.setIconStyle("icon-pdf");

		// One generator per button, so each click takes the next id from the same generator.
		final ExportIDGenerator idGenerator = new ExportIDGenerator();
		item.addSelectionListener(new ExportListener() {
			@Override
			public void componentSelected(ButtonEvent event) {
				// The same id keys the condition stored on the server and is passed to the
				// servlet, which ties the two requests together.
				String exportDataID = idGenerator.getNextExportID();

				addParameter("exportType", "pdf");
				addParameter("exportDataID", exportDataID);
				ServiceProvider.getInstance().getMainService().setExportData(exportDataID, condition, new LogoutCallback<Boolean>() {

					@Override
					public void doSuccess(Boolean success) {
						// The download starts only when the server reports that the condition was
						// stored.
						if (success) {
							doDownload("PatchesExportServlet.hd");
						}
					}
				});
			}
		});

		return item;
	}

	@Override
	public void showContent() {

		setTopComponent(_toolBar);

		// Forwards the grid's paging and sort settings to getPatches; the result reaches the
		// loader only through doSuccess.
		RpcProxy<PagingLoadResult<CustomerPatchInfo>> proxy = new RpcProxy<PagingLoadResult<CustomerPatchInfo>>() {
			@Override
			protected void load(Object config, final AsyncCallback<PagingLoadResult<CustomerPatchInfo>> asyncCallback) {
				ServiceProvider.getInstance().getInventoryService().getPatches((PagingLoadConfig) config, new LogoutCallback<PagingLoadResult<CustomerPatchInfo>>() {
					@Override
					public void doSuccess(PagingLoadResult<CustomerPatchInfo> list) {
						asyncCallback.onSuccess(list);
					}
				});
			}
		};

		// BeanModelReader wraps each CustomerPatchInfo so the columns can read its properties by
		// the names given in createGrid.
		BasePagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader<PagingLoadResult<BeanModel>>(proxy, new BeanModelReader());
		// Sorting runs on the server, and the first load is sorted by hotfix id ascending.
		loader.setRemoteSort(true);
		loader.setSortField("hotfixID");
		loader.setSortDir(Style.SortDir.ASC);

		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

		_pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
		_pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(_pagingToolBar);

		_contentPanel.removeFromParent();
		_contentPanel = createContentPanel();
		_contentPanel.add(createGrid(store));

		_contentPanel.setBottomComponent(_pagingToolBar);

		add(_contentPanel);

		// Lays out the new content panel and then this one, so the grid and toolbars are sized
		// after being added.
		_contentPanel.layout();
		layout();
	}

	@Override
	public void postShowContent() {
		// Fetches the first page through the bound loader. If showContent has not run,
		// _pagingToolBar is still null and this throws.
		_pagingToolBar.first();
	}

	private Grid<BeanModel> createGrid(ListStore<BeanModel> store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		// Renders the hotfix id as a link only when the patch has a KB id; the renderer and the
		// click handler both check that same KB id.
		HyperlinkColumnConfig hotfixIDColumn = new HyperlinkColumnConfig("hotfixID", "Hotfix", 70) {
			@Override
			protected void init() {
				setRenderer(new GridCellRenderer<BeanModel>() {
					@Override
					public String render(BeanModel model, String text, ColumnData columnData, int rowIndex, int colIndex, ListStore<BeanModel> listStore,
							Grid<BeanModel> grid) {
						CustomerPatchInfo info = model.getBean();
						String kbid = info.getPatch().getKBID();
						String hotfixID = (String) model.get(getId());
						// Escaped before it goes into HTML; a null id stays null.
						String hotfixHtml = hotfixID == null ? null : SafeHtmlUtils.htmlEscape(hotfixID);
						if (kbid == null) {
							return hotfixHtml;
						} else {
							// The anchor carries the column's _linkID class, and its href does
							// nothing by itself, so the click is acted on in linkClicked.
							return "<a class='" + _linkID + "' href='javascript:void(0)'> " + hotfixHtml + "</a>";
						}
					}
				});
			}

			@Override
			public void linkClicked(GridEvent event) {
				Grid grid = event.getGrid();
				// The row index maps back into the grid's own store to get that row's bean.
				BeanModel model = (BeanModel) grid.getStore().getAt(event.getRowIndex());
				CustomerPatchInfo info = (CustomerPatchInfo) model.getBean();
				String kbid = info.getPatch().getKBID();
				if (kbid != null) {
					// Builds the support article address from the KB id and opens it in a new
					// window.
					String url = "http://support.microsoft.com/?kbid=" + kbid;
					com.google.gwt.user.client.Window.open(url, "_blank", null);
				}
			}
		};
		configs.add(hotfixIDColumn);

		ColumnConfig column = new ColumnConfig("description", AppGlobal.getConstants().description(), 200);
		// Description and details are not sortable, so their headers offer no sorting.
		column.setSortable(false);
		configs.add(column);

		column = new ColumnConfig("details", AppGlobal.getConstants().details(), 280);
		column.setSortable(false);
		configs.add(column);

		column = new ColumnConfig("servicePack", AppGlobal.getConstants().service_pack_in_effect(), 140);
		configs.add(column);

		// Clicking the installed count opens a window of the computers that have this patch; each
		// click builds a new proxy, loader and window.
		HyperlinkColumnConfig countColumn = new HyperlinkColumnConfig("count", AppGlobal.getConstants().installed(), 80) {
			@Override
			public void linkClicked(GridEvent event) {
				int row = event.getRowIndex();
				// Uses the store passed into createGrid, which is the store this grid shows, so
				// the row index matches.
				BeanModel data = store.getAt(row);
				final Patch patch = ((CustomerPatchInfo) data.getBean()).getPatch();

				RpcProxy<PagingLoadResult<ComputerBySoftware>> proxy = new RpcProxy<PagingLoadResult<ComputerBySoftware>>() {
					@Override
					protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<ComputerBySoftware>> pagingLoadResultAsyncCallback) {
						ServiceProvider.getInstance().getInventoryService().getComputersByPatch(patch.getId(), (PagingLoadConfig) loadConfig,
								new LogoutCallback<PagingLoadResult<ComputerBySoftware>>() {
									@Override
									public void doSuccess(PagingLoadResult<ComputerBySoftware> computerBySoftwarePagingLoadResult) {
										pagingLoadResultAsyncCallback.onSuccess(computerBySoftwarePagingLoadResult);
									}
								});
					}
				};

				// The reader turns each ComputerBySoftware into a ComputerBySoftwareModel and
				// keeps the result's offset and total length so paging stays correct. For example,
				// an offset of 50 and a total of 120 pass through unchanged; only the row type
				// changes.
				BasePagingLoader<PagingLoadResult<ComputerBySoftwareModel>> loader = new BasePagingLoader<PagingLoadResult<ComputerBySoftwareModel>>(proxy,
						new DataReader<PagingLoadResult<ComputerBySoftwareModel>>() {
							@Override
							@SuppressWarnings("unchecked")
							public PagingLoadResult<ComputerBySoftwareModel> read(Object loadConfig, Object data) {
								List<ComputerBySoftwareModel> models = new ArrayList<ComputerBySoftwareModel>();

								PagingLoadResult<ComputerBySoftware> result = (PagingLoadResult<ComputerBySoftware>) data;

								List<ComputerBySoftware> list = result.getData();

								for (ComputerBySoftware c : list) {
									ComputerBySoftwareModel model = new ComputerBySoftwareModel(c);

									models.add(model);
								}

								return new BasePagingLoadResult<ComputerBySoftwareModel>(models, result.getOffset(), result.getTotalLength());
							}
						});

				// The window binds its paging toolbar and store to the loader before load runs, so
				// the first page fills them.
				Window w = createComputersBySoftwareWindow(patch, loader);
				w.show();

				loader.load();
			}
		};
		configs.add(countColumn);

		ColumnModel cm = new ColumnModel(configs);
		Grid<BeanModel> grid = new Grid(store, cm);
		grid.addPlugin(hotfixIDColumn);
		grid.addPlugin(countColumn);
		// The details column takes up whatever width the other columns leave.
		grid.setAutoExpandColumn("details");
		grid.setStripeRows(true);
		// Masks the grid while the loader fetches a page.
		grid.setLoadMask(true);

		return grid;
	}

	/**
	 * Builds the window but neither shows it nor loads it; the caller does both.
	 */
	private Window createComputersBySoftwareWindow(Patch patch, BasePagingLoader<PagingLoadResult<ComputerBySoftwareModel>> loader) {

		Window window = new Window();
		window.setSize(700, 500);
		window.setPlain(true);
		String hotfixID = patch.getHotfixID();
		// The heading is the escaped hotfix id, or null when the patch has none.
		window.setHeadingHtml(hotfixID == null ? null : SafeHtmlUtils.htmlEscape(hotfixID));
		window.setLayout(new FitLayout());

		ContentPanel panel = new ContentPanel();
		panel.setLayout(new FitLayout());
		panel.setHeaderVisible(false);
		panel.setBorders(false);
		window.add(panel);

		PagingToolBar pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
		pagingToolBar.bind(loader);

		// The store is built on the loader, so each page load replaces its rows.
		ListStore<ComputerBySoftwareModel> store = new ListStore<ComputerBySoftwareModel>(loader);

		panel.add(createComputerBySoftwareGrid(store));
		window.setBottomComponent(pagingToolBar);

		return window;
	}

	/**
	 * Lists the computers that have the patch: the name as a link, then the domain and the install
	 * date.
	 */
	private Grid<ComputerBySoftwareModel> createComputerBySoftwareGrid(ListStore<ComputerBySoftwareModel> store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		configs.add(new RowNumberer());

		HyperlinkColumnConfig linkColumn = new HyperlinkColumnConfig("name", AppGlobal.getConstants().name(), 200) {
			@Override
			public void linkClicked(GridEvent event) {
				ComputerBySoftwareModel model = store.getAt(event.getRowIndex());

				// Fetches the full Computer by the device id held on the row's software record,
				// then opens its details window on success.
				ServiceProvider.getInstance().getInventoryService().getComputer(model.getComputerBySoftware().getSoftware().getDeviceID(), new LogoutCallback<Computer>() {
					@Override
					public void doSuccess(Computer computer) {
						DeviceDetailsWindow w = new DeviceDetailsWindow(computer, ServiceProvider.getInstance().getInventoryService());
						w.show();
					}
				});
			}
		};
		configs.add(linkColumn);

		ColumnConfig column = new ColumnConfig("domain", AppGlobal.getConstants().domain(), 150);
		configs.add(column);

		column = new ColumnConfig("date", AppGlobal.getConstants().install_date(), 150);
		configs.add(column);

		ColumnModel cm = new ColumnModel(configs);
		Grid<ComputerBySoftwareModel> grid = new Grid(store, cm);
		grid.setAutoExpandColumn("name");
		grid.addPlugin(linkColumn);
		grid.setStripeRows(true);
		grid.setLoadMask(true);

		return grid;
	}

	/**
	 * Reloads the current page; like postShowContent, it needs showContent to have run.
	 */
	public void refresh() {
		_pagingToolBar.refresh();
	}
}
