/*
 * Builds a tabbed editor for notification email settings and turns the user's edits back into a
 * NotificationRules object. The general tab is filled at once with three items, and each edits a
 * map of per-locale email templates. The end-user and technician tabs create their ticket-rule
 * items only the first time each tab is selected. Each of those items wraps a default TicketRule
 * that a factory method builds and merges with the saved rule. getRules reads every built item
 * back into a fresh NotificationRules, so ticket rules are returned only for tabs the user has
 * opened.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.UserEmail;
import com.common.client.ui.HtmlEditor2;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.FieldSetEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Condition;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.TokenPanel;

import java.util.Map;

/**
 * Ticket-rule fields stay null until their tab is selected, and callers such as getRules and
 * validate test for null before using them.
 */
public class NotificationSettingsPanel extends TabPanel
{
  /**
   * End-user ticket items, all created together on the first selection of the end-user tab;
   * _received4EndUser being null marks the whole group as not yet built.
   */
  private TicketNotificationItem _received4EndUser;
  private TicketNotificationItem _replied4EndUser;
  private TicketNotificationItem _resolved4EndUser;
  private TicketNotificationItem _closed4EndUser;
  /**
   * Technician ticket items, all created together on the first selection of the technician tab;
   * the select listener and getRules test _assigned4Tech for null, and validate tests
   * _created4Tech, which is set in the same block.
   */
  private TicketNotificationItem _created4Tech;
  private TicketNotificationItem _assigned4Tech;
  private TicketNotificationItem _replied4Tech;
  private TicketNotificationItem _closed4Tech;
  private TicketNotificationItem _reopened4Tech;

  /**
   * General-tab items are created in the constructor, so setSrcEditMode and getRules use them
   * without null checks.
   */
  private NotificationItem _resetPassword;
  private NotificationItem _accountRegister;
  private NotificationItem _userAddEmail;

  /**
   * The rules argument must be non-null; the select listeners capture it and read its saved ticket
   * rules again when a tab is first selected.
   */
  public NotificationSettingsPanel(NotificationRules rules)
  {
    //general
    TabItem generalTab = new TabItem(AppGlobal.getAppConstants().generalNotifications());
    // FitLayout makes the content panel fill the tab, so its AUTOY scroll mode gives a vertical
    // scrollbar when the items overflow.
    generalTab.setLayout(new FitLayout());
    ContentPanel general = new ContentPanel(new FormLayout());
    general.setHeaderVisible(false);
    general.setWidth(500);
    general.setBodyStyle("padding: 10px");
    general.setScrollMode(Style.Scroll.AUTOY);
    // Each item keeps the map returned by rules by reference and writes edits into its
    // EmailNotification values in place.
    _resetPassword = new NotificationItem(AppGlobal.getAppConstants().resetPasswordNotification(), rules.getResetPasswordNotifications());
    _accountRegister = new NotificationItem(AppGlobal.getAppConstants().registerUserNotification(), rules.getAccountRegisterNotifications());
    _userAddEmail = new NotificationItem(AppGlobal.getAppConstants().addEmailNotification(), rules.getUserAddEmailNotifications());

    general.add(_resetPassword);
    general.add(_accountRegister);
    general.add(_userAddEmail);

    generalTab.add(general);
    add(generalTab);

    //for end user
    TabItem endUserTab = new TabItem(AppGlobal.getAppConstants().notifyEndUser());
    endUserTab.setLayout(new FitLayout());
    final ContentPanel forEndUser = new ContentPanel();
    forEndUser.setHeaderVisible(false);
    forEndUser.setWidth(500);
    forEndUser.setBodyStyle("padding: 10px");
    forEndUser.setScrollMode(Style.Scroll.AUTOY);
    endUserTab.add(forEndUser);
    // Select fires on every selection of the tab; the null check makes the items get built only
    // once, so later selections keep the existing items and their unsaved edits.
    endUserTab.addListener(Events.Select, new Listener<ComponentEvent>()
    {
      public void handleEvent(ComponentEvent event)
      {
        if (_received4EndUser == null)
        {
          // Each create method starts from a default rule and copies in only the enabled flag and
          // email fields of the saved rule, which may be null.
          _received4EndUser = createReceived4EndUserItem(rules.getReceived4EndUser());
          _replied4EndUser = createReplied4EndUserItem(rules.getReplied4EndUser());
          _resolved4EndUser = createResolved4EndUserItem(rules.getResolved4EndUser());
          _closed4EndUser = createClosed4EndUserItem(rules.getClosed4EndUser());

          forEndUser.add(_received4EndUser);
          forEndUser.add(_replied4EndUser);
          forEndUser.add(_resolved4EndUser);
          forEndUser.add(_closed4EndUser);
          forEndUser.layout();
          //the notifications which should be show, should expand
          //but do it after add the content to panel
          _received4EndUser.initData();
          _replied4EndUser.initData();
          _resolved4EndUser.initData();
          _closed4EndUser.initData();
        }
      }
    });
    add(endUserTab);

    //for technician
    TabItem techTab = new TabItem(AppGlobal.getAppConstants().notifyTechnician());
    techTab.setLayout(new FitLayout());
    final ContentPanel forTechnician = new ContentPanel(new FormLayout());
    forTechnician.setHeaderVisible(false);
    forTechnician.setWidth(500);
    forTechnician.setBodyStyle("padding: 10px");
    forTechnician.setScrollMode(Style.Scroll.AUTOY);
    techTab.add(forTechnician);
    techTab.addListener(Events.Select, new Listener<ComponentEvent>()
    {
      public void handleEvent(ComponentEvent event)
      {
        // Both tab listeners follow the same pattern: build, add, lay out, then initData, which
        // expands only the items whose rule is enabled.
        if (_assigned4Tech == null)
        {
          _created4Tech = createCreated4TechItem(rules.getCreated4Tech());
          _assigned4Tech = createAssigned4TechItem(rules.getAssigned4Tech());
          _replied4Tech = createReplied4TechItem(rules.getReplied4Tech());
          _closed4Tech = createClosed4TechItem(rules.getClosed4Tech());
          _reopened4Tech = createReopened4TechItem(rules.getReopened4Tech());

          forTechnician.add(_created4Tech);
          forTechnician.add(_assigned4Tech);
          forTechnician.add(_replied4Tech);
          forTechnician.add(_closed4Tech);
          forTechnician.add(_reopened4Tech);
          forTechnician.layout();
          //the notifications which should be show, should expand
          //but do it after add the content to panel
          _created4Tech.initData();
          _assigned4Tech.initData();
          _replied4Tech.initData();
          _closed4Tech.initData();
          _reopened4Tech.initData();
        }
      }
    });
    add(techTab);
  }

  /**
   * Switches the three general-tab editors to source mode; each _editor is created in showContent
   * during onRender, so this must run only after the general items have rendered.
   */
  public void setSrcEditMode()
  {
    _resetPassword._editor.setSourceEditMode();
    _accountRegister._editor.setSourceEditMode();
    _userAddEmail._editor.setSourceEditMode();
  }

  /**
   * Collects a new NotificationRules from the UI. For example, if only the end-user tab was
   * opened, the result carries the four end-user rules and the three general maps, and no
   * technician setter is called. The general maps come from getNotifications, which reads the
   * language combo, so the general items must have rendered.
   */
  public NotificationRules getRules()
  {
    NotificationRules rules = new NotificationRules();
    if (_received4EndUser != null)
    {
      rules.setReceived4EndUser(_received4EndUser.getRule());
      rules.setReplied4EndUser(_replied4EndUser.getRule());
      rules.setResolved4EndUser(_resolved4EndUser.getRule());
      rules.setClosed4EndUser(_closed4EndUser.getRule());
    }
    if (_assigned4Tech != null)
    {
      rules.setCreated4Tech(_created4Tech.getRule());
      rules.setAssigned4Tech(_assigned4Tech.getRule());
      rules.setReplied4Tech(_replied4Tech.getRule());
      rules.setClosed4Tech(_closed4Tech.getRule());
      rules.setReopened4Tech(_reopened4Tech.getRule());
    }
    rules.setResetPasswordNotifications(_resetPassword.getNotifications());
    rules.setAccountRegisterNotifications(_accountRegister.getNotifications());
    rules.setUserAddEmailNotifications(_userAddEmail.getNotifications());
    return rules;
  }

  /**
   * Creates the default TicketRule and copies the saved settings into it if savedRule is given
   */
  private TicketNotificationItem createReceived4EndUserItem(TicketRule savedRule)
  {
    // Default rule: trigger CREATED with one SEND_EMAIL action whose notification goes to
    // User.REQUESTER; no conditions are set.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.CREATED);

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);

    EmailNotification notification = new EmailNotification();
    notification.setTo(User.REQUESTER);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    // With no saved rule the enabled flag keeps the TicketRule default, and the email fields stay
    // at EmailNotification defaults.
    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      // Only the first saved action is read; its value is cast to EmailNotification. Trigger and
      // recipient always come from the defaults above, so those saved values are not carried over.
      // A saved rule with an empty action array contributes only its enabled flag.
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setAppendValidationUrlIfNoValidated(notify.isAppendValidationUrlIfNoValidated());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    // Received4EndUserItem shows an extra checkbox for the append-validation-URL flag copied
    // above.
    return new Received4EndUserItem(AppGlobal.getAppConstants().received4EndUser(), rule);
  }

  private TicketNotificationItem createReplied4EndUserItem(TicketRule savedRule)
  {
    // Trigger UPDATED with two conditions on the comment property: COMMENT_ADDED, and
    // COMMENT_NOT_ADDED_BY with User.REQUESTER as value; the email goes to the requester.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.UPDATED);

    //Set the criteria
    TicketRuleCondition condition1 = new TicketRuleCondition();
    condition1.setProperty(Ticket.Property.COMMENT);
    condition1.setComparator(Condition.Comparator.COMMENT_ADDED);
    TicketRuleCondition condition2 = new TicketRuleCondition();
    condition2.setProperty(Ticket.Property.COMMENT);
    condition2.setComparator(Condition.Comparator.COMMENT_NOT_ADDED_BY);
    condition2.setValue(User.REQUESTER);

    rule.setTicketRuleConditions(new TicketRuleCondition[]{condition1, condition2});

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification notification = new EmailNotification();
    notification.setTo(User.REQUESTER);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          // Unlike the received item, only subject, content and the work-time flag are copied; the
          // append-validation flag is left at its default.
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    return new TicketNotificationItem(AppGlobal.getAppConstants().replied4EndUser(), rule);
  }

  private TicketNotificationItem createResolved4EndUserItem(TicketRule savedRule)
  {
    // Trigger UPDATED with one condition: STATUS CHANGED_TO a status object built here with ID 2
    // and name "solved" rather than loaded from elsewhere.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.UPDATED);

    //Set the criteria
    TicketRuleCondition condition = new TicketRuleCondition();
    condition.setProperty(Ticket.Property.STATUS);
    condition.setComparator(Condition.Comparator.CHANGED_TO);
    TicketStatus status = new TicketStatus();
    status.setID((short) 2);
    status.setName("solved");
    condition.setValue(status);

    rule.setTicketRuleConditions(new TicketRuleCondition[]{condition});

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification notification = new EmailNotification();
    notification.setTo(User.REQUESTER);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    return new TicketNotificationItem(AppGlobal.getAppConstants().resolved4EndUser(), rule);
  }

  private TicketNotificationItem createClosed4EndUserItem(TicketRule savedRule)
  {
    // Same shape as the resolved item, but the CHANGED_TO value is a status built with ID 3 and
    // name "closed"; the technician closed and reopened items build the same status.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.UPDATED);

    //Set the criteria
    TicketRuleCondition condition = new TicketRuleCondition();
    condition.setProperty(Ticket.Property.STATUS);
    condition.setComparator(Condition.Comparator.CHANGED_TO);
    TicketStatus status = new TicketStatus();
    status.setID((short) 3);
    status.setName("closed");
    condition.setValue(status);

    rule.setTicketRuleConditions(new TicketRuleCondition[]{condition});

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification notification = new EmailNotification();
    notification.setTo(User.REQUESTER);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    return new TicketNotificationItem(AppGlobal.getAppConstants().closed4EndUser(), rule);
  }

  private TicketNotificationItem createCreated4TechItem(TicketRule savedRule)
  {
    // No conditions and no default recipient, unlike every other ticket item; the recipient is
    // instead copied from the saved notification, because Created4AgentItem lets the user type it.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.CREATED);//Created

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification not = new EmailNotification();
    action.setValue(not);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          // getTo may be null here, and Created4AgentItem handles that by leaving its address
          // field empty.
          not.setTo(notify.getTo());
          not.setSubject(notify.getSubject());
          not.setContent(notify.getContent());
          not.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }


    return new Created4AgentItem(AppGlobal.getAppConstants().created4Technician(), rule);
  }

  private TicketNotificationItem createAssigned4TechItem(TicketRule savedRule)
  {
    // Trigger CREATED_OR_UPDATED with one condition, ASSIGNED_TO CHANGED; the email goes to
    // User.ASSIGNEE.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.CREATED_OR_UPDATED);//Created or updated

    //Set the criteria
    TicketRuleCondition condition = new TicketRuleCondition();
    condition.setProperty(Ticket.Property.ASSIGNED_TO);
    condition.setComparator(Condition.Comparator.CHANGED);
    rule.setTicketRuleConditions(new TicketRuleCondition[]{condition});

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification notification = new EmailNotification();
    notification.setTo(User.ASSIGNEE);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    return new TicketNotificationItem(AppGlobal.getAppConstants().assigned4Technician(), rule);
  }

  private TicketNotificationItem createReplied4TechItem(TicketRule savedRule)
  {
    // Trigger UPDATED with one condition, COMMENT_ADDED_BY with User.REQUESTER as value; the email
    // goes to the assignee.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.UPDATED);//Updated

    //Set the criteria
    TicketRuleCondition condition = new TicketRuleCondition();
    condition.setProperty(Ticket.Property.COMMENT);
    condition.setComparator(Condition.Comparator.COMMENT_ADDED_BY);
    condition.setValue(User.REQUESTER);
    rule.setTicketRuleConditions(new TicketRuleCondition[]{condition});

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification notification = new EmailNotification();
    notification.setTo(User.ASSIGNEE);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    return new TicketNotificationItem(AppGlobal.getAppConstants().replied4Technician(), rule);
  }

  private TicketNotificationItem createClosed4TechItem(TicketRule savedRule)
  {
    // Same condition as the end-user closed item, a status built with ID 3 and name "closed", but
    // the email goes to the assignee.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.UPDATED);//Updated

    //Set the criteria
    TicketRuleCondition condition = new TicketRuleCondition();
    condition.setProperty(Ticket.Property.STATUS);
    condition.setComparator(Condition.Comparator.CHANGED_TO);
    TicketStatus status = new TicketStatus();
    status.setID((short) 3);
    status.setName("closed");
    condition.setValue(status);
    rule.setTicketRuleConditions(new TicketRuleCondition[]{condition});

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification notification = new EmailNotification();
    notification.setTo(User.ASSIGNEE);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    return new TicketNotificationItem(AppGlobal.getAppConstants().closed4Technician(), rule);
  }

  private TicketNotificationItem createReopened4TechItem(TicketRule savedRule)
  {
    // Uses CHANGED_FROM instead of CHANGED_TO on the same status built with ID 3 and name
    // "closed"; the email goes to the assignee.
    TicketRule rule = new TicketRule();
    rule.setTrigger(TicketRule.Trigger.UPDATED);//Updated

    //Set the criteria
    TicketRuleCondition condition = new TicketRuleCondition();
    condition.setProperty(Ticket.Property.STATUS);
    condition.setComparator(Condition.Comparator.CHANGED_FROM);
    TicketStatus status = new TicketStatus();
    status.setID((short) 3);
    status.setName("closed");
    condition.setValue(status);
    rule.setTicketRuleConditions(new TicketRuleCondition[]{condition});

    TicketRuleAction action = new TicketRuleAction();
    action.setAction(TicketRuleAction.Action.SEND_EMAIL);
    EmailNotification notification = new EmailNotification();
    notification.setTo(User.ASSIGNEE);
    action.setValue(notification);

    TicketRuleAction[] actions = {action};
    rule.setTicketRuleActions(actions);

    if (savedRule != null)
    {
      rule.setEnabled(savedRule.isEnabled());

      //copy the content to sent mail
      TicketRuleAction[] savedActions = savedRule.getTicketRuleActions();
      if (savedActions != null && savedActions.length > 0)
      {
        EmailNotification notify = (EmailNotification) savedActions[0].getValue();
        if (notify != null)
        {
          notification.setSubject(notify.getSubject());
          notification.setContent(notify.getContent());
          notification.setCheckInWorkTime(notify.isCheckInWorkTime());
        }
      }
    }

    return new TicketNotificationItem(AppGlobal.getAppConstants().reopened4Technician(), rule);
  }

  /**
   * Delegates only to the technician created item, the one item here whose validate can return
   * false; the result is true when the technician tab was never opened.
   */
  public boolean validate()
  {
    if (_created4Tech != null)
      return _created4Tech.validate();
    else
      return true;
  }

  /**
   * FieldSet that edits a map of email templates keyed by locale code. One subject field and one
   * editor are shared by all locales, and the language combo swaps which map entry they show.
   */
  public static class NotificationItem extends FieldSet
  {
    protected ComboBox<BaseModel> _languageCombo;
    protected TextField<String> subjectField;
    protected HtmlEditor2 _editor;
    /**
     * Held by reference: updateValue writes into the EmailNotification objects of this map, and
     * getNotifications returns the same map.
     */
    protected Map<String, EmailNotification> _notifications;

    public NotificationItem(String heading, Map<String, EmailNotification> notifications)
    {
      _notifications = notifications;
      this.setHeadingHtml(heading);
      // Layout-on-change lets the fields added later in showContent lay out without an explicit
      // layout call.
      setLayoutOnChange(true);

      FormLayout layout = new FormLayout();
      layout.setLabelAlign(FormPanel.LabelAlign.TOP);
      layout.setDefaultWidth(560);

      setLayout(layout);
    }

    /**
     * Returns null until the item has rendered, because the editor is created in showContent.
     */
    public HtmlEditor2 getEditor()
    {
      return _editor;
    }

    @Override
    protected void onRender(Element parent, int index)
    {
      // Content is built after super.onRender; the _editor null check in showContent stops a
      // second render from adding the fields twice.
      super.onRender(parent, index);

      showContent();
    }

    protected void showContent()
    {
      if (_editor == null)
      {
        // Each model pairs a display name, "lang", with a "locale" code used as the key into
        // _notifications, so the map needs an entry for each of the six codes offered.
        _languageCombo = new ComboBox();
        _languageCombo.setFieldLabel(AppGlobal.getAppConstants().language());
        _languageCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        ListStore<BaseModel> langStore = new ListStore<BaseModel>();
        BaseModel englishModel = new BaseModel();
        englishModel.set("lang", AppGlobal.getAppConstants().english());
        englishModel.set("locale", "en");
        langStore.add(englishModel);
        BaseModel chineseModel = new BaseModel();
        chineseModel.set("lang", AppGlobal.getAppConstants().chinese());
        chineseModel.set("locale", "zh");
        langStore.add(chineseModel);
        BaseModel frenchModel = new BaseModel();
        frenchModel.set("lang", AppGlobal.getAppConstants().french());
        frenchModel.set("locale", "fr");
        langStore.add(frenchModel);
        BaseModel germanModel = new BaseModel();
        germanModel.set("lang", AppGlobal.getAppConstants().german());
        germanModel.set("locale", "de");
        langStore.add(germanModel);
        BaseModel spanishModel = new BaseModel();
        spanishModel.set("lang", AppGlobal.getAppConstants().spanish());
        spanishModel.set("locale", "es");
        langStore.add(spanishModel);
        BaseModel japaneseModel = new BaseModel();
        japaneseModel.set("lang", AppGlobal.getAppConstants().japanese());
        japaneseModel.set("locale", "ja");
        langStore.add(japaneseModel);
        _languageCombo.setStore(langStore);
        _languageCombo.setDisplayField("lang");
        add(_languageCombo);
        
        subjectField = new TextField<String>();
        subjectField.setFieldLabel(AppGlobal.getAppConstants().labelSubject());

        MultiField mtf = new MultiField();
        mtf.setFieldLabel(AppGlobal.getAppConstants().labelSubject());
        mtf.add(subjectField);
        AdapterField adf = new AdapterField(TokenPanel.createTokenButtonWithoutCurrentItems(subjectField));
        mtf.add(adf);

        add(mtf);
        // The subject width is 560 minus the token button's width, so the pair fits the layout's
        // default width of 560.
        subjectField.setWidth(560 - adf.getWidth());

        _editor = new HtmlEditor2();
        _editor.addToolbarButton(TokenPanel.createTokenButtonWithoutCurrentItems(_editor));
        _editor.setHeight(120);
        _editor.setFieldLabel(AppGlobal.getAppConstants().txtContent());
        add(_editor);
        
        // When the selection changes, the shared fields load the newly selected locale's subject
        // and content.
        _languageCombo.addSelectionChangedListener(new SelectionChangedListener<BaseModel>() {

          public void selectionChanged(SelectionChangedEvent<BaseModel> se) {
            BaseModel model = se.getSelectedItem();
            if(model != null) {
              String locale = model.get("locale");
              EmailNotification notification = _notifications.get(locale);
              subjectField.setValue(notification.getSubject());
              _editor.setValue(notification.getContent());
            }
          }
        });
        
        // BeforeSelect fires while the combo still holds the old language, so updateValue saves
        // the edits into the outgoing locale. For example, when switching from en to fr, the text
        // goes into the en entry first, then the selection listener loads the fr entry.
        _languageCombo.addListener(Events.BeforeSelect, new Listener<FieldEvent>() {
          
          public void handleEvent(FieldEvent fieldEvent) {
            updateValue();
          }
        }); 
        // Starts on English so updateValue always finds a selected model.
        _languageCombo.setValue(englishModel);
        // Typing is disabled, so the value can only be one of the six models in the store.
        _languageCombo.setEditable(false);
      }
    }

    /**
     * The current locale is written back before the map is returned; other locales were already
     * saved when the user switched away from them.
     */
    public Map<String, EmailNotification> getNotifications()
    {
      updateValue();
      return _notifications;
    }
    
    /**
     * Copies the shared fields into the map entry for the selected locale; it needs the combo,
     * subject field and editor, so it works only after showContent has run.
     */
    public void updateValue() {
      String locale = _languageCombo.getValue().get("locale");   
      EmailNotification notification = _notifications.get(locale);
      notification.setSubject(subjectField.getValue());
      notification.setContent(_editor.getValue());
    }
  }

  /**
   * Collapsible FieldSet whose expanded state is the rule's enabled flag; its form fields are
   * created on the first expand and read back by getRule.
   */
  private static class TicketNotificationItem extends FieldSet
  {
    protected TextField<String> subjectField;
    protected TicketRule _rule;
    protected HtmlEditor2 editor;
    protected CheckBox _checkWorkTimeField;

    public TicketNotificationItem(final String heading, TicketRule rule)
    {
      _rule = rule;

      // The checkbox toggle lets the user expand or collapse the set, and getRule stores
      // isExpanded as enabled. Items start collapsed, and initData expands the enabled ones.
      setCheckboxToggle(true);
      setExpanded(false);
      this.setHeadingHtml(heading);
      setLayoutOnChange(true);

      FormLayout layout = new FormLayout();
      layout.setLabelAlign(FormPanel.LabelAlign.TOP);
      layout.setDefaultWidth(560);

      setLayout(layout);

      // The first Expand builds the fields; later expands do nothing more, because showContent
      // checks whether editor is null.
      addListener(Events.Expand, new Listener<FieldSetEvent>()
      {
        public void handleEvent(FieldSetEvent fieldSetEvent)
        {
          showContent();
        }
      });
    }

    public void initData()
    {
      if (_rule.isEnabled())
        expand();//expand() expand the field set, and it also fires a event which will trigger method showContent
    }

    /**
     * Fills the fields from the first action's EmailNotification; every create method supplies
     * exactly one such action, so index 0 exists.
     */
    protected void showContent()
    {
      if (editor == null)
      {
        subjectField = new TextField<String>();
        subjectField.setFieldLabel(AppGlobal.getAppConstants().labelSubject());

        MultiField mtf = new MultiField();
        mtf.setFieldLabel(AppGlobal.getAppConstants().labelSubject());
        mtf.add(subjectField);
        AdapterField adf = new AdapterField(TokenPanel.createTokenButtonWithoutCurrentItems(subjectField));
        mtf.add(adf);

        add(mtf);
        subjectField.setWidth(560 - adf.getWidth());

        editor = new HtmlEditor2();
        editor.addToolbarButton(TokenPanel.createTokenButtonWithoutCurrentItems(editor));
        editor.setHeight(120);
        editor.setFieldLabel(AppGlobal.getAppConstants().txtContent());
        add(editor);

        _checkWorkTimeField = new CheckBox();
        _checkWorkTimeField.setHideLabel(true);
        _checkWorkTimeField.setBoxLabel(AppGlobal.getAppConstants().workHoursOnly());
        add(_checkWorkTimeField);

        //fill data in Rule
        if (_rule != null)
        {
          EmailNotification mail = (EmailNotification) _rule.getTicketRuleActions()[0].getValue();
          subjectField.setValue(mail.getSubject());
          editor.setValue(mail.getContent());
          _checkWorkTimeField.setValue(mail.isCheckInWorkTime());
        }
      }
    }

    /**
     * Writes UI values into the rule's notification in place, one field at a time and only if that
     * field was built. An item that was never expanded therefore returns its saved email values
     * unchanged. For example, if the user collapses an enabled item, the typed values are still
     * copied but enabled becomes false.
     */
    public TicketRule getRule()
    {
      //copy data from UI to rule
      TicketRuleAction[] actions = _rule.getTicketRuleActions();
      if (actions != null && actions.length > 0)
      {
        EmailNotification notification = (EmailNotification) actions[0].getValue();
        if (notification != null)
        {
          if (subjectField != null)
            notification.setSubject(subjectField.getValue());
          if (editor != null)
            notification.setContent(editor.getValue());
          if (_checkWorkTimeField != null)
            notification.setCheckInWorkTime(_checkWorkTimeField.getValue());
        }
      }

      _rule.setEnabled((isExpanded()));
      return _rule;
    }

    /**
     * The base item has nothing to check and always passes.
     */
    public boolean validate()
    {
      return true;
    }
  }

  /**
   * Ticket item that also edits the notification's append-validation-URL flag, placed between the
   * editor and the work-time checkbox.
   */
  private static class Received4EndUserItem extends TicketNotificationItem
  {
    private CheckBox _appendValidationCheck;

    public Received4EndUserItem(String heading, TicketRule rule)
    {
      super(heading, rule);
      _appendValidationCheck = new CheckBox();
    }

    @Override
    protected void showContent()
    {
      if (editor == null)
      {
        subjectField = new TextField<String>();
        subjectField.setFieldLabel(AppGlobal.getAppConstants().labelSubject());

        MultiField mtf = new MultiField();
        mtf.setFieldLabel(AppGlobal.getAppConstants().labelSubject());
        mtf.add(subjectField);
        AdapterField adf = new AdapterField(TokenPanel.createTokenButtonWithoutCurrentItems(subjectField));
        mtf.add(adf);

        add(mtf);
        subjectField.setWidth(560 - adf.getWidth());

        editor = new HtmlEditor2();
        editor.addToolbarButton(TokenPanel.createTokenButtonWithoutCurrentItems(editor));
        editor.setHeight(120);
        editor.setFieldLabel(AppGlobal.getAppConstants().txtContent());
        add(editor);

        _appendValidationCheck = new CheckBox();
        _appendValidationCheck.setHideLabel(true);
        _appendValidationCheck.setBoxLabel(AppGlobal.getAppConstants().appendValidationURL());
        add(_appendValidationCheck);

        _checkWorkTimeField = new CheckBox();
        _checkWorkTimeField.setHideLabel(true);
        _checkWorkTimeField.setBoxLabel(AppGlobal.getAppConstants().workHoursOnly());
        add(_checkWorkTimeField);

        //fill data in Rule
        if (_rule != null)
        {
          // Loads the append-validation flag as well as the fields the base class loads.
          EmailNotification mail = (EmailNotification) _rule.getTicketRuleActions()[0].getValue();
          subjectField.setValue(mail.getSubject());
          editor.setValue(mail.getContent());
          _appendValidationCheck.setValue(mail.isAppendValidationUrlIfNoValidated());
          _checkWorkTimeField.setValue(mail.isCheckInWorkTime());
        }
      }
    }

    /**
     * Same as the base getRule, plus the append-validation flag.
     */
    @Override
    public TicketRule getRule()
    {
      //copy data from UI to rule
      TicketRuleAction[] actions = _rule.getTicketRuleActions();
      if (actions != null && actions.length > 0)
      {
        EmailNotification notification = (EmailNotification) actions[0].getValue();
        if (notification != null)
        {
          if (subjectField != null)
            notification.setSubject(subjectField.getValue());
          if (editor != null)
            notification.setContent(editor.getValue());
          if (_appendValidationCheck != null)
            notification.setAppendValidationUrlIfNoValidated(_appendValidationCheck.getValue());
          if (_checkWorkTimeField != null)
            notification.setCheckInWorkTime(_checkWorkTimeField.getValue());
        }
      }

      _rule.setEnabled((isExpanded()));
      return _rule;
    }
  }

  /**
   * Ticket item whose recipient is typed by the user as a single email address, which must not be
   * blank while the item is enabled.
   */
  private static class Created4AgentItem extends TicketNotificationItem
  {
    private TextField<String> _emailField;

    public Created4AgentItem(String heading, TicketRule rule)
    {
      super(heading, rule);
    }

    @Override
    protected void showContent()
    {
      if (editor == null)
      {
        _emailField = new TextField<String>();
        // Disallowing blank makes _emailField.validate fail on an empty address, and that failure
        // is what NotificationSettingsPanel.validate reports.
        _emailField.setAllowBlank(false);
        _emailField.setFieldLabel(AppGlobal.getAppConstants().to());
        add(_emailField);

        subjectField = new TextField<String>();
        subjectField.setFieldLabel(AppGlobal.getAppConstants().labelSubject());

        MultiField mtf = new MultiField();
        mtf.setFieldLabel(AppGlobal.getAppConstants().labelSubject());
        mtf.add(subjectField);
        AdapterField adf = new AdapterField(TokenPanel.createTokenButtonWithoutCurrentItems(subjectField));
        mtf.add(adf);

        add(mtf);
        subjectField.setWidth(560 - adf.getWidth());

        editor = new HtmlEditor2();
        editor.addToolbarButton(TokenPanel.createTokenButtonWithoutCurrentItems(editor));
        editor.setHeight(120);
        editor.setFieldLabel(AppGlobal.getAppConstants().txtContent());
        add(editor);

        _checkWorkTimeField = new CheckBox();
        _checkWorkTimeField.setHideLabel(true);
        _checkWorkTimeField.setBoxLabel(AppGlobal.getAppConstants().workHoursOnly());
        add(_checkWorkTimeField);

        //fill data in Rule
        if (_rule != null)
        {
          EmailNotification mail = (EmailNotification) _rule.getTicketRuleActions()[0].getValue();
          // When the saved notification has no recipient, the address field stays empty.
          if (mail.getTo() != null)
          {
            // Only the recipient's primary email account is shown; any other data on the saved
            // user is not displayed.
            _emailField.setValue(mail.getTo().getPrimaryEmailAccount());
          }
          subjectField.setValue(mail.getSubject());
          editor.setValue(mail.getContent());
          _checkWorkTimeField.setValue(mail.isCheckInWorkTime());
        }
      }
    }

    @Override
    public TicketRule getRule()
    {
      //copy data from UI to rule
      TicketRuleAction[] actions = _rule.getTicketRuleActions();
      if (actions != null && actions.length > 0)
      {
        EmailNotification notification = (EmailNotification) actions[0].getValue();
        if (notification != null)
        {
          // Each call replaces the recipient with a new User that holds only the typed address,
          // marked as primary.
          if (_emailField != null)
          {
            User user = new User();
            UserEmail email = new UserEmail();
            email.setEmail(_emailField.getValue());
            email.setPrimary(true);
            user.addEmail(email);
            notification.setTo(user);
          }
          if (subjectField != null)
            notification.setSubject(subjectField.getValue());
          if (editor != null)
            notification.setContent(editor.getValue());
          if (_checkWorkTimeField != null)
            notification.setCheckInWorkTime(_checkWorkTimeField.getValue());
        }
      }

      _rule.setEnabled((isExpanded()));
      return _rule;
    }

    /**
     * A collapsed, disabled item always passes. An expanded item has run showContent, so
     * _emailField exists and must hold a non-blank address.
     */
    @Override
    public boolean validate()
    {
      if (isExpanded())
        return _emailField.validate();
      else
        return true;
    }
  }
}
