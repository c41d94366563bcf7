/*
 * Shows the saved report settings in a single-column grid loaded through the report service, where
 * each name is a link that opens a modal details window for either a general or a time-spent
 * report. When built as editable, it adds a toolbar for creating both kinds of report, plus clone,
 * edit and delete actions on each row. Saving or deleting reloads the grid through the shared
 * _loader, and so does closing a details window, so the list follows server state after each
 * change. Clones reuse the edit dialogs but reset the id to -1 before saving.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.event.WindowListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.ReportSetting;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.data.TimeSpentReportSetting;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class ReportPanel extends ContentPanel {

	/**
	 * Kept after construction so that the empty-grid text and the details panels know whether
	 * editing is allowed.
	 */
	private boolean _editable;

    /**
     * Created in createGrid and reused by refresh and by the save and delete callbacks, so
     * createGrid must run before any of those; the constructor guarantees that order.
     */
    BaseListLoader<ListLoadResult<BeanModel>>   _loader;

    public ReportPanel(boolean editable) {
        _editable = editable;

        setHeaderVisible(false);
        setLayout(new FitLayout());

        if (editable) {
            setTopComponent(createToolbar());
        }

        // createGrid reads _editable for its empty text, so the field must be assigned before this
        // call, as it is above.
        add(createGrid(editable));
    }

    /**
     * Both buttons open a blank dialog: a null setting with clone false means a brand-new report
     * rather than a copy or an edit.
     */
    private Component createToolbar() {
        ToolBar toolbar = new ToolBar();
        Button addButton = new Button(AppGlobal.getAppConstants().generalReport(),
                IconHelper.create("img/add.gif"),
                new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent buttonEvent) {
                        // With a null report the form starts with one empty data series, and the
                        // dialog heading uses the new-report text.
                        showReportSettingDialog(null, false);
                    }
                });

        toolbar.add(addButton);
        toolbar.add(new SeparatorToolItem());
        toolbar.add(new Button(AppGlobal.getAppConstants().timeReport(),
                IconHelper.create("img/add.gif"),
                new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent buttonEvent) {
                        addTimeSpendReport(null, false);
                    }
                }));

        return toolbar;
    }

    private Grid createGrid(boolean editable){
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig   columnConfig = new ColumnConfig("name","name", 500);
        // The renderer returns an Anchor widget instead of plain text, so clicking a name opens
        // that row's details; the bean is read again from modelData when the link is clicked.
        columnConfig.setRenderer(new GridCellRenderer() {
            public Object render(final ModelData modelData, String property, ColumnData columnData,
                                 final int rowIndex, final int colIndex, ListStore listStore, Grid grid) {
                BeanModel model = (BeanModel)modelData;
                final Anchor link = new com.google.gwt.user.client.ui.Anchor(((ReportSettingBase)model.getBean()).getName());
                link.addClickHandler(new ClickHandler(){
                    @Override
                    public void onClick(ClickEvent event) {
                        ReportSettingBase setting = ((BeanModel)modelData).getBean();
                        // A setting that is neither subtype is ignored, and the click does
                        // nothing.
                        if ( setting instanceof ReportSetting ) {
                            showReportDetailsDialog((ReportSetting)setting);
                        } else if ( setting instanceof  TimeSpentReportSetting) {
                            showTimeSpendReportDetailsDialog((TimeSpentReportSetting)setting);
                        }
                    }
                });

                return link;
            }
        });

        configs.add(columnConfig);

        // Declared outside the if so they can be registered as plugins further down; they stay
        // null for a read-only grid, where addPlugin is never reached.
        RowAction cloneAction = null;
        RowAction editAct = null;
        RowAction deleteAction = null;

        if (editable) {
        	// Each RowAction is added to the column list here and also registered as a grid plugin
        	// below, and both registrations use the same instance.
        	cloneAction = new RowAction("./img/hd/copy.png") {
    	           public void onClick(GridEvent ge) {
    	        	   // The row's bean is looked up in the store by the event's row index,
    	        	   // because row selection is locked.
    	        	   ReportSettingBase report = ((BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex())).getBean();
                       if ( report instanceof ReportSetting ) {
                           // With clone true, the dialog is prefilled from the source, retitled
                           // with a " - 2" suffix and saved with id -1.
                           showReportSettingDialog((ReportSetting) report, true);
                       } else if ( report instanceof TimeSpentReportSetting) {
                           addTimeSpendReport((TimeSpentReportSetting)report, true);
    	        	   }
    	           }
    	        };
            configs.add(cloneAction);
            cloneAction.setActionTitle(AppGlobal.getAppConstants().cloneReport());

              editAct = new RowAction("./img/hd/icon_edit.gif") {
                  public void onClick(GridEvent ge) {
	        	   		ReportSettingBase report = ((BeanModel)ge.getGrid().getStore().getAt(ge.getRowIndex())).getBean();
                      if ( report instanceof ReportSetting ) {
                          showReportSettingDialog((ReportSetting) report, false);
	        	   		} else if ( report instanceof TimeSpentReportSetting) {
                          addTimeSpendReport((TimeSpentReportSetting)report, false);
	        	   		}
                  }
              };
            configs.add(editAct);
            editAct.setActionTitle(AppGlobal.getAppConstants().editReport());

              deleteAction = new RowAction("./img/hd/icon_delete.gif") {
                  public void onClick(final GridEvent ge) {
                      // Deletion happens only after the user confirms; any button other than the
                      // one whose item id is "yes" cancels.
                      MessageBox.confirm(AppGlobal.getAppConstants().confirm(),
                              AppGlobal.getAppConstants().confirmDelete(),
                              new Listener<MessageBoxEvent>() {
                          public void handleEvent(MessageBoxEvent be) {
                              if (be.getButtonClicked().getItemId().equals("yes")) {
                                  // Here the model comes straight from the event rather than by
                                  // row index, because the event is only read later inside the
                                  // confirm listener.
                                  ReportSettingBase setting = ((BeanModel)ge.getModel()).getBean();
                                  ServiceProvider.getInstance().getReportService().deleteReportSetting(setting,
                                          new LogoutCallback<Void>(){
                                              public void onFailure(Throwable throwable) {
                                        // On failure the throwable's string form is shown, and the
                                        // grid is left as it was.
                                        MessageBox.alert(AppGlobal.getAppConstants().error(),
                                                String.valueOf(throwable), null);
                                    }

                                              public void doSuccess(Void result) {
                                        // Reloading after a successful delete removes the row from
                                        // the grid.
                                        _loader.load();
                                    }
                                });
                            }
                        }
                    });
                }
            };
            configs.add(deleteAction);
        }

        // The load config is ignored: every load fetches the full list, passing the callback
        // through AppGlobal.getAsyncCallback.
        RpcProxy<List<ReportSetting>> proxy = new RpcProxy<List<ReportSetting>>() {
            protected void load(Object config, AsyncCallback<List<ReportSetting>> asyncCallback) {
                ServiceProvider.getInstance().getReportService().getReportSettings(AppGlobal.<List<ReportSetting>>getAsyncCallback(asyncCallback));
            }
        };

        // BeanModelReader wraps each ReportSetting in a BeanModel, which the renderer and the row
        // actions unwrap with getBean.
        _loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, new BeanModelReader());
        ListStore<BeanModel> store = new ListStore<BeanModel>(_loader);

        // This method starts no load; rows appear once _loader.load is called, for example through
        // refresh.
        Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(configs));
        if ( editable ) {
            grid.addPlugin(cloneAction);
            grid.addPlugin(editAct);
            grid.addPlugin(deleteAction);
        }

        grid.setStripeRows(true);
        grid.setHideHeaders(true);
        grid.setTrackMouseOver(false);
        // Rows cannot be selected, so the row actions work from the event's row and not from a
        // selection.
        grid.getSelectionModel().setLocked(true);
        grid.setLoadMask(true);
        if (_editable) {
            grid.getView().setEmptyText(AppGlobal.getAppConstants().noReportHintText());
        } else {
            grid.getView().setEmptyText(AppGlobal.getAppConstants().noReportText());
        }

        return grid;
    }

    /**
     * A null report means a new report; a non-null report with clone true means a copy; a non-null
     * report with clone false means editing it in place.
     */
    private void showReportSettingDialog(ReportSetting report, final boolean clone) {
        final ReportSettingPanel panel = new ReportSettingPanel(report);
        if (report != null && clone) {
            // For example, a report named "Sales" opens as "Sales - 2"; the heading below still
            // shows the source name.
            panel.setReportTitle(report.getName() + " - 2");
        }

    	ConfirmDialog d = new ConfirmDialog(panel, true) {
            public void doOk() {
    		    // If validation fails the dialog stays open; ReportSettingPanel shows its own
    		    // warning for a missing data series.
    		    if ( panel.validate() ) {
                    // A fresh ReportSetting is built from the form fields on each OK.
                    ReportSetting setting = panel.getReportSetting();
                    if (clone) {
                        // The id of -1 is what separates a clone from an edit here; without it,
                        // the copy would be saved with the source report's id.
                        setting.setId(-1L);
                    }
                        ServiceProvider.getInstance().getReportService().saveReportSetting(setting, new LogoutCallback<Void>(){
                            public void onFailure(Throwable throwable) {
                            MessageBox.alert(AppGlobal.getAppConstants().error(), String.valueOf(throwable), null);
                            }

                            // The dialog closes only on success; after a failure it stays open
                            // under the error alert so the user can retry.
                            public void doSuccess(Void result) {
                                hide();
                                _loader.load();
                            }
                        });
    		    }
    	    }
    	};

        // The name is HTML-escaped because the heading is set as HTML, and String.valueOf turns a
        // null name into "null" instead of throwing.
        d.setHeadingHtml(report!=null?(SafeHtmlUtils.htmlEscape(String.valueOf(report.getName()))+" - "+AppGlobal.getAppConstants().reportSetting()):AppGlobal.getAppConstants().newReport());

    	d.setLayout(new FitLayout());
        d.setSize(610, 500);
        d.show();
    }

    /**
     * Opens a modal window. Hiding it triggers refresh, so changes made inside the details panel
     * show up in the list.
     */
    private void showReportDetailsDialog(ReportSetting setting) {
        Window w = new Window();
        w.setHeadingHtml(SafeHtmlUtils.htmlEscape(String.valueOf(setting.getName()))+" - "+AppGlobal.getAppConstants().tabReport());

        w.setLayout(new FitLayout());
        ReportDetailsPanel panel = new ReportDetailsPanel(setting, _editable);
        w.add(panel);
        w.setSize(810, 600);
        w.setModal(true);
        w.addWindowListener(new WindowListener(){
            @Override
            public void windowHide(WindowEvent e) {
                ReportPanel.this.refresh();
            }
        });
        w.show();
    }

    /**
     * Same as the general details window, but it shows a TimeSpendReportDetailPanel for time-spent
     * settings.
     */
    private void showTimeSpendReportDetailsDialog(TimeSpentReportSetting setting) {
        Window w = new Window();
        w.setHeadingHtml(SafeHtmlUtils.htmlEscape(String.valueOf(setting.getName()))+" - "+AppGlobal.getAppConstants().tabReport());

        w.setLayout(new FitLayout());
        TimeSpendReportDetailPanel panel = new TimeSpendReportDetailPanel(setting, _editable);
        w.add(panel);
        w.setSize(810, 600);
        w.setModal(true);
        w.addWindowListener(new WindowListener() {
            @Override
            public void windowHide(WindowEvent e) {
                refresh();
            }
        });
        w.show();
    }

    /**
     * A null setting means a new report. For a clone, the overridden getReportSetting resets the
     * id to -1, but unlike the general dialog the name is not changed.
     */
    private void addTimeSpendReport(TimeSpentReportSetting setting, final boolean clone) {
        final TimeSpendReportPanel p = new TimeSpendReportPanel(setting) {
            @Override
            protected TimeSpentReportSetting getReportSetting() {
                TimeSpentReportSetting setting = super.getReportSetting();
                if (clone) {
                    setting.setId(-1L);
                }

                return setting;
            }

            @Override
            protected void submitCallback(TimeSpentReportSetting setting) {
                // This reads the field, not a local variable: the dialog is created after the
                // panel, and it is assigned before OK can trigger a submit.
                dialogTimeSpend.hide();
                refresh();
            }
        };

        dialogTimeSpend = new ConfirmDialog(p, true) {
            public void doOk(){
                // Submission is handed to the panel, which reports back through submitCallback to
                // close the dialog and reload.
                p.doSubmit();
            }
        };
        dialogTimeSpend.setHeadingHtml(AppGlobal.getAppConstants().timeSpend());
        dialogTimeSpend.show();
    }

    /**
     * Holds only the most recent time-spent dialog; opening another one replaces the reference.
     */
    private  ConfirmDialog dialogTimeSpend;
    
    /**
     * Reloads the whole list from the server, including after a details window closes.
     */
    public void refresh(){
        _loader.load();
    }
}
