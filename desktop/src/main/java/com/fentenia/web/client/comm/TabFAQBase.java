/*
 * Shows a paged list of FAQ entries in the top half of a split panel, with the selected entry's
 * answer in the lower content panel. Data flows from the FAQ service through an RpcProxy into a
 * BasePagingLoader, and a PagingToolBar drives that loader in pages of PAGE_LIMIT rows. Subclasses
 * supply the list widget and an optional toolbar, and call showAnswer to fetch one FAQ and render
 * it. They may also embed the search box from getSearchBox, whose submit path builds a search
 * condition and reloads the first page through doSubmit. An answer linked to a ticket offers a
 * link that opens that ticket in a maximized dialog.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

public class TabFAQBase extends  SplitPanel {

   /**
    * Shared by the paging toolbar, doSubmit and loadFAQs. Later loads and page changes reuse
    * whatever load config was last set with useLoadConfig.
    */
   protected BasePagingLoader loader;
   protected PagingToolBar pagingToolBar;
   protected ContentPanel contentPanel;
   /**
    * Page size for both the paging toolbar and the config that doSubmit builds, so a search starts
    * at offset 0 with 20 rows.
    */
   protected final static int PAGE_LIMIT = 20;
   protected Grid<BeanModel> faqGrid;
   private TextField<String> searchField;
   private Button button;

   public TabFAQBase() {
      setHeaderVisible(false);
      setStyleName("faq-panel");

      // This overridable hook runs during construction, so an override executes before the
      // subclass's own field initializers. The default returns null, and then no top component is
      // set.
      ToolBar toolbar = getToolBar();
      if (toolbar != null) {
         setTopComponent(toolbar);
      }

      // Each load, whether from the paging toolbar or from loadFAQs, passes the current paging
      // config to the FAQ service. AppGlobal wraps the callback before the loader receives the
      // result.
      RpcProxy proxy = new RpcProxy() {
         protected void load(Object loadConfig, AsyncCallback asyncCallback) {
            ServiceProvider.getInstance().getFAQService().getFAQs((PagingLoadConfig) loadConfig, AppGlobal.getAsyncCallback(asyncCallback));
         }
      };

      contentPanel = new ContentPanel(new FitLayout());
      contentPanel.setButtonAlign(Style.HorizontalAlignment.CENTER);
      contentPanel.setHeaderVisible(false);
      contentPanel.setBorders(false);
      contentPanel.setBodyBorder(false);

      // BeanModelReader turns each returned bean into a BeanModel, which is the row type the grid
      // field holds.
      loader = new BasePagingLoader(proxy, new BeanModelReader());
      pagingToolBar = new PagingToolBar(PAGE_LIMIT);
      // Binding lets the toolbar's page buttons and refresh trigger loads with the right offset
      // and limit.
      pagingToolBar.bind(loader);
      UIUtils.setRefreshButtonText(pagingToolBar);

      getTopPanel().setBottomComponent(pagingToolBar);
      getTopPanel().setHeaderVisible(false);
      getTopPanel().setBorders(false);
      getTopPanel().setBodyBorder(false);
      // The answer panel fills the split panel's secondary area and stays empty until showAnswer
      // renders an entry.
      setSecondaryWidget(contentPanel);
   }

   /**
    * Fetches the entry again by its ID rather than rendering the given object, so the answer shown
    * comes from the service. A null result shows an alert and leaves the current answer in place.
    */
   protected void showAnswer(final FAQ faq) {
      ServiceProvider.getInstance().getFAQService().getFAQ(faq.getID(), new LogoutCallback<FAQ>() {

         public void onFailure(Throwable throwable) {
            AppGlobal.handleRequestException(throwable);
         }

         public void doSuccess(FAQ faq) {
            if (faq != null) {
               refreshContentPanel(faq);
            }
            else {
               AppGlobal.alert(AppGlobal.getAppConstants().getFAQFailed());
            }
         }
      });
   }

   /**
    * Replaces whatever answer was shown: a row with the question title sits above a vertically
    * scrolling body that holds the answer markup.
    */
   private void refreshContentPanel(final FAQ faq) {
      // Clearing first keeps exactly one answer panel inside the fit layout.
      contentPanel.removeAll();

      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("<div class=\"faq-item-cont\">");
      stringBuffer.append(faq.getAnswer());
      stringBuffer.append("</div>");

      ContentPanel p = new ContentPanel();
      p.setHeaderVisible(false);
      p.setBorders(false);
      p.setBodyBorder(false);
      p.setScrollMode(Style.Scroll.AUTOY);
      p.setStyleName("faq-cont-panel");
      p.add(new Html(stringBuffer.toString()));
      HorizontalPanel hp = new HorizontalPanel();
      hp.setStyleName("faq-cont-top-panel");
      // A missing question is shown as the literal text null. The question is HTML-escaped before
      // it goes into the title markup.
      String question = faq.getQuestion() == null ? "null" : faq.getQuestion();
      hp.add(new Html("<div class=\"faq-title-q\">" + SafeHtmlUtils.htmlEscape(question) + "</div>"));

      // Only entries with a linked ticket get the caption and link, and the link text is that
      // ticket's subject.
      if (faq.getTicket() != null) {
         hp.add(new Html("<div class=\"original-ticket-title\"><div class=\"r\"><div class=\"l\">" + AppGlobal.getAppConstants().originalTicket() + " :</div></div></div>"));
         Anchor lnk = new Anchor(faq.getTicket().getSubject());
         lnk.setStyleName("lnk-action-original-ticket");
         hp.add(lnk);
         lnk.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
               // Each click fetches the ticket by its ID, so the dialog shows the service's copy.
               // A null result shows an alert instead.
               ServiceProvider.getInstance().getTicketService().getTicket(faq.getTicket().getID(), new LogoutCallback<Ticket>() {

                  public void onFailure(Throwable throwable) {
                     AppGlobal.handleRequestException(throwable);
                  }

                  public void doSuccess(Ticket ticket) {
                     if (ticket != null) {
                        createViewTicketPanel(ticket);
                     }
                     else {
                        AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
                     }
                  }
               });
            }
         });
      }

      p.setTopComponent(hp);
      contentPanel.add(p);
      // The container is already displayed, so it must be laid out again for the newly added panel
      // to be sized and shown.
      contentPanel.layout();
   }


   /**
    * A null condition leaves the config without properties, which loads the unfiltered list.
    * Otherwise the server reads the condition under the "condition" key.
    */
   protected void doSubmit(FAQSearchCondition condition) {
      BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
     if (condition != null) {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("condition", condition);
        config.setProperties(props);
      }
        // Registering the config makes later page changes and loadFAQs calls keep the same
        // condition, so paging through search results stays filtered.
        loader.useLoadConfig(config);
        loader.load();
   }

   /**
    * Shows the ticket in a detail panel with its actions bar hidden. The dialog's OK action does
    * nothing and its buttons are hidden.
    */
   protected void createViewTicketPanel(Ticket ticket) {
      TicketDetailTabPanel p = new TicketDetailTabPanel(true);
      p.refreshContent(ticket);
      p.hideActionsBar();
      ConfirmDialog confirmDialogViewTicket = new ConfirmDialog(p, true) {
         public void doOk() {
         }
      };
      confirmDialogViewTicket.setHeadingHtml(AppGlobal.getAppConstants().viewTicket());
      confirmDialogViewTicket.hideButtons();
      confirmDialogViewTicket.setLayout(new FitLayout());
      confirmDialogViewTicket.setAutoSize(false);
      // The fixed 690 by 530 size is the restored size, because the dialog is maximized right
      // after it is shown.
      confirmDialogViewTicket.setWidth(690);
      confirmDialogViewTicket.setHeight(530);
      confirmDialogViewTicket.setMaximizable(true);
      confirmDialogViewTicket.setScrollMode(Style.Scroll.AUTOY);
      confirmDialogViewTicket.show();
      confirmDialogViewTicket.maximize();
   }



   protected ToolBar getToolBar() {
      return null;
   }

    /**
     * Builds the search row: a mode button with a three-item menu, a text field and a search
     * button. It must run before any search, because it creates the field and the button that
     * getSearchCondition reads. The mode button is hidden, so its "search" data stays unset unless
     * a menu item is selected.
     */
    protected HorizontalPanel getSearchBox() {
       button = new Button(AppGlobal.getAppConstants().txtAll());
       button.setIconStyle("icon-btn-search-qa");
       Menu menu = new Menu();
       MenuItem itemAll = new MenuItem(AppGlobal.getAppConstants().txtAll(), new SelectionListener<MenuEvent>() {
          public void componentSelected(MenuEvent menuEvent) {
             button.setIconStyle("icon-item-qa");
             // Each menu item stores its search mode on the button under "search" and copies its
             // own label onto the button.
             button.setData("search", FAQSearchCondition.Search.BY_ALL);
             button.setHtml(((MenuItem) menuEvent.getItem()).getHtml());
          }
       });

       itemAll.setIconStyle("icon-item-qa");
       menu.add(itemAll);
       MenuItem itemQuestion = new MenuItem(AppGlobal.getAppConstants().labelQ(), new SelectionListener<MenuEvent>() {
          public void componentSelected(MenuEvent menuEvent) {
             button.setIconStyle("icon-item-q");
             button.setData("search", FAQSearchCondition.Search.BY_QUESTION);
             button.setHtml(((MenuItem) menuEvent.getItem()).getHtml());
          }
       });

       itemQuestion.setIconStyle("icon-item-q");
       menu.add(itemQuestion);
       MenuItem itemAnswer = new MenuItem(AppGlobal.getAppConstants().labelA(), new SelectionListener<MenuEvent>() {
          public void componentSelected(MenuEvent menuEvent) {
             button.setIconStyle("icon-item-a");
             button.setData("search", FAQSearchCondition.Search.BY_ANSWER);
             button.setHtml(((MenuItem) menuEvent.getItem()).getHtml());
          }
       });

       itemAnswer.setIconStyle("icon-item-a");
       menu.add(itemAnswer);
       button.setMenu(menu);
       HorizontalPanel hp = new HorizontalPanel();
       hp.add(button);
       button.setVisible(false);
       searchField = new TextField();
       searchField.setWidth(200);
       searchField.addKeyListener(new KeyListener() {
          public void componentKeyPress(ComponentEvent event) {
             // Key code 13 is Enter, so pressing Enter in the field searches the same way as the
             // search button does.
             if (event.getKeyCode() == 13) {
                searchFAQ();
             }
          }
       });

       searchField.setEmptyText(AppGlobal.getAppConstants().searchFaq());
       hp.add(searchField);

       Button itemSearch = new Button(AppGlobal.getAppConstants().txtSearch(), new SelectionListener<ButtonEvent>() {
          public void componentSelected(ButtonEvent event) {
             searchFAQ();
          }
       });
       itemSearch.setIconStyle("icon-btn-search");
       hp.add(itemSearch);
       return hp;
    }

    private void searchFAQ() {
        doSubmit(getSearchCondition());
    }

    /**
     * Reads the keyword from the field. Null, empty or whitespace-only text gives null, which
     * doSubmit treats as a request for the unfiltered list. A keyword that passes this check is
     * stored as typed, without trimming. When no mode was chosen, the condition keeps its own
     * default search mode.
     */
    private FAQSearchCondition getSearchCondition() {
        String keyword = searchField.getValue();
        if (keyword == null || keyword.trim().length() == 0) {
            return null;
        }
        FAQSearchCondition condition = new FAQSearchCondition();
      condition.setKeyword(keyword);
      if (button.getData("search") != null) {
        condition.setSearch((FAQSearchCondition.Search) button.getData("search"));
      }
      return condition;
   }

   /**
    * Reloads with the loader's current config, which after a search is the one doSubmit set, so
    * the filter is kept.
    */
   public void loadFAQs() {
      loader.load();
   }
}
