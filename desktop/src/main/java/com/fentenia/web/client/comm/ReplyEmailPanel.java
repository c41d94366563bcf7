/*
 * Lists the reply email addresses in a grid and lets the user add, edit or delete them or mark one
 * as the default, all through the email service. The constructor builds the toolbar, the columns
 * and the grid, and then loads the first list. Every successful change ends in refreshReplyEmails,
 * which clears the store and reloads the whole list rather than patching single rows. Each
 * ReplyEmail is wrapped in a ModelReplyEmail and turned into a BeanModel, and the renderer and row
 * actions unwrap it again with getBean. Adding and editing share one dialog, which is kept in a
 * field so the form's submit callback can hide it.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.ReplyEmail;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelReplyEmail;

import java.util.ArrayList;
import java.util.List;

public class ReplyEmailPanel extends ContentPanel {

	/**
	 * Its store is cleared and refilled by refreshReplyEmails, so it must be assigned before the
	 * first refresh in the constructor.
	 */
	private Grid<BeanModel> _grid;

	public ReplyEmailPanel() {
		this.setHeaderVisible(false);
		this.setLayout(new FitLayout());

		ToolBar toolbar = new ToolBar();
		Button btnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				// Passing null opens the dialog in add mode.
				addReplyEmail(null);
			}
		});
		btnAdd.setIconStyle("icon-btn-add");
		toolbar.add(btnAdd);
		UIUtils.attachHelp(toolbar, "doc/helpdesk/admin/reply_email.html");
		this.setTopComponent(toolbar);

		// The store has no loader; rows are only added by hand in refreshReplyEmails.
		ListStore<BeanModel> store = new ListStore();
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		ColumnConfig emailConfig = new ColumnConfig("email", AppGlobal.getAppConstants().labelEmail(), 200);
		configs.add(emailConfig);
		ColumnConfig smtpConfig = new ColumnConfig("smtp", AppGlobal.getAppConstants().smtp(), 100);
		configs.add(smtpConfig);

		// Each row either shows a gray default label or a link that asks the service to make that
		// row's ReplyEmail the default.
		ColumnConfig configDefault = new ColumnConfig("default", "&nbsp;", 100);
		configDefault.setRenderer(new GridCellRenderer() {
			public Object render(ModelData modelData, String property, ColumnData columnData, final int rowIndex, final int colIndex, ListStore listStore, final Grid grid) {
				final ModelReplyEmail md = ((BeanModel) modelData).getBean();
				if (md.getDefault()) {
					return "<div style=\"font-size:12px;color:gray\">default</div>";
				} else {
					Anchor lnk = new Anchor("Set default");
					lnk.addClickHandler(new ClickHandler() {
						public void onClick(ClickEvent clickEvent) {
							ServiceProvider.getInstance().getEmailService().setDefaultReplyEmail(md.getReplyEmail(), new LogoutCallback<String>() {
								public void onFailure(Throwable throwable) {
									AppGlobal.handleRequestException(throwable);
								}

								public void doSuccess(String result) {
									// Only the exact reply "succeed" counts as success; the reload
									// then re-runs the renderer, so the label moves to the new
									// default row.
									if ("succeed".equals(result)) {
										refreshReplyEmails();
									} else {
										AppGlobal.alert("Failed to set default reply email.");
									}
								}
							});
						}
					});
					return lnk;
				}
			}
		});
		configs.add(configDefault);

		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
			public void onClick(GridEvent ge) {
				// The row's bean is looked up in the grid store by the event's row index, and its
				// ReplyEmail is passed to the same dialog that Add uses.
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				ModelReplyEmail md = (ModelReplyEmail)bm.getBean();
				addReplyEmail(md.getReplyEmail());
			}
		};
		configs.add(actEdit);

		RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ModelReplyEmail md = (ModelReplyEmail)bm.getBean();
				deleteReplyEmail(md.getReplyEmail());
			}
		};
		configs.add(actDelete);

		ColumnModel cm = new ColumnModel(configs);
		_grid = new Grid(store, cm);
		// The email column takes whatever width the other columns leave.
		_grid.setAutoExpandColumn("email");
		
		// The row actions are registered as plugins as well as columns.
		_grid.addPlugin(actEdit);
		_grid.addPlugin(actDelete);
		this.add(_grid);

		// This has to come after _grid is assigned, because the refresh reads the grid's store.
		refreshReplyEmails();
	}

	private void refreshReplyEmails(){
		// The rows are cleared before the request, so the grid stays empty while it is pending and
		// after a failure.
		_grid.getStore().removeAll();
		ServiceProvider.getInstance().getEmailService().getReplyEmails(new LogoutCallback<ArrayList<ReplyEmail>>() {
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			public void doSuccess(ArrayList<ReplyEmail> replyEmails) {
				// A null list is reported as a failure; an empty list just leaves the grid empty.
				if(replyEmails != null) {
					List<ModelReplyEmail> mds = new ArrayList<ModelReplyEmail>();
					BeanModelReader bmr = new BeanModelReader();
					for(ReplyEmail replyEmail : replyEmails) {
						ModelReplyEmail md = new ModelReplyEmail();
						md.setReplyEmail(replyEmail);
						mds.add(md);
					}
					// The reader turns the ModelReplyEmail beans into BeanModels; no load config
					// is needed.
					ListLoadResult r = bmr.read(null, mds);
					_grid.getStore().add(r.getData());
				} else {
					AppGlobal.alert("Failed to get reply emails.");
				}
			}
		});
	}

	/**
	 * A null email means add; otherwise the existing address is edited, and the heading below
	 * follows the same test.
	 */
	private void addReplyEmail(ReplyEmail email){
		final AddReplyEmailPanel p = new AddReplyEmailPanel(email) {
			protected void submitCallback(ReplyEmail replyEmail) {
				refreshReplyEmails();
				// The field is read when the callback runs, by which time it holds the dialog
				// created just below.
				confirmDialogReplyEmail.setVisible(false);
			}
		};
		confirmDialogReplyEmail = new ConfirmDialog(p, true) {
			public void doOk() {
				// OK only starts the panel's submit; the reload and hiding happen in
				// submitCallback.
				p.doSubmit();
			}
		};
		confirmDialogReplyEmail.setHeadingHtml(email == null ? "Add reply email" : "Edit reply email");
		confirmDialogReplyEmail.setAutoWidth(false);
		confirmDialogReplyEmail.setWidth(450);
		confirmDialogReplyEmail.show();
	}
	
	private void deleteReplyEmail(ReplyEmail email){
		// The default address is refused here, without calling the service.
		if(email.isDefault()){
			AppGlobal.alert("Cannot delete default reply email.");
		} else {
			// The delete request is sent only if the user confirms.
			if(AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
				ServiceProvider.getInstance().getEmailService().deleteReplyEmail(email, new LogoutCallback<String>(){
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					public void doSuccess(String result) {
						if("succeed".equals(result)) {
							refreshReplyEmails();
						} else {
							AppGlobal.alert("Failed to delete reply email.");
						}
					}
				});
			}
		}
	}

	ConfirmDialog confirmDialogReplyEmail;
}
