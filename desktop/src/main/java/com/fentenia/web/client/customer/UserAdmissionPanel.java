/*
 * Edits customer-wide signup settings: two checkboxes, a radio choice between allowing or blocking
 * listed emails and domains, and a grid of those list entries. The checkbox and radio states are
 * only read back through the public getters. Each change to a list entry goes straight to the
 * preference service and then reloads the whole list through initWBList. Add and edit share the
 * AddWBPanel form inside a ConfirmDialog kept in a field, and submitWBCallback hides that dialog
 * once the server returns the saved entry. Entries carry a type, 0 for white and 1 for black; the
 * add link and row actions here always pass 1.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboStore;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.UserAdmission;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel to set global user envoking admission rules
 */
public class UserAdmissionPanel extends FieldSet
{
  /**
   * Set from the customer's preference settings in initData and read through
   * getEnableOpenRegister.
   */
  private CheckBox _chkEnableRegister;
  private CheckBox _chkEnableYahooAcct;
  /**
   * Each row wraps one WBData under the "item" key, with the entry's value as the shown text.
   */
  private Grid<SimpleComboStore<UserAdmission.WBData>> _blackGrid;
  /**
   * Holds two radios whose "type" data is 0 for allow and 1 for block; getWBListType returns that
   * number.
   */
  private RadioGroup _optionGroup;
  /**
   * Dialog currently open for adding or editing an entry; each new dialog replaces it, and
   * submitWBCallback hides whichever one the field holds.
   */
  private ConfirmDialog confirmDialogAddWBItem;

  public UserAdmissionPanel(String heading)
  {
    if (heading != null)
    {
      setHeadingHtml(heading);
    }

    FormLayout layout = new FormLayout();
    setLayout(layout);
    layout.setLabelAlign(FormPanel.LabelAlign.TOP);
    setScrollMode(Style.Scroll.AUTO);

    _chkEnableRegister = new CheckBox();
    _chkEnableRegister.setHideLabel(true);
    _chkEnableRegister.setBoxLabel(AppGlobal.getAppConstants().openRegistration() + "?");
    add(_chkEnableRegister);

    _chkEnableYahooAcct = new CheckBox();
    _chkEnableYahooAcct.setHideLabel(true);
    _chkEnableYahooAcct.setBoxLabel("Allow Yahoo/Google Accounts?");
    add(_chkEnableYahooAcct);

    add(new Label(" &nbsp;"));

    // white/black list
    _optionGroup = new RadioGroup();
    _optionGroup.setFieldLabel("<b>" + AppGlobal.getAppConstants().emailOrDomain() + "</b>");

    Radio radioEnable = new Radio();
    radioEnable.setBoxLabel(AppGlobal.getAppConstants().allowThem());
    radioEnable.setData("type", 0);
    Radio radioBlock = new Radio();
    radioBlock.setBoxLabel(AppGlobal.getAppConstants().blockThem());
    radioBlock.setData("type", 1);
    // Block is added before allow, so it appears first in the group.
    _optionGroup.add(radioBlock);
    _optionGroup.add(radioEnable);

    // The customer's stored list type sets the starting radio: 1 selects block, 0 selects allow,
    // and any other value leaves both unselected, so getWBListType returns -1.
    add(_optionGroup);

    // for white or black list
    if (AppGlobal.getCustomer().getWBListType() == 1)
    {
      radioBlock.setValue(true);
    }
    else if (AppGlobal.getCustomer().getWBListType() == 0)
    {
      radioEnable.setValue(true);
    }

    HorizontalPanel helpPanel = new HorizontalPanel();
    helpPanel.setSpacing(1);

    // add black items
    Anchor lnkAdd = new Anchor(AppGlobal.getAppConstants().addItem());
    // The add link always creates an entry of type 1, whichever radio is selected.
    lnkAdd.addClickHandler(new ClickHandler()
    {
      @Override
      public void onClick(ClickEvent clickEvent)
      {
        addWBItem(1);
      }
    });
    helpPanel.add(lnkAdd);

    UIUtils.attachHelp(helpPanel, "doc/helpdesk/help/blacklist.html");

    add(helpPanel);

    /**
     * black list grid
     */
    ListStore<SimpleComboStore<UserAdmission.WBData>> bs = new ListStore<SimpleComboStore<UserAdmission.WBData>>();

    // One column shows the entry value; the edit and delete actions follow as extra columns.
    List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
    ColumnConfig blackItemConfig = new ColumnConfig("item", AppGlobal.getAppConstants().labelEnumValue(), 200);
    configs.add(blackItemConfig);

    RowAction actEdit = new RowAction("./img/hd/icon_edit.gif")
    {
      @Override
      public void onClick(GridEvent ge)
      {
        // Passes the clicked row's WBData to the editor; there the type 1 only picks the word in
        // the dialog heading.
        SimpleComboStore<UserAdmission.WBData> bm = (SimpleComboStore<UserAdmission.WBData>) ge.getGrid()
            .getStore().getAt(ge.getRowIndex());
        editWBItem(bm.getValue(), 1);
      }
    };
    configs.add(actEdit);

    RowAction actDelete = new RowAction("./img/hd/icon_delete.gif")
    {
      @Override
      public void onClick(GridEvent ge)
      {
        SimpleComboStore<UserAdmission.WBData> bm = (SimpleComboStore<UserAdmission.WBData>) ge.getGrid()
            .getStore().getAt(ge.getRowIndex());
        deleteWBItem(bm.getValue(), 1);
      }
    };
    configs.add(actDelete);

    ColumnModel cm = new ColumnModel(configs);
    _blackGrid = new Grid<SimpleComboStore<UserAdmission.WBData>>(bs, cm);
    _blackGrid.addPlugin(actEdit);
    _blackGrid.addPlugin(actDelete);
    _blackGrid.setAutoExpandColumn("item");
    // Headers are hidden and the item column expands, giving a compact list of 500 by 120.
    _blackGrid.setHideHeaders(true);
    _blackGrid.setWidth(500);
    _blackGrid.setHeight(120);
    add(_blackGrid);

    // Runs only after all widgets exist, because initData writes into them.
    initData();
  }

  private void initData()
  {
    initWBList();

    // If the customer has no preference settings object, both checkboxes start checked; otherwise
    // each one mirrors its stored flag.
    _chkEnableRegister.setValue((AppGlobal.getPrefCustomer().getPrefCustomerSettings() == null ||
        AppGlobal.getPrefCustomer().getPrefCustomerSettings().enableOpenRegister()));
    _chkEnableYahooAcct.setValue((AppGlobal.getPrefCustomer().getPrefCustomerSettings() == null ||
        AppGlobal.getPrefCustomer().getPrefCustomerSettings().isShowYahooLogin()));
  }

  private void initWBList()
  {
    // Clears the grid at once and refills it when the service replies, so the list stays empty
    // until then. A null reply shows an alert and leaves the grid empty, while an empty list
    // simply adds nothing.
    _blackGrid.getStore().removeAll();

    ServiceProvider.getInstance().getPrefService().getWBList(new LogoutCallback<ArrayList<UserAdmission.WBData>>()
    {
      @Override
      public void onFailure(Throwable throwable)
      {
        AppGlobal.handleRequestException(throwable);
      }

      @Override
      public void doSuccess(ArrayList<UserAdmission.WBData> wbList)
      {
        if (wbList != null)
        {
          for (UserAdmission.WBData wbData : wbList)
          {
            SimpleComboStore<UserAdmission.WBData> s = new SimpleComboStore<UserAdmission.WBData>(
                wbData.getValue(), wbData, "item");

            _blackGrid.getStore().add(s);
          }
        }
        else
        {
          AppGlobal.alert("Failed to get white/black list.");
        }
      }
    });
  }

  /**
   * @param actionType - 0 - white; 1 - black
   */
  private void addWBItem(final int actionType)
  {
    // Opens an empty entry dialog. OK does nothing when the text is null or only spaces. Otherwise
    // the text is sent untrimmed to the two-argument addWBItem, so leading and trailing spaces
    // reach the server.
    String title = AppGlobal.getAppConstants().addItem();

    final AddWBPanel p = new AddWBPanel();

    confirmDialogAddWBItem = new ConfirmDialog(p, true)
    {
      @Override
      public void doOk()
      {
        String v = p.getValue();

        if (v != null && v.trim().length() > 0)
        {
          addWBItem(v, actionType);
        }
      }
    };
    confirmDialogAddWBItem.setHeadingHtml(title);
    confirmDialogAddWBItem.setAutoWidth(false);
    confirmDialogAddWBItem.setWidth(250);
    confirmDialogAddWBItem.show();
  }

  /**
   * @param s   - email or domain
   * @param actionType - 0 - white; 1 - black
   */
  private void addWBItem(String s, final int actionType)
  {
    // Builds a new entry from the text and type and sends it for creation. The server reports
    // duplicates in the exception message: "exists", "exists_in_white" and "exists_in_black" all
    // show the same already-exists alert, and any other failure goes to the common handler. A null
    // reply shows add-failed followed by "white" for type 0 or "black" for any other type.
    UserAdmission.WBData wbData = new UserAdmission.WBData();
    wbData.setValue(s);
    wbData.setType(actionType);

    ServiceProvider.getInstance().getPrefService().addWBItem(wbData, new LogoutCallback<UserAdmission.WBData>()
    {
      @Override
      public void onFailure(Throwable throwable)
      {
        String msg = throwable.getMessage();

        if ("exists".equals(msg))
        {
          AppGlobal.alert(AppGlobal.getAppConstants().alreadyExists());
        }
        else if ("exists_in_white".equals(msg))
        {
          AppGlobal.alert(AppGlobal.getAppConstants().alreadyExists());
        }
        else if ("exists_in_black".equals(msg))
        {
          AppGlobal.alert(AppGlobal.getAppConstants().alreadyExists());
        }
        else
        {
          AppGlobal.handleRequestException(throwable);
        }
      }

      @Override
      public void doSuccess(UserAdmission.WBData wbData)
      {
        if (wbData != null)
        {
          submitWBCallback(wbData);
        }
        else
        {
          String s = (actionType == 0)? "white": "black";
          AppGlobal.alert(AppGlobal.getAppConstants().addFailed() + " " + s);
        }
      }
    });
  }

  /**
   * Closes the current entry dialog and reloads the full list from the server; the returned entry
   * itself is not put into the grid.
   */
  private void submitWBCallback(UserAdmission.WBData wbData)
  {
    confirmDialogAddWBItem.setVisible(false);
    initWBList();
  }

  private void editWBItem(final UserAdmission.WBData item, final int actionType)
  {
    // actionType only chooses the heading word: 1 gives "black" and any other value gives "white".
    String title = (actionType == 1)? "black": "white";
    final AddWBPanel p = new AddWBPanel();
    // On OK, a null value does nothing and an unchanged value just hides the dialog. A changed
    // value is written into the item before modifyWBItem is called, so the row's object already
    // holds the new text while the request runs.
    p.setValue(item.getValue());

    confirmDialogAddWBItem = new ConfirmDialog(p, true)
    {
      @Override
      public void doOk()
      {
        String s = p.getValue();

        if (s != null)
        {
          if (!s.equals(item.getValue()))
          {
            item.setValue(s);

            ServiceProvider.getInstance().getPrefService().modifyWBItem(item,
                new LogoutCallback<UserAdmission.WBData>()
                {
                  @Override
                  public void onFailure(Throwable throwable)
                  {
                    AppGlobal.handleRequestException(throwable);
                  }

                  @Override
                  public void doSuccess(UserAdmission.WBData wbData)
                  {
                    if (wbData != null)
                    {
                      submitWBCallback(wbData);
                    }
                    else
                    {
                      AppGlobal.alert(AppGlobal.getAppConstants().modifyFailed());
                    }
                  }
                });
          }
          else
          {
            setVisible(false);
          }
        }
      }
    };
    confirmDialogAddWBItem.setHeadingHtml(AppGlobal.getAppConstants().txtEdit() + ": " + title);
    confirmDialogAddWBItem.setAutoWidth(false);
    confirmDialogAddWBItem.setWidth(250);
    confirmDialogAddWBItem.show();
  }

  /**
   * @param actionType - 0 - white; 1 - black
   */
  public void deleteWBItem(UserAdmission.WBData item, int actionType)
  {
    // Asks for confirmation, then deletes the entry; only the reply "succeed" reloads the list,
    // and actionType is not used.
    if (!AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
    {
      return;
    }

    ServiceProvider.getInstance().getPrefService().deleteWBItem(item, new LogoutCallback<String>()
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
          initWBList();
        }
        else
        {
          AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
        }
      }
    });
  }

  /**
   * Form with a single field for an email or domain, shared by the add and edit dialogs.
   */
  private class AddWBPanel extends FormPanel
  {
    private TextField<String> _valueField;

    public AddWBPanel()
    {
      setHeaderVisible(false);
      setBorders(false);
      setLabelAlign(FormPanel.LabelAlign.TOP);

      _valueField = new TextField<String>();
      _valueField.setFieldLabel(AppGlobal.getAppConstants().emailOrDomain());

      add(_valueField);
    }

    public void setValue(String v)
    {
      _valueField.setValue(v);
    }

    public String getValue()
    {
      return _valueField.getValue();
    }
  }

  public boolean getEnableOpenRegister()
  {
    // Returns the checkbox state as it is shown now, including changes not yet saved.
    return _chkEnableRegister.getValue();
  }

  public boolean getEnableYahooAcct()
  {
    return _chkEnableYahooAcct.getValue();
  }

  public int getWBListType()
  {
    // Returns the selected radio's type, 1 for block or 0 for allow. With no radio selected it
    // shows an alert and returns -1, so a result of -1 means no choice was made.
    Radio selected = _optionGroup.getValue();

    if (selected == null)
    {
      AppGlobal.alert("Please select white/black list type");
      return -1;
    }

    return (Integer)selected.getData("type");
  }
}
