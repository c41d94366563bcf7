/*
 * Shows technician and client permission checkboxes and writes them back to the shared customer
 * preferences. The constructor sets defaults, technician options on and client options off, then
 * replaces them from the stored permission object when one exists. applySettings copies all five
 * checkbox values into that object, creating it first if absent, and calls applyGlobalSettings
 * with the PREF_PERMISSION group.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;

public class PrefPermissionPanel extends PrefPanel {
  CheckBox chkEditClient;
  CheckBox chkDeleteClient;
  CheckBox chkEditTicket;
  
  CheckBox chkViewAllTickets;
  CheckBox chkSetAssignTo;

  public PrefPermissionPanel() {
    setHeaderVisible(false);
    setBodyBorder(false);
    setBorders(false);

    FieldSet techPermissionSet = new FieldSet();
    techPermissionSet.setStyleAttribute("margin", "10px");
    techPermissionSet.setHeadingHtml(AppGlobal.getAppConstants().txtTechPermission());
    chkEditClient = new CheckBox();
    chkEditClient.setBoxLabel(AppGlobal.getAppConstants().txtEditClient());
    techPermissionSet.add(chkEditClient);
    // These true defaults remain only when no permission object is stored; otherwise the block
    // below replaces them.
    chkEditClient.setValue(true);
    
    chkDeleteClient = new CheckBox();
    chkDeleteClient.setBoxLabel(AppGlobal.getAppConstants().txtDeleteClient());
    techPermissionSet.add(chkDeleteClient);
    chkDeleteClient.setValue(true);

    chkEditTicket = new CheckBox();
    chkEditTicket.setBoxLabel(AppGlobal.getAppConstants().txtEditTicket());
    techPermissionSet.add(chkEditTicket);
    chkEditTicket.setValue(true);
    
    PrefGlobal.PrefPermission prefPermission = AppGlobal.getPrefCustomer().getPrefPermission();
    // A null object keeps the defaults above; the same null check guards the client part further
    // down.
    if (prefPermission != null) {
      chkEditClient.setValue(prefPermission.getPrefTechPermission().editClientEnabled());
      chkDeleteClient.setValue(prefPermission.getPrefTechPermission().deleteClientEnabled());
      chkEditTicket.setValue(prefPermission.getPrefTechPermission().editTicketEnabled());
    }
    
    add(techPermissionSet);
    
    FieldSet clientPermissionSet = new FieldSet();
    clientPermissionSet.setStyleAttribute("margin", "10px");
    clientPermissionSet.setHeadingHtml(AppGlobal.getAppConstants().txtClientPermission());
    
    chkViewAllTickets = new CheckBox();
    chkViewAllTickets.setBoxLabel(AppGlobal.getAppConstants().txtViewAllTickets());
    // Client options default to off and stay so when no permission object is stored.
    chkViewAllTickets.setValue(false);
    clientPermissionSet.add(chkViewAllTickets);

    chkSetAssignTo = new CheckBox();
    chkSetAssignTo.setBoxLabel(AppGlobal.getAppConstants().txtSetAssignTo());
    chkSetAssignTo.setValue(false);
    clientPermissionSet.add(chkSetAssignTo);

    if (prefPermission != null) {
      chkViewAllTickets.setValue(prefPermission.getPrefClientPermission().canViewAllTickets());
      chkSetAssignTo.setValue(prefPermission.getPrefClientPermission().canSetAssignTo());
    }

    add(clientPermissionSet);
  }
  
  @Override
  public void applySettings() {
    // With no stored permission object (the constructor's null case) a new one, with its
    // technician and client parts, is created to hold the values set below.
    if (AppGlobal.getPrefCustomer().getPrefPermission() == null)
      AppGlobal.getPrefCustomer().resetPrefPermission();
    AppGlobal.getPrefCustomer().getPrefPermission().getPrefTechPermission().setEditClient(chkEditClient.getValue());
    AppGlobal.getPrefCustomer().getPrefPermission().getPrefTechPermission().setDeleteClient(chkDeleteClient.getValue());
    AppGlobal.getPrefCustomer().getPrefPermission().getPrefTechPermission().setEditTicket(chkEditTicket.getValue());

    AppGlobal.getPrefCustomer().getPrefPermission().getPrefClientPermission().setViewAllTickets(chkViewAllTickets.getValue());
    AppGlobal.getPrefCustomer().getPrefPermission().getPrefClientPermission().setSetAssignTo(chkSetAssignTo.getValue());

    // Called only after all five values are written, so the PREF_PERMISSION group carries the
    // current checkbox state.
    super.applyGlobalSettings(PrefGlobal.PREF_PERMISSION);
  }
  
  /**
   * Empty override of the PrefPanel hook, so this panel shows no notice where the general panel
   * shows the data-saved one.
   */
  @Override
  protected void applyCallback() {
  }

}
