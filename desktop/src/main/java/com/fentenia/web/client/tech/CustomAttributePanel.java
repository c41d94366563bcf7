/*
 * Shows the custom attributes from the ticket service in a grid that pages ten rows at a time.
 * Each row has edit and delete icons, and the top toolbar has an add button. The constructor wires
 * the columns, an RPC proxy, a paging loader and the grid. The row actions read the bean on the
 * clicked row and pass its CustomAttribute to removeCustomAttribute or editCustomAttribute. Adding
 * and editing share addCustomAttribute, which chooses the add or the update call by whether its
 * argument is null. After a successful remove, add or update, the callbacks reload the current
 * page through pagingToolBar.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.CustomAttribute;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.data.ModelCustomAttribute;

import java.util.ArrayList;
import java.util.List;

public class CustomAttributePanel extends ContentPanel {
	private static final String[] columns = new String[5];
	static {
		columns[0] = AppGlobal.getAppConstants().name();
		columns[1] = AppGlobal.getAppConstants().labelType();
		columns[2] = AppGlobal.getAppConstants().labelDefaultValue();
		columns[3] = AppGlobal.getAppConstants().labelVisibleToUser();
		columns[4] = AppGlobal.getAppConstants().required();
	}

	/**
	 * Bean property each column reads. The three static arrays line up by index, so index 3 pairs
	 * the labelVisibleToUser header with "visibleToUser" and width 100. Reordering one array means
	 * reordering all three.
	 */
	private static final String[] columnNames = { "name", "type", "defaultValue", "visibleToUser", "required" };

	private static final int[] columnWidth = { 100, 100, 150, 100, 60 };

	Grid<BeanModel> customAttributeGrid;

	PagingToolBar pagingToolBar;

	public CustomAttributePanel() {
		setHeaderVisible(false);
		setLayout(new FitLayout());
		setBorders(false);
		setBodyBorder(false);

		addStyleName("custom-attribute-panel");

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		// The row numberer is both a column here and a grid plugin further down, and it is
		// registered in both places.
		RowNumberer rowNumberer = new RowNumberer();
		configs.add(rowNumberer);

		ColumnConfig config = new ColumnConfig(columnNames[0], columns[0], columnWidth[0]);
		configs.add(config);

		config = new ColumnConfig(columnNames[1], columns[1], columnWidth[1]);
		configs.add(config);

		config = new ColumnConfig(columnNames[2], columns[2], columnWidth[2]);
		configs.add(config);

		// Both check columns show a boolean bean property as a checkbox, and each is also added to
		// the grid as a plugin.
		CheckColumnConfig checkColumnVisible = new CheckColumnConfig(columnNames[3], columns[3], columnWidth[3]);
		configs.add(checkColumnVisible);

		CheckColumnConfig checkColumnRequired = new CheckColumnConfig(columnNames[4], columns[4], columnWidth[4]);
		configs.add(checkColumnRequired);

		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
			@Override
			public void onClick(GridEvent ge) {
				// The row index counts within the page currently held in the store. It is not an
				// offset into the whole list.
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				ModelCustomAttribute mdAttr = bm.<ModelCustomAttribute> getBean();

				editCustomAttribute(mdAttr.getCustomAttribute());
			}

		};
		configs.add(actEdit);

		RowAction actRemove = new RowAction("./img/hd/icon_delete.gif") {
			@Override
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				ModelCustomAttribute mdAttr = bm.<ModelCustomAttribute> getBean();

				// The delete call is sent only when the user confirms. Declining does nothing.
				if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
					removeCustomAttribute(mdAttr.getCustomAttribute());
				}
			}
		};
		configs.add(actRemove);

		// The loader's config is cast to BasePagingLoadConfig, which carries the offset and limit
		// of the page to fetch. The callback is wrapped by AppGlobal before it goes to the
		// service.
		RpcProxy proxy = new RpcProxy() {
			protected void load(Object config, AsyncCallback asyncCallback) {
				ServiceProvider.getInstance().getTicketService().getCustomAttributes(
						(BasePagingLoadConfig) config, AppGlobal.getAsyncCallback(asyncCallback));
			}
		};
		BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
		// The ten-row toolbar is bound to the loader before load() is called, so the toolbar is
		// already listening when the first page arrives.
		pagingToolBar = new PagingToolBar(10);
		pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(pagingToolBar);
		loader.load();
		// The store is fed by the loader, so each page that is loaded replaces the rows in the
		// grid.
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

		ColumnModel cm = new ColumnModel(configs);
		customAttributeGrid = new Grid<BeanModel>(store, cm);
		customAttributeGrid.addPlugin(rowNumberer);
		customAttributeGrid.addPlugin(checkColumnVisible);
		customAttributeGrid.addPlugin(checkColumnRequired);
		customAttributeGrid.addPlugin(actEdit);
		customAttributeGrid.addPlugin(actRemove);

		customAttributeGrid.getView().setShowDirtyCells(false);

		add(customAttributeGrid);

		ToolBar toolbar = new ToolBar();
		Button itemAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				// A null attribute tells addCustomAttribute to build an empty form and use the add
				// call.
				addCustomAttribute(null);
			}
		});
		itemAdd.setIconStyle("icon-btn-add");
		toolbar.add(itemAdd);

		setTopComponent(toolbar);
		setBottomComponent(pagingToolBar);
	}

	private void removeCustomAttribute(CustomAttribute attribute) {
		ServiceProvider.getInstance().getTicketService().removeCustomAttribute(attribute,
				new LogoutCallback<String>() {

					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					public void doSuccess(String result) {
						// Only the exact string "succeed" counts as success. Any other result,
						// including null, shows the failure alert and leaves the list unchanged.
						if ("succeed".equals(result)) {
							pagingToolBar.refresh();
						} else {
							AppGlobal.alert(AppGlobal.getAppConstants().removeCustomAttributeFailed());
						}
					}
				});
	}

	/**
	 * Editing reuses the add dialog. Passing the existing attribute makes the dialog use the
	 * update call and the edit heading.
	 */
	private void editCustomAttribute(CustomAttribute attribute) {
		addCustomAttribute(attribute);
	}

	private void addCustomAttribute(final CustomAttribute attribute) {
		final AddCustomAttributePanel p = new AddCustomAttributePanel(attribute);
		ConfirmDialog d = new ConfirmDialog(p, true) {

			@Override
			public void doOk() {
				CustomAttribute attr = p.getCustomAttribute();
				// A null from the form panel means there is nothing to save. No service call is
				// made, and the dialog is not hidden here.
				if (attr == null)
					return;

				// This tests the attribute the dialog was opened with, not attr, to choose between
				// adding and updating.
				if (attribute == null) {
					ServiceProvider.getInstance().getTicketService().addCustomAttribute(attr,
							new LogoutCallback<CustomAttribute>() {
								public void onFailure(Throwable throwable) {
									// A duplicate name is recognised by the exact exception
									// message. The whatExists text has its _WHAT_ placeholder
									// replaced with the localized word for a custom attribute.
									if ("Custom_attribute_name_exists".equals(throwable.getMessage())) {
										AppGlobal.alert(AppGlobal.getAppConstants().whatExists().replace("_WHAT_",
												AppGlobal.getAppConstants().txtCustomAttribute()));
									} else {
										AppGlobal.handleRequestException(throwable);
									}
								}

								public void doSuccess(CustomAttribute customAttribute) {
									// A null result from the add call is treated as a failure. The
									// page is reloaded only when the service returns an attribute.
									if (customAttribute == null) {
										AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
									} else {
										pagingToolBar.refresh();
										setVisible(false);
									}
								}
							});
				} else {
					ServiceProvider.getInstance().getTicketService().updateCustomAttribute(attr,
							new LogoutCallback<CustomAttribute>() {

								public void onFailure(Throwable throwable) {
									AppGlobal.handleRequestException(throwable);
								}

								public void doSuccess(CustomAttribute customAttribute) {
									// An update that returns null shows the same addFailed message
									// as a failed add.
									if (customAttribute == null) {
										AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
									} else {
										pagingToolBar.refresh();
										setVisible(false);
									}
								}
							});
				}
			}
		};
		// The heading follows the same null test as doOk, so a new attribute gets the add title
		// and an existing one gets the edit title.
		if (attribute == null) {
			d.setHeadingHtml(AppGlobal.getAppConstants().txtAddCustomAttribute());
		} else {
			d.setHeadingHtml(AppGlobal.getAppConstants().txtEditCustomAttribute());
		}
		// Auto-sizing is turned off so that the fixed width of 450 takes effect.
		d.setAutoSize(false);
		d.setWidth(450);
		d.show();
	}
}
