/*
 * Lists the user's sent mails in a paged grid with checkbox selection, a per-row delete action,
 * and a toolbar button that deletes the checked rows. Rows load through an RPC proxy that passes
 * the loader's paging config to the user service. The bound paging toolbar drives every reload,
 * including the first one at the end of the constructor. Clicking a subject link or
 * double-clicking a row dispatches the mail by type to the viewSentTicket or viewSentComment
 * hooks, which do nothing here. Both delete paths ask for confirmation first, treat only the reply
 * "succeed" as success and then refresh the list.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.Sent;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelSent;

import java.util.ArrayList;
import java.util.List;

public class SentPanel extends ContentPanel {
   /**
    * Kept as a field because refreshSentMails reloads through it.
    */
   private PagingToolBar pagingToolBar;
   /**
    * Kept so deleteSentMails can read the checked rows from its selection model.
    */
   private Grid<BeanModel> grid;

   public SentPanel() {
      setHeaderVisible(false);
      setLayout(new FitLayout());

      List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
      CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
      // The selection model supplies its own checkbox column, placed first.
      columns.add(selectionModel.getColumn());

      ColumnConfig columnFrom = new ColumnConfig("from", AppGlobal.getAppConstants().from(), 150);
      columns.add(columnFrom);
      columnFrom.setSortable(false);

      ColumnConfig columnTo = new ColumnConfig("to", AppGlobal.getAppConstants().to(), 150);
      columns.add(columnTo);
      columnTo.setSortable(false);

      ColumnConfig columnSubject = new ColumnConfig("subject", AppGlobal.getAppConstants().labelSubject(), 260);
      columnSubject.setRenderer(new GridCellRenderer<BeanModel>() {
         public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
            final ModelSent md = (ModelSent) model.getBean();
            // The false flag makes the anchor show the subject as plain text rather than HTML.
            Anchor lnk = new Anchor(md.getSubject(), false);
            // A new anchor and handler are made each time the cell renders, and the final md ties
            // the click to this row's mail.
            lnk.addClickHandler(new ClickHandler() {
               public void onClick(ClickEvent clickEvent) {
                  viewSentSource(md.getSent());
               }
            });
            return lnk;
         }
      });
      columns.add(columnSubject);
      columnSubject.setSortable(false);

      ColumnConfig columnStatus = new ColumnConfig("status", AppGlobal.getAppConstants().labelStatus(), 80);
      columnStatus.setRenderer(new GridCellRenderer<BeanModel>() {
         public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex, ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
            final ModelSent md = (ModelSent) model.getBean();
            // Each known status maps to a colored, localized label; for example, STATUS_SUCCEED
            // renders the succeed text in green.
            if(md.getSent().getStatus() == Sent.STATUS_FAILED) {
               return "<span style=\"color:red\">" + AppGlobal.getAppConstants().failure() + "</span>";
            } else if(md.getSent().getStatus() == Sent.STATUS_SUCCEED) {
               return "<span style=\"color:green\">" + AppGlobal.getAppConstants().succeed() + "</span>";
            } else if(md.getSent().getStatus() == Sent.STATUS_SENDING) {
               return "<span style=\"color:blue\">" + AppGlobal.getAppConstants().sending() + "...</span>";
            }
            // Statuses other than failed, succeeded or sending fall through to null, which leaves
            // the cell empty.
            return null;
         }
      });
      columns.add(columnStatus);
      columnStatus.setSortable(false);

      ColumnConfig columnDate = new ColumnConfig("date", AppGlobal.getAppConstants().date(), 120);
      columns.add(columnDate);
      columnDate.setSortable(false);

      // Row action showing a delete icon; its onClick deletes only the clicked row's mail after
      // confirmation, and it is added both as a column and as a grid plugin.
      RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
         public void onClick(GridEvent ge) {
            BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
            final ModelSent md = (ModelSent) bm.getBean();
            // If the user cancels the confirmation, no request is sent.
            if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
               ServiceProvider.getInstance().getUserService().deleteSentMail(md.getSent().getId(), new LogoutCallback<String>() {
                  public void onFailure(Throwable throwable) {
                     AppGlobal.handleRequestException(throwable);
                  }

                  public void doSuccess(String s) {
                     // Any reply other than "succeed", including null, shows the failure alert and
                     // leaves the list as it is.
                     if ("succeed".equals(s)) {
                        refreshSentMails();
                     } else {
                        AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                     }
                  }
               });
            }
         }
      };
      columns.add(actDelete);

      ColumnModel cm = new ColumnModel(columns);
      RpcProxy proxy = new RpcProxy() {
         @Override
         protected void load(Object o, AsyncCallback asyncCallback) {
            // The loader's config arrives as o and is cast to BasePagingLoadConfig, carrying the
            // toolbar's offset and limit to the service.
            ServiceProvider.getInstance().getUserService().getSentMails((BasePagingLoadConfig) o,
                  AppGlobal.getAsyncCallback(asyncCallback));
         }
      };
      // No limit or sort is set on the loader; the page size comes from the paging toolbar below.
      BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
      ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

      grid = new Grid<BeanModel>(store, cm);
      // The subject column takes any leftover width.
      grid.setAutoExpandColumn("subject");
      grid.setSelectionModel(selectionModel);
      // The checkbox model is both the grid's selection model and a plugin, so it is registered in
      // both places.
      grid.addPlugin(selectionModel);
      grid.addPlugin(actDelete);
      add(grid);

      grid.addListener(Events.RowDoubleClick, new Listener<GridEvent>() {
         public void handleEvent(GridEvent be) {
            BeanModel bm = (BeanModel) be.getGrid().getStore().getAt(be.getRowIndex());
            final ModelSent md = (ModelSent) bm.getBean();
            viewSentSource(md.getSent());
         }
      });

      // 30 rows per page; refresh requests use this size.
      pagingToolBar = new PagingToolBar(30);
      UIUtils.setRefreshButtonText(pagingToolBar);
      pagingToolBar.bind(loader);
      setBottomComponent(pagingToolBar);

      ToolBar toolbar = new ToolBar();
      Button btnDelete = new Button(AppGlobal.getAppConstants().txtDelete(), new SelectionListener<ButtonEvent>() {
         public void componentSelected(ButtonEvent buttonEvent) {
            deleteSentMails();
         }
      });
      btnDelete.setIconStyle("icon-btn-remove");
      toolbar.add(btnDelete);
      setTopComponent(toolbar);

      // Initial load; it must come after bind, since refresh goes through the bound loader.
      refreshSentMails();
   }


   public void refreshSentMails() {
      // Reloads the toolbar's current page through the bound loader, so after a delete the user
      // stays on the same page.
      pagingToolBar.refresh();
   }

   private void deleteSentMails() {
      List<BeanModel> items = grid.getSelectionModel().getSelectedItems();
      // With nothing checked, it returns before asking for confirmation.
      if (items.size() == 0) {
         return;
      }

      if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
         // Collects the id of each checked row so all are deleted in one service call; for
         // example, three checked rows give a list of three ids.
         ArrayList<Long> ids = new ArrayList<Long>();
         for (BeanModel bm : items) {
            final ModelSent md = (ModelSent) bm.getBean();
            ids.add(md.getSent().getId());
         }
         ServiceProvider.getInstance().getUserService().deleteSentMails(ids, new LogoutCallback<String>() {
            public void onFailure(Throwable throwable) {
               AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(String s) {
               // Same reply rule as the single-row delete: only "succeed" refreshes, and anything
               // else shows an alert.
               if ("succeed".equals(s)) {
                  refreshSentMails();
               } else {
                  AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
               }
            }
         });
      }
   }

   private void viewSentSource(Sent sent) {
      // Types other than ticket and comment are ignored, so clicking those rows does nothing.
      if(sent.getType() == Sent.TYPE_TICKET) {
         viewSentTicket(sent);
      } else if(sent.getType() == Sent.TYPE_COMMENT) {
         viewSentComment(sent);
      }
   }

   /**
    * Empty hook for ticket-type mails; a subclass may override it.
    */
   protected void viewSentTicket(Sent sent) {
   }

   /**
    * Empty hook for comment-type mails, called the same way.
    */
   protected void viewSentComment(Sent sent) {
   }
}
