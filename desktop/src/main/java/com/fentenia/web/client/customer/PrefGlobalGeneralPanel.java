/*
 * Builds a settings form for customer-wide general preferences and moves values between it and the
 * shared preference objects held by AppGlobal. The constructor lays out the fieldsets and widgets,
 * then calls initData to fill them from the stored general preferences and the customer record.
 * applySettings runs saveSettings, which reads the widgets, checks the default priority, alias and
 * auto-close hours, writes the values into the general preferences and hands them to
 * applyGlobalSettings. The priority alias and time zone go out as separate remote requests, and
 * each reply updates the cached customer record only when it returns "succeed".
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.PrefPanel;
import com.fentenia.web.client.comm.TimeZoneCombo;

public class PrefGlobalGeneralPanel extends PrefPanel {
  /**
   * Four alias boxes whose order (low, normal, high, urgent) matches positions 0 to 3 of the
   * comma-separated alias string read in initData and built by getPriorityAlias.
   */
  private TextField<String> priorityAliasLow;
  private TextField<String> priorityAliasNormal;
  private TextField<String> priorityAliasHigh;
  private TextField<String> priorityAliasUrgent;

  /**
   * Holds entries with values 0 to 3; getDefaultPriority reports -1 when none is selected.
   */
  protected SimpleComboBox2<Short> defaultPriorityCombo;
  protected CheckBox _chkReplySendEmail;
  protected CheckBox _chkReplyWebClient;
  /**
   * Hours after which solved tickets are closed; the minimum of 12 set below applies to the widget
   * and is checked again in saveSettings.
   */
  protected NumberField _timeSkipField;
  protected TimeZoneCombo _timeZoneCombo;
  protected NumberField _uploadLimitField;
  protected SimpleComboBox2<String> _webClientCombo;
  
  public PrefGlobalGeneralPanel() {
    setHeaderVisible(false);
    setBorders(false);
    setBodyBorder(false);
    setScrollMode(Style.Scroll.AUTO);

    FieldSet defaultPriorityFieldSet = new FieldSet();
    defaultPriorityFieldSet.setHeadingHtml(AppGlobal.getAppConstants().txtTickets());
    defaultPriorityFieldSet.setStyleAttribute("margin", "20px");    
    FormLayout frmLayout = new FormLayout(FormPanel.LabelAlign.LEFT);
    frmLayout.setDefaultWidth(250);
    defaultPriorityFieldSet.setLayout(frmLayout);
    
    defaultPriorityCombo = new SimpleComboBox2<Short>();
    defaultPriorityCombo.setFieldLabel(AppGlobal.getAppConstants().labelDefaultPriority());
    defaultPriorityCombo.setDisplayField("priority");
    defaultPriorityCombo.setForceSelection(true);
    // Entries are added in value order 0 to 3, each labelled by AppGlobal.getPriorityLabel for
    // that value and keyed by the "priority" display field set above.
    ListStore<SimpleComboStore<Short>> store = new ListStore<SimpleComboStore<Short>>();
    SimpleComboStore<Short> lowPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 0),
      (short) 0, "priority");
    store.add(lowPriority);
    SimpleComboStore<Short> mediumPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 1),
      (short) 1, "priority");
    store.add(mediumPriority);
    SimpleComboStore<Short> highPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 2),
      (short) 2, "priority");
    store.add(highPriority);
    SimpleComboStore<Short> urgentPriority = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 3),
      (short) 3, "priority");
    store.add(urgentPriority);
    defaultPriorityCombo.setStore(store);
    // With forced selection and no typing, the user can only pick one of the four entries.
    defaultPriorityCombo.setEditable(false);
    defaultPriorityFieldSet.add(defaultPriorityCombo);
    
    add(defaultPriorityFieldSet);

    priorityAliasLow = new TextField<String>();
    priorityAliasLow.setWidth(80);
    priorityAliasNormal = new TextField<String>();
    priorityAliasNormal.setWidth(80);
    priorityAliasHigh = new TextField<String>();
    priorityAliasHigh.setWidth(80);
    priorityAliasUrgent = new TextField<String>();
    priorityAliasUrgent.setWidth(80);
    
    LayoutContainer c = new LayoutContainer();
    // Four columns: the first four adds below fill the label row and the next four fill the input
    // row, so the add order ties each label to the box under it.
    TableLayout l = new TableLayout(4);
    l.setCellSpacing(2);
    c.setLayout(l);
    TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(new Html(AppGlobal.getAppConstants().priorityLow()), td);
    td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(new Html(AppGlobal.getAppConstants().priorityNormal()), td);
    td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(new Html(AppGlobal.getAppConstants().priorityHigh()), td);
    td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(new Html(AppGlobal.getAppConstants().priorityUrgent()), td);
    td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(priorityAliasLow, td);
    td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(priorityAliasNormal, td);
    td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(priorityAliasHigh, td);
    td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
    td.setWidth("25%");
    c.add(priorityAliasUrgent, td);
    // Wraps the table so the form layout gives it one field label, like the combo above it.
    AdapterField adp = new AdapterField(c);
    adp.setFieldLabel(AppGlobal.getAppConstants().priorityAlias());
    
    defaultPriorityFieldSet.add(adp);

    FieldSet replyTicketFieldSet = new FieldSet();
    replyTicketFieldSet.setStyleAttribute("margin", "20px");
    replyTicketFieldSet.setHeadingHtml(AppGlobal.getAppConstants().replyTicket());
    _chkReplySendEmail = new CheckBox();
    _chkReplySendEmail.setBoxLabel(AppGlobal.getAppConstants().sendEmailWhenReplyTicket());
    replyTicketFieldSet.add(_chkReplySendEmail);
    _chkReplyWebClient = new CheckBox();
    _chkReplyWebClient.setBoxLabel(AppGlobal.getAppConstants().sendEmailIncludeWebClient());
    replyTicketFieldSet.add(_chkReplyWebClient);

    add(replyTicketFieldSet);
    
    FieldSet autoCloseTicketFieldSet = new FieldSet();
    autoCloseTicketFieldSet.setStyleAttribute("margin", "20px");
    autoCloseTicketFieldSet.setHeadingHtml(AppGlobal.getAppConstants().autoCloseTicket());
    HorizontalPanel hp = new HorizontalPanel();
    _timeSkipField = new NumberField();
    _timeSkipField.setWidth(45);
    _timeSkipField.setValidateOnBlur(true);
    // This only marks the field invalid; saveSettings does not consult it, which is why it repeats
    // the check itself.
    _timeSkipField.setMinValue(12);
    _timeSkipField.setStyleAttribute("text-align", "center");
    
    td = new TableData();
    td.setHorizontalAlign(Style.HorizontalAlignment.RIGHT);
    td.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
    hp.add(new Html(AppGlobal.getAppConstants().autoCloseTicket()), td);
    td = new TableData();
    td.setWidth("50px");
    td.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
    td.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
    hp.add(_timeSkipField, td);
    td = new TableData();
    td.setHorizontalAlign(Style.HorizontalAlignment.LEFT);
    td.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
    hp.add(new Html(AppGlobal.getAppConstants().hoursAfterTicketSolved()), td);

    autoCloseTicketFieldSet.add(hp);
    
    add(autoCloseTicketFieldSet);
    
    FieldSet timezoneFieldSet = new FieldSet();
    timezoneFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelTimeZone());
    timezoneFieldSet.setStyleAttribute("margin", "20px");    
    frmLayout = new FormLayout(FormPanel.LabelAlign.TOP);
    frmLayout.setDefaultWidth(500);
    timezoneFieldSet.setLayout(frmLayout);

    _timeZoneCombo = new TimeZoneCombo();
    _timeZoneCombo.setHideLabel(true);
    timezoneFieldSet.add(_timeZoneCombo);

    add(timezoneFieldSet);
    
    FieldSet uploadLimitFieldSet = new FieldSet();
    uploadLimitFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelUploadLimit());
    uploadLimitFieldSet.setStyleAttribute("margin", "20px");
    hp = new HorizontalPanel();
    _uploadLimitField = new NumberField();
    _uploadLimitField.setHideLabel(true);
    hp.add(_uploadLimitField, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
    hp.add(new Html("(M)"), new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
    
    uploadLimitFieldSet.add(hp);
    add(uploadLimitFieldSet);
    
    FieldSet webClientFieldSet = new FieldSet();
    webClientFieldSet.setHeadingHtml(AppGlobal.getAppConstants().labelEndUserWebClient());
    webClientFieldSet.setStyleAttribute("margin", "20px");
    hp = new HorizontalPanel();
    _webClientCombo = new SimpleComboBox2<String>();
    _webClientCombo.setHideLabel(true);
    _webClientCombo.setDisplayField("client");
    _webClientCombo.setForceSelection(true);
    ListStore<SimpleComboStore<String>> storeWebClient = new ListStore<SimpleComboStore<String>>();
    // The stored values are the strings "gwt" and "struts"; initData selects by value with
    // setSimpleValue and saveSettings writes back getSimpleValue.
    SimpleComboStore<String> gwt = new SimpleComboStore<String>(AppGlobal.getAppConstants().labelGwt(), "gwt",
      "client");
    storeWebClient.add(gwt);
    SimpleComboStore<String> struts = new SimpleComboStore<String>(AppGlobal.getAppConstants().labelStruts(), "struts",
      "client");
    storeWebClient.add(struts);
    _webClientCombo.setStore(storeWebClient);
    hp.add(_webClientCombo, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
    
    webClientFieldSet.add(hp);
    
    // Runs last, after every widget exists, since initData writes into all of them.
    initData();
  }

  /**
   * Reads the shared AppGlobal objects each time it runs, so a second call would overwrite any
   * unsaved edits in the widgets.
   */
  protected void initData() {
    short defaultPriority = AppGlobal.getPrefCustomer().getPrefGeneral().getDefaultPriority();
    // Linear search for the entry whose value equals the saved priority; if none matches, e.g. a
    // stored 5, the combo stays empty and a later save stops at the -1 check.
    int n = defaultPriorityCombo.getStore().getCount();
    for (int i = 0; i < n; i++) {
      SimpleComboStore<Short> s = defaultPriorityCombo.getStore().getAt(i);
      short priority = s.getValue();
      if (defaultPriority == priority) {
        defaultPriorityCombo.setValue(s);
        break;
      }
    }
    
    _chkReplySendEmail.setValue(AppGlobal.getPrefCustomer().getPrefGeneral().sendEmailWhenReplyTicket());
    _chkReplyWebClient.setValue(AppGlobal.getPrefCustomer().getPrefGeneral().isWebClientIncludedInReply());
    _timeSkipField.setValue(AppGlobal.getPrefCustomer().getPrefGeneral().getTimeSkipCloseSolvedTickets());    
    _uploadLimitField.setValue(AppGlobal.getPrefCustomer().getPrefGeneral().getUploadMaxLimit());
    
    _timeZoneCombo.setSimpleValue(AppGlobal.getCustomer().getTimeZoneData());
    // The priority alias is four comma-separated labels, e.g. "Low,Normal,High,Urgent"
    if (AppGlobal.getCustomer().getPriorityAlias() != null) {
      // String.split drops trailing empty parts, so "A,B,C," yields three parts and, like any
      // count other than four, leaves all four boxes empty.
      String[] alias = AppGlobal.getCustomer().getPriorityAlias().split(",");
      if (alias.length == 4) {
        priorityAliasLow.setValue(alias[0]);
        priorityAliasNormal.setValue(alias[1]);
        priorityAliasHigh.setValue(alias[2]);
        priorityAliasUrgent.setValue(alias[3]);
      }
    }
    
    String webClient = AppGlobal.getPrefCustomer().getPrefGeneral().getEndUserWebClient();
    _webClientCombo.setSimpleValue(webClient);
  }
  
  @Override
  public void applySettings() {
    saveSettings();
  }
  
  /**
   * Steps run in a fixed order: a missing default priority stops the save silently; an alias
   * without four parts needs confirmation and is then cleared; the alias request goes out before
   * the auto-close hours are checked, so an invalid hours value ends the save after that request
   * was sent but before any preference is written.
   */
  private void saveSettings() {
    short priority = getDefaultPriority();
    if (priority == -1) {
      return;
    }
    
    String alias = getPriorityAlias();
    boolean confirmAlias = false;
    // Example: Low "L" and High "H" filled, the rest blank, give "L,H", two parts, so alias
    // becomes null and the user is asked; all four blank give "", which skips the prompt and is
    // sent unchanged. A comma typed inside a box also changes the part count.
    if (alias.length() > 0 && alias.toString().split(",").length != 4) {
      alias = null;
      confirmAlias = true;
    }
    
    // Declining abandons the whole save, including the preference writes below.
    if (confirmAlias && !AppGlobal.confirm(AppGlobal.getAppConstants().confirmPriorityAlias()))
      return;
    
    savePriorityAlias(alias);
    
    // Null covers a blank field; anything under 12, e.g. 6, shows the alert and returns.
    if (_timeSkipField.getValue() == null || _timeSkipField.getValue().intValue() < 12) {
      AppGlobal.alert(AppGlobal.getAppConstants().invalidTimeSkipCloseTicket());
      return;
    }
    
    // These setters change the shared preference object in place, and only then is
    // applyGlobalSettings called with the PREF_GENERAL group.
    AppGlobal.getPrefCustomer().getPrefGeneral().setDefaultPriority(priority);
    AppGlobal.getPrefCustomer().getPrefGeneral().setSendEmailWhenReplyTicket(_chkReplySendEmail.getValue());
    AppGlobal.getPrefCustomer().getPrefGeneral().setWebClientIncludedInReply(_chkReplyWebClient.getValue());
    AppGlobal.getPrefCustomer().getPrefGeneral().setTimeSkipCloseSolvedTickets(_timeSkipField.getValue().intValue());
    AppGlobal.getPrefCustomer().getPrefGeneral().setUploadMaxLimit(_uploadLimitField.getValue().intValue());
    
    AppGlobal.getPrefCustomer().getPrefGeneral().setEndUserWebClient(_webClientCombo.getSimpleValue());
    applyGlobalSettings(PrefGlobal.PREF_GENERAL);
    
    // The time zone goes in its own request whenever a zone is selected, whether or not it
    // changed.
    if (_timeZoneCombo.getSimpleValue() != null) {
      ServiceProvider.getInstance().getMainService().updateTimezone(_timeZoneCombo.getSimpleValue(), 
        new LogoutCallback<String>() {
          @Override
          public void onFailure(Throwable throwable) {
            AppGlobal.handleRequestException(throwable);
          }
    
          @Override
          public void doSuccess(String s) {
            // On "succeed" the cached customer time zone is set from the combo as read at reply
            // time, not from the value captured when the request was sent.
            if ("succeed".equals(s)) {
              AppGlobal.getCustomer().setTimeZoneData(_timeZoneCombo.getSimpleValue());
            } else {
              AppGlobal.alert("Failed to save timezone.");
            }
          }
      });
    }
  }
  
  /**
   * Sends the alias (null when the parts were not four and the user confirmed, "" when every box
   * was blank) and, on a "succeed" reply, stores that same value on the cached customer so
   * initData shows it next time.
   */
  private void savePriorityAlias(final String v) {
    ServiceProvider.getInstance().getMainService().updatePriorityAlias(v, new LogoutCallback<String>() {
      @Override
      public void onFailure(Throwable throwable) {
        AppGlobal.handleRequestException(throwable);
      }

      @Override
      public void doSuccess(String s) {
        if ("succeed".equals(s)) {
          AppGlobal.getCustomer().setPriorityAlias(v);
        } else {
          AppGlobal.alert("Failed to save priority alias.");
        }
      }
    });
  }

  @Override
  protected void applyCallback() {
    // Override of the PrefPanel hook; this panel shows the data-saved notice here.
    AppGlobal.info(AppGlobal.getAppConstants().dataSaveSucceed());
  }

  /**
   * Returns the selected entry's value, 0 to 3, or -1 when nothing is selected; -1 cannot clash
   * because the store holds only 0 to 3.
   */
  protected short getDefaultPriority() {
    SimpleComboStore<Short> s = defaultPriorityCombo.getValue();
    if (s == null) {
      return -1;
    }
    
    return s.getValue();
  }

  /**
   * Joins the trimmed, non-blank boxes in low-to-high order with commas and skips blanks entirely,
   * so e.g. Low " L " and Urgent "U" give "L,U"; only a four-part result maps back to the boxes
   * one-to-one.
   */
  private String getPriorityAlias() {
    String aliasLow = priorityAliasLow.getValue();
    String aliasNormal = priorityAliasNormal.getValue();
    String aliasHigh = priorityAliasHigh.getValue();
    String aliasUrgent = priorityAliasUrgent.getValue();
    
    StringBuilder alias = new StringBuilder();
    if (aliasLow != null && aliasLow.trim().length() > 0) {
      alias.append(aliasLow.trim());
    }
    if (aliasNormal != null && aliasNormal.trim().length() > 0) {
      if (alias.length() > 0) {
        alias.append(",");
      }
      alias.append(aliasNormal.trim());
    }
    if (aliasHigh != null && aliasHigh.trim().length() > 0) {
      if (alias.length() > 0) {
        alias.append(",");
      }
      alias.append(aliasHigh.trim());
    }
    if (aliasUrgent != null && aliasUrgent.trim().length() > 0) {
      if (alias.length() > 0) {
        alias.append(",");
      }
      alias.append(aliasUrgent.trim());
    }
    
    return alias.toString();
  }
}
