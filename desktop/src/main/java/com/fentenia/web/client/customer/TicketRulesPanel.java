/*
 * Shows the customer's ticket rules in a paged grid with row checkboxes, and lets the user create,
 * edit, run and delete them through the ticket service. The constructor connects an RpcProxy to a
 * paging loader, and that loader fills the grid's store. The paging toolbar bound to the loader is
 * the one refresh point: each successful save or delete ends by calling its refresh. Editing
 * reloads the rule from the server and then opens the same dialog used for creating. The dialog
 * opened last is kept in a field so that the form's submit callback can close it.
 */
package com.fentenia.web.client.customer;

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
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.RuleBase;
import com.fentenia.data.TicketRule;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.data.ModelTicketRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The Panel to display and manage ticket rules
 */
public class TicketRulesPanel extends ContentPanel
{
  /**
   * Grid with one BeanModel per rule; removeTicketRules reads the checked rows from its checkbox
   * selection model.
   */
  private Grid<BeanModel> _gridRules;
  private PagingToolBar _pagingToolBar;
  /**
   * Rows per page, given to both the toolbar and the loader so that the two agree on the page
   * size.
   */
  private final static int PAGE_LIMIT = 20;
  /**
   * Dialog opened most recently by createNewTicketRule; each call replaces it, and the form's
   * submitCallback hides it after a successful save.
   */
  private ConfirmDialog confirmDialogNewTicketRule;

  /**
   * Constructor
   */
  public TicketRulesPanel()
  {
    setHeaderVisible(false);
    setBorders(false);
    setBodyBorder(false);
    setLayout(new FitLayout());

    // Each load request from the loader, including paging and refresh from the toolbar, is passed
    // to getTicketRules as a paging config. The reply comes back through AppGlobal's callback
    // wrapper.
    RpcProxy proxy = new RpcProxy()
    {
      @Override
      protected void load(Object loadConfig, AsyncCallback asyncCallback)
      {
        ServiceProvider.getInstance().getTicketService().getTicketRules((BasePagingLoadConfig) loadConfig,
            (short) 1, AppGlobal.getAsyncCallback(asyncCallback));
      }
    };

    // BeanModelReader wraps the returned beans as BeanModel rows, so each row's bean is the
    // ModelTicketRule that the row actions cast to.
    BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());

    ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

    _pagingToolBar = new PagingToolBar(PAGE_LIMIT);
    _pagingToolBar.bind(loader);

    UIUtils.setRefreshButtonText(_pagingToolBar);

    // The first page is requested before the grid exists; the store is already attached to the
    // loader, so the rows land there when the reply arrives.
    loader.setLimit(PAGE_LIMIT);
    loader.load();

    List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

    // The first column holds the selection checkbox; below, the same model is set on the grid and
    // also added as a plugin.
    CheckBoxSelectionModel<BeanModel> sm = new CheckBoxSelectionModel<BeanModel>();
    configs.add(sm.getColumn());

    ColumnConfig configName = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 160);
    configs.add(configName);
    ColumnConfig configDescription = new ColumnConfig("description",
        AppGlobal.getAppConstants().labelDescription(), 300);
    configs.add(configDescription);

    CheckColumnConfig enabledColumn = new CheckColumnConfig("enabled", AppGlobal.getAppConstants().enabled(),
        55);
    configs.add(enabledColumn);

    // Run action: asks the server to apply the clicked row's rule at once and shows a success
    // notice. The grid is not reloaded afterwards.
    RowAction actRun = new RowAction("img/hd/arrow.png")
    {
      @Override
      public void onClick(GridEvent ge)
      {
        // Looks up the row by the event's row index; the null check skips clicks that do not match
        // a stored row.
        BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());

        if (bm != null)
        {
          ModelTicketRule md = bm.getBean();

          ServiceProvider.getInstance().getTicketService().runRule((TicketRule) md.getTicketRule(),
              new LogoutCallback<Void>()
              {
                @Override
                public void onFailure(Throwable throwable)
                {
                  AppGlobal.handleRequestException(throwable);
                }

                @Override
                public void doSuccess(Void aVoid)
                {
                  AppGlobal.info(AppGlobal.getAppConstants().succeed());
                }
              });
        }
      }
    };

    actRun.setWidth(50);
    actRun.setHeaderHtml(AppGlobal.getAppConstants().apply());
    actRun.setToolTip(AppGlobal.getAppConstants().applyRuleNow());
    configs.add(actRun);

    // Edit action: passes the row's rule to editTicketRule, which reloads the rule before opening
    // the dialog.
    RowAction actEdit = new RowAction("./img/hd/icon_edit.gif")
    {
      @Override
      public void onClick(GridEvent ge)
      {
        BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());

        if (bm != null)
        {
          ModelTicketRule md = (ModelTicketRule) bm.getBean();
          editTicketRule((TicketRule) md.getTicketRule());
        }
      }
    };
    configs.add(actEdit);

    RowAction actDelete = new RowAction("./img/hd/icon_delete.gif")
    {
      @Override
      public void onClick(GridEvent ge)
      {
        BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());

        if (bm != null)
        {
          ModelTicketRule md = (ModelTicketRule) bm.getBean();
          deleteTicketRule((TicketRule) md.getTicketRule());
        }
      }
    };
    configs.add(actDelete);

    // Each row action is registered twice, as a column in this model and as a grid plugin below.
    ColumnModel cm = new ColumnModel(configs);
    _gridRules = new Grid<BeanModel>(store, cm);
    _gridRules.setSelectionModel(sm);
    _gridRules.addPlugin(sm);
    _gridRules.addPlugin(actEdit);
    _gridRules.addPlugin(actDelete);
    _gridRules.addPlugin(actRun);
    // The description column takes whatever width the fixed-width columns leave.
    _gridRules.setAutoExpandColumn("description");
    _gridRules.setLoadMask(true);

    // Turns on the tooltips set on the columns, such as the run action's tooltip.
    new QuickTip(_gridRules);

    add(_gridRules);

    setBottomComponent(_pagingToolBar);

    setTopComponent(createToolbar());
  }

  /**
   * Create a toolbar
   *
   * @return ToolBar
   */
  private ToolBar createToolbar()
  {
    ToolBar toolbar = new ToolBar();

    Button iconBtnAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>()
    {
      public void componentSelected(ButtonEvent buttonEvent)
      {
        createNewTicketRule(null);
      }
    });
    iconBtnAdd.setIconStyle("icon-btn-add");
    toolbar.add(iconBtnAdd);

    toolbar.add(new SeparatorToolItem());

    Button iconBtnRemove = new Button(AppGlobal.getAppConstants().txtRemove(),
        new SelectionListener<ButtonEvent>()
        {
          public void componentSelected(ButtonEvent buttonEvent)
          {
            removeTicketRules();
          }
        });
    iconBtnRemove.setIconStyle("icon-btn-remove");
    toolbar.add(iconBtnRemove);

    return toolbar;
  }

  /**
   * Deletes every checked row in one request after a single confirmation. Nothing is sent if no
   * row is checked or if the user cancels. The IDs come from the ModelTicketRule beans in
   * selection order, so three checked rows send a three-element array. Only the exact reply
   * "succeed" reloads the page; any other reply leaves the grid as it is and shows a delete-failed
   * alert.
   */
  private void removeTicketRules()
  {
    List<BeanModel> items = _gridRules.getSelectionModel().getSelectedItems();

    if (items == null || items.size() == 0)
    {
      return;
    }

    if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
    {
      return;
    }

    long[] ids = new long[items.size()];

    for (int i = 0, n = items.size(); i < n; i++)
    {
      ids[i] = items.get(i).<ModelTicketRule>getBean().getID();
    }

    ServiceProvider.getInstance().getTicketService().deleteTicketRules(ids, new LogoutCallback<String>()
    {
      @Override
      public void onFailure(Throwable throwable)
      {
        AppGlobal.handleRequestException(throwable);
      }

      @Override
      public void doSuccess(String s)
      {
        if ("succeed".equals(s))
        {
          _pagingToolBar.refresh();
        }
        else
        {
          AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
        }
      }
    });
  }

  /**
   * Loads the current copy of the rule by ID instead of using the row's bean, then opens it in the
   * shared dialog. A null rule returns at once. A failed call or a null reply shows the
   * get-rule-failed alert; on a failed call the exception also goes to the common handler.
   */
  private void editTicketRule(TicketRule ticketRule)
  {
    if (ticketRule == null)
    {
      return;
    }

    ServiceProvider.getInstance().getTicketService().getTicketRule(ticketRule.getID(),
        new LogoutCallback<RuleBase>()
        {
          @Override
          public void onFailure(Throwable throwable)
          {
            AppGlobal.alert(AppGlobal.getAppConstants().getTicketRuleFailed());
            AppGlobal.handleRequestException(throwable);
          }

          @Override
          public void doSuccess(RuleBase ticketRule)
          {
            // The server returns a RuleBase, which is cast to TicketRule for the dialog.
            if (ticketRule == null)
            {
              AppGlobal.alert(AppGlobal.getAppConstants().getTicketRuleFailed());
            }
            else
            {
              createNewTicketRule((TicketRule) ticketRule);
            }
          }
        });
  }

  /**
   * Opens the rule dialog. A null rule means create and any other rule means edit; here that
   * choice only sets the heading and decides what AddTicketRulePanel receives.
   */
  private void createNewTicketRule(TicketRule ticketRule)
  {
    final AddTicketRulePanel p = new AddTicketRulePanel(ticketRule)
    {
      @Override
      public void submitCallback(TicketRule ticketRule)
      {
        // Runs once AddTicketRulePanel has finished a submit: it reloads the current page and
        // hides the dialog held in the field.
        _pagingToolBar.refresh();
        confirmDialogNewTicketRule.setVisible(false);
      }
    };

    // OK hands over to the form's doSubmit; on success the dialog is hidden from submitCallback
    // above.
    confirmDialogNewTicketRule = new ConfirmDialog(p, true)
    {
      @Override
      public void doOk()
      {
        p.doSubmit();
      }
    };

    if (ticketRule == null)
    {
      confirmDialogNewTicketRule.setHeadingHtml(AppGlobal.getAppConstants().createTicketRule());
    }
    else
    {
      confirmDialogNewTicketRule.setHeadingHtml(AppGlobal.getAppConstants().editTicketRule());
    }

    // Fixed size of 850 by 600 with a fit layout, so the form fills the dialog.
    confirmDialogNewTicketRule.setAutoSize(false);
    confirmDialogNewTicketRule.setLayout(new FitLayout());
    confirmDialogNewTicketRule.setWidth(850);
    confirmDialogNewTicketRule.setHeight(600);
    confirmDialogNewTicketRule.show();
  }

  /**
   * Deletes one rule after confirmation. A null rule or an ID of zero or below is ignored with no
   * prompt. Only the reply "succeed" reloads the current page.
   */
  private void deleteTicketRule(TicketRule ticketRule)
  {
    if (ticketRule == null || ticketRule.getID() <= 0)
    {
      return;
    }

    if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
    {
      return;
    }

    ServiceProvider.getInstance().getTicketService().deleteTicketRule(ticketRule.getID(),
        new LogoutCallback<String>()
        {
          @Override
          public void onFailure(Throwable throwable)
          {
            AppGlobal.handleRequestException(throwable);
          }

          @Override
          public void doSuccess(String s)
          {
            if ("succeed".equals(s))
            {
              _pagingToolBar.refresh();
            }
            else
            {
              AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
            }
          }
        });
  }
}
