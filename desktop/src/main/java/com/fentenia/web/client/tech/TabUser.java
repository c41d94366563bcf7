/*
 * Provides the technician view's user-list tab on top of TabUserBase. Edit and delete rights come
 * from the customer's tech permission preferences. load and getPagingLoadConfig build
 * BasePagingLoadConfig objects for the inherited loader, and the RpcProxy passes each one to the
 * user service. addUser builds an EndUserPanel inside a ConfirmDialog: OK submits the panel, and
 * the panel's submit callback refreshes the paging toolbar and hides the dialog through the shared
 * confirmDialogAddUser field.
 */
package com.fentenia.web.client.tech;

import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;
import com.fentenia.data.UserSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.EndUserPanel;
import com.fentenia.web.client.comm.TabUserBase;

import java.util.HashMap;
import java.util.Map;

public class TabUser extends TabUserBase {
	/**
	 * Holds the most recently opened add-user dialog; the panel callback reads this field when it
	 * runs, so it hides whichever dialog addUser created last.
	 */
	private ConfirmDialog confirmDialogAddUser;

	/**
	 * Editing needs a tech permission object whose client-edit flag is set; a null permission
	 * object means no editing.
	 */
	protected boolean isEditable() {
		PrefGlobal.PrefTechPermission prefTechPermission = AppGlobal.getPrefCustomer().getPrefPermission().getPrefTechPermission();
		return prefTechPermission != null && prefTechPermission.editClientEnabled();
	}

	/**
	 * Same rule as isEditable, but using the client-delete flag.
	 */
	protected boolean isDeletable() {
		PrefGlobal.PrefTechPermission prefTechPermission = AppGlobal.getPrefCustomer().getPrefPermission().getPrefTechPermission();
		return prefTechPermission != null && prefTechPermission.deleteClientEnabled();
	}

	protected RpcProxy getProxy() {
		return new RpcProxy() {
			// The config is cast to BasePagingLoadConfig, so a loader that passes any other config
			// type would throw ClassCastException here.
			protected void load(Object loadConfig, AsyncCallback callback) {
				ServiceProvider.getInstance().getUserService().getUsers(
						(BasePagingLoadConfig) loadConfig, AppGlobal
								.getAsyncCallback(callback));
			}
		};
	}

	/**
	 * Builds Add, separator, Search, separator, Delete in that order.
	 */
	protected ToolBar getToolBar() {
		ToolBar toolbar = new ToolBar();

		Button itemAdd = getItemAdd();
		toolbar.add(itemAdd);
		Button itemSearch = getItemSearch();

		toolbar.add(new SeparatorToolItem());
		toolbar.add(itemSearch);

		Button btnDelete = new Button(AppGlobal.getAppConstants().txtDelete(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				deleteUsers();
			}
		});
		
		btnDelete.setIconStyle("icon-btn-delete");
		toolbar.add(new SeparatorToolItem());
		toolbar.add(btnDelete);
		return toolbar;
	}

	protected Button getItemAdd() {
		Button itemAdd = new Button(AppGlobal.getAppConstants().txtAddUser(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				// Passes null, meaning no existing user is handed to the dialog.
				addUser(null);
			}
		});
		itemAdd.setIconStyle("icon-btn-add-user");
		return itemAdd;
	}

	protected BasePagingLoadConfig getPagingLoadConfig(UserSearchCondition condition) {
		// Reusing the last config keeps the page size; a new search starts again at offset 0.
		BasePagingLoadConfig config = (BasePagingLoadConfig) loader
				.getLastConfig();
		if (config == null)
			config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		config.setOffset(0);
		// Copying the loader's sort settings keeps the grid's current sort across searches.
		config.setSortDir(loader.getSortDir());
		config.setSortField(loader.getSortField());
		// Any earlier condition is dropped first, so a null condition gives an unfiltered first
		// page.
		config.remove("condition");

		if (condition == null) {
			return config;
		}
		Map<String, Object> props = config.getProperties();
		if (props == null) {
			props = new HashMap<String, Object>();
		}
		props.put("condition", condition);
		config.setProperties(props);
		return config;
	}

	/**
	 * Always starts from a fresh first-page config with fixed roles and group properties, never
	 * from the loader's last config.
	 */
	public void load() {
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		config.setSortDir(loader.getSortDir());
		config.setSortField(loader.getSortField());

		@SuppressWarnings("unchecked")
		Map<String, Object> props = new HashMap();
		props.put("roles", "3");
		props.put("group", "-1");
		config.setProperties(props);

		loader.load(config);
	}

	/**
	 * The dialog's OK button calls doSubmit on the panel; only a completed submit refreshes the
	 * list and closes the dialog.
	 */
	public void addUser(final User user) {
		final EndUserPanel p = new EndUserPanel(user) {
			public void submitCallback(User user) {
				pagingToolBar.refresh();
				confirmDialogAddUser.setVisible(false);
			}
		};
		confirmDialogAddUser = new ConfirmDialog(p, true) {
			public void doOk() {
				p.doSubmit();
			}
		};

		confirmDialogAddUser.setHeadingHtml(getDialogHeading());
		// Auto width is turned off so the fixed 700-pixel width takes effect.
		confirmDialogAddUser.setAutoWidth(false);
		confirmDialogAddUser.setWidth(700);
		confirmDialogAddUser.show();
	}

}
