/*
 * A form for entering a server host and a non-SSL port, prefilled either from a given Site or from
 * the browser's current location. getSite checks the two fields and builds a Site. doSubmit sends
 * that Site to the login service and calls the overridable submitCallback only when the service
 * answers "succeed".
 */
package com.fentenia.web.client.comm;

import com.common.client.data.Site;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.Window;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class SitePanel extends FormPanel {
  private TextField<String> _serverField;
  private NumberField _portField;
  private Site _site;
  /**
   * Delegates with a null Site, which makes initData take its defaults from the page location.
   */
  public SitePanel() {
    this(null);
  }
  
  public SitePanel(Site site) {
    setHeaderVisible(false);
    setLabelWidth(140);
    _site = site;
    _serverField = new TextField<String>();
    _portField = new NumberField();
    
    _serverField.setFieldLabel(AppGlobal.getAppConstants().ipHost());
    _portField.setFieldLabel(AppGlobal.getAppConstants().nonSslPort());
    
    add(_serverField);
    add(_portField);
    
    initData();
  }
  
  private void initData() {
    if (_site == null) {
      _serverField.setValue(Window.Location.getHostName());
      String port = Window.Location.getPort();
      // An empty port string means the page URL uses the scheme's default port, so 80 is filled
      // in; a page served from host:8080 prefills 8080 instead.
      _portField.setValue(port != null && port.length() != 0 ? Integer.parseInt(port) : 80);
    } else {
      _serverField.setValue(_site.getServer());
      _portField.setValue(_site.getPort());
    }
  }
  
  /**
   * Alerts the user and returns null when either field is empty, so callers must treat null as a
   * stopped submit.
   */
  private Site getSite() {
    String server = _serverField.getValue();
    if (server == null) {
      AppGlobal.alert(AppGlobal.getAppConstants().serverNameRequired());
      return null;
    }
    
    if (_portField.getValue() == null) {
      AppGlobal.alert(AppGlobal.getAppConstants().serverPortRequired());
      return null;
    }
    
    int port = _portField.getValue().intValue();
    
    Site site = new Site();
    site.setServer(server);
    site.setPort(port);
    
    return site;
  }
  
  public void doSubmit() {
    Site site = getSite();
    if (site == null) {
      return;
    }
    
    ServiceProvider.getInstance().getLoginService().
      setSite(site, new LogoutCallback<String>() {

        @Override
        public void onFailure(Throwable throwable) {
          AppGlobal.handleRequestException(throwable);
        }

        @Override
        public void doSuccess(String s) {
          // Any reply other than the exact string "succeed" is reported as a failure to set the
          // site.
          if ("succeed".equals(s)) {
            submitCallback();
          } else {
            AppGlobal.alert(AppGlobal.getAppConstants().setServerSiteFailed());
          }
        }
      });
  }
  
  /**
   * Hook with no body here; subclasses override it to act after the site was accepted.
   */
  protected void submitCallback() {
    
  }
}
