/*
 * Base container for preference screens, laying out clickable icon links with one link per
 * settings section. An int TYPE_ constant identifies each section, and getIconByType and
 * getTextByType map that constant to an image file name and a caption. IconLink puts both into a
 * centered column, and its image and caption each call linkClickHandler with the type. Subclasses
 * override linkClickHandler to open the chosen section and call addIconLink to place links in a
 * panel. IconLink2 serves links that are not tied to a type and carry their own icon path and
 * action.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.web.client.AppGlobal;

public class TabPreferenceBase extends LayoutContainer {

   /**
    * These section identifiers serve as switch keys in the two lookup methods. The values are not
    * contiguous (there is no 8, site is 20 and profile is 100), so they must stay unique, but
    * their order carries no meaning.
    */
   public static final int TYPE_PROFILE = 100;

   public static final int TYPE_SITE = 20;
   public static final int TYPE_GENERAL_PERSONAL = 0;
   public static final int TYPE_APPEARANCE = 1;
   public static final int TYPE_GENERAL_GLOBAL = 2;
   public static final int TYPE_GROUP = 3;
   public static final int TYPE_PERMISSION = 4;
   public static final int TYPE_CUSTOM_ATTRIBUTE = 5;
   public static final int TYPE_CATEGORY = 6;
   public static final int TYPE_SUPPORT_MAIL = 7;
   public static final int TYPE_LABELS = 9;
   public static final int TYPE_SMTP = 10;
   public static final int TYPE_CHANGE_PASSWORD = 11;
   public static final int TYPE_USER_MANAGEMENT = 12;
   public static final int TYPE_WEB_SERVER = 13;
   public static final int TYPE_SESSION_TIMEOUT = 14;
   public static final int TYPE_CANNED_REPLY = 15;
   public static final int TYPE_WORK_TIME = 16;
   public static final int TYPE_HOLIDAY = 17;
   public static final int TYPE_NOTIFICATION = 18;
   public static final int TYPE_SLA = 19;
   public static final int TYPE_ORGANIZATION = 21;
   public static final int TYPE_TICKET_TEMPLATE = 22;
   public static final int TYPE_TICKET_VIEW = 23;
   public static final int TYPE_CUSTOMER_SETTINGS = 24;
   public static final int TYPE_REPLY_EMAIL = 25;
   public static final int TYPE_ANNOUNCEMENT = 26;
   public static final int TYPE_WELCOME = 27;
   public static final int TYPE_SSO = 28;
   public static final int TYPE_HOME = 29;
   public static final int TYPE_EVENT_LOG = 30;

   protected static final int PANEL_WIDTH = 860;


   /**
    * Called when either the icon or the caption of an IconLink is clicked. The base does nothing,
    * so links stay inert unless a subclass overrides this.
    */
   protected void linkClickHandler(int type) {
      // do nothing
   }

   /**
    * Returns a file name only, and IconLink adds the image folder in front. Unknown types fall
    * back to a generic preference icon, so a type added without a case still shows an image.
    */
   protected String getIconByType(int type) {
      switch (type) {
         case TYPE_ORGANIZATION: return "icon-link-organization.gif";
         case TYPE_SITE: return "icon-link-site.gif";
         // The two general types share one caption but differ in icon, which is how the personal
         // and global variants are told apart on screen.
         case TYPE_GENERAL_GLOBAL: return "icon-link-general-global.png";
         case TYPE_GENERAL_PERSONAL: return "icon-link-general.png";
         case TYPE_APPEARANCE: return "icon-link-appearance.png";
         case TYPE_GROUP: return "icon-link-group.png";
         case TYPE_PERMISSION: return "icon-link-permission.png";
         case TYPE_CUSTOM_ATTRIBUTE: return "icon-link-custom-attribute.png";
         case TYPE_CATEGORY: return "icon-link-category.png";
         case TYPE_LABELS: return "icon-link-labels.png";
         case TYPE_SUPPORT_MAIL: return "icon-link-support-mail.png";
         case TYPE_SMTP: return "icon-link-smtp.png";
         case TYPE_CHANGE_PASSWORD: return "icon-link-change-password.png";
         case TYPE_USER_MANAGEMENT: return "icon-link-user-management.gif";
         case TYPE_WEB_SERVER: return "icon-link-server.png";
         case TYPE_SESSION_TIMEOUT: return "icon-link-session-timeout.png";
         case TYPE_CANNED_REPLY: return "icon-link-canned-reply.png";
         case TYPE_WORK_TIME: return "icon-link-work-time.png";
         case TYPE_HOLIDAY: return "icon-link-holiday.png";
         case TYPE_NOTIFICATION: return "notification.png";
         case TYPE_SLA: return "handshake.png";
         case TYPE_PROFILE: return "icon-link-profile.png";
         case TYPE_TICKET_TEMPLATE: return "icon-link-template.gif";
         case TYPE_TICKET_VIEW: return "icon-link-ticket-view.gif";
         case TYPE_CUSTOMER_SETTINGS: return "icon-customer-settings.gif";
         case TYPE_REPLY_EMAIL: return "icon-reply-email.gif";
         case TYPE_ANNOUNCEMENT: return "announcement.gif";
         case TYPE_WELCOME: return "welcome.gif";
         case TYPE_SSO: return "sso.gif";
         case TYPE_HOME: return "home.png";
         case TYPE_EVENT_LOG: return "event_log.png";
         default : return "icon-link-preference.png";
      }
   }

   /**
    * Static, so callers can get a section caption without an instance. Captions come from the
    * localized constants except for SLA, which is a fixed string. Unknown types yield an empty
    * caption.
    */
   public static String getTextByType(int type) {
      switch (type) {
         case TYPE_ORGANIZATION: return AppGlobal.getAppConstants().labelOrganization();
         case TYPE_SITE: return AppGlobal.getAppConstants().txtLogoTitle();
         case TYPE_GROUP: return AppGlobal.getAppConstants().labelGroups();
         case TYPE_PERMISSION: return AppGlobal.getAppConstants().labelPermission();
         case TYPE_GENERAL_PERSONAL: return AppGlobal.getAppConstants().txtGeneral();
         case TYPE_GENERAL_GLOBAL: return AppGlobal.getAppConstants().txtGeneral();
         case TYPE_APPEARANCE: return AppGlobal.getAppConstants().txtAppearance();
         case TYPE_CUSTOM_ATTRIBUTE: return AppGlobal.getAppConstants().txtCustomAttribute();
         case TYPE_CATEGORY: return AppGlobal.getAppConstants().txtCategory();
         case TYPE_LABELS: return AppGlobal.getAppConstants().txtLabel();
         case TYPE_SUPPORT_MAIL: return AppGlobal.getAppConstants().labelEmail();
         case TYPE_SMTP: return AppGlobal.getAppConstants().smtp();
         case TYPE_CHANGE_PASSWORD: return AppGlobal.getAppConstants().txtChangePassword();
         case TYPE_PROFILE: return AppGlobal.getAppConstants().txtProfile();
         case TYPE_USER_MANAGEMENT: return AppGlobal.getAppConstants().userManagement();
         case TYPE_WEB_SERVER: return AppGlobal.getAppConstants().webServerInfo();
         case TYPE_SESSION_TIMEOUT: return AppGlobal.getAppConstants().sessionTimeout();
         case TYPE_CANNED_REPLY: return AppGlobal.getAppConstants().cannedReply();
         case TYPE_WORK_TIME: return AppGlobal.getAppConstants().workTime();
         case TYPE_HOLIDAY: return AppGlobal.getAppConstants().holiday();
         case TYPE_NOTIFICATION: return AppGlobal.getAppConstants().notification();
         case TYPE_SLA: return "SLA Views";
         case TYPE_TICKET_TEMPLATE: return AppGlobal.getAppConstants().ticketTemplate();
         case TYPE_TICKET_VIEW: return AppGlobal.getAppConstants().ticketView();
         // The caption depends on the client's edition flag read at call time, so the same type
         // may read as customer settings or as account settings.
         case TYPE_CUSTOMER_SETTINGS: return ClientState.getInstance().isMSPEdition() ? AppGlobal.getAppConstants().customerSettings() : AppGlobal.getAppConstants().accountSettings();
         case TYPE_REPLY_EMAIL: return AppGlobal.getAppConstants().replyEmail();
         case TYPE_ANNOUNCEMENT: return AppGlobal.getAppConstants().announcement();
         case TYPE_WELCOME: return AppGlobal.getAppConstants().welcomePage();
         case TYPE_SSO: return AppGlobal.getAppConstants().singleSignOn();
         case TYPE_HOME: return AppGlobal.getAppConstants().homeWidgets();
         case TYPE_EVENT_LOG: return AppGlobal.getAppConstants().eventLog();
         default : return "";
      }
   }

   /**
    * A non-static inner class, so its clicks reach the enclosing panel's linkClickHandler and
    * getIconByType overrides. For example, type 16 resolves to ./img/hd/icon-link-work-time.png
    * with the work time caption.
    */
   protected class IconLink extends VerticalPanel {
      public IconLink(final int type) {
         setTableWidth("100%");
         setHorizontalAlign(Style.HorizontalAlignment.CENTER);
         Image _icon = new Image("./img/hd/" + getIconByType(type));
         _icon.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
               linkClickHandler(type);
            }
         });
         _icon.setStyleName("lnk-preference-icon");
         add(_icon);
         // The true flag makes the anchor treat the text as HTML, so the caption is wrapped in a
         // span with class c.
         Anchor lnk = new Anchor("<span class=\"c\">" + getTextByType(type) + "</span>", true);
         lnk.setStyleName("lnk-preference");
         lnk.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
               linkClickHandler(type);
            }
         });
         add(lnk);
      }
   }

    /**
     * Static, so it can be built without an enclosing panel. The icon argument is used as the full
     * image URL with no folder added, and both the icon and the caption call handle.
     */
    public abstract static class IconLink2 extends VerticalPanel {
      public IconLink2(String icon, String text) {
         setTableWidth("100%");
         setHorizontalAlign(Style.HorizontalAlignment.CENTER);
         Image _icon = new Image(icon);
         _icon.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
               handle();
            }
         });
         _icon.setStyleName("lnk-preference-icon");
         add(_icon);
         Anchor lnk = new Anchor("<span class=\"c\">" + text + "</span>", true);
         lnk.setStyleName("lnk-preference");
         lnk.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
               handle();
            }
         });
         add(lnk);
      }

      /**
       * The action run on either click, supplied by each concrete link.
       */
      public abstract void handle();
    }

   /**
    * Adds one link cell that is centered both ways and 30% wide, with the type picking the icon
    * and the caption.
    */
   protected void addIconLink(ContentPanel p, int lnkType) {
      TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
      td.setWidth("30%");
      p.add(new IconLink(lnkType) , td);
   }
}
