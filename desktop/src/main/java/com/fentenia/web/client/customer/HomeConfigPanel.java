/*
 * Lets the user choose which home-page sections appear, with one group of checkboxes for the
 * logged-in view and one for public access. The constructor builds both groups and then fills them
 * from the customer preferences held by AppGlobal. applySettings reads the checkboxes back into a
 * new HomeConfig, stores it in those same preferences and passes the home-config key to the
 * inherited applyGlobalSettings. Each checkbox maps to exactly one flag, so loading and saving
 * mirror each other.
 */
package com.fentenia.web.client.customer;

import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;
import com.vellelor.web.shared.HomeConfig;

public class HomeConfigPanel extends PrefPanel
{
	/**
	 * Logged-in flags, copied to and from the HomeConfigItem returned by getConfig.
	 */
	private CheckBox chkShowOverview;
	private CheckBox chkShowWelcome;
	private CheckBox chkShowAnnouncement;
	
	/**
	 * The 2 suffix marks the public-access copies, stored in HomeConfigPublicItem; welcome and
	 * announcement appear in both groups with the same labels but are saved separately.
	 */
	private CheckBox chkShowWelcome2;
	private CheckBox chkShowAnnouncement2;
	private CheckBox chkShowFAQ2;

	
    public HomeConfigPanel()
    {    	
    	setHeaderVisible(false);
    	setStyleAttribute("padding", "20px");    	
    	setStyleAttribute("backgroundColor", "white");
    	setBorders(false);
    	setBodyBorder(false);
    	
    	FieldSet fsetAfterLogin = new FieldSet();
    	fsetAfterLogin.setHeadingHtml("When logged in");
    	
    	chkShowOverview = new CheckBox();
    	chkShowOverview.setBoxLabel(AppGlobal.getAppConstants().showOverview());
    	fsetAfterLogin.add(chkShowOverview);
    	
    	chkShowWelcome = new CheckBox();
    	chkShowWelcome.setBoxLabel(AppGlobal.getAppConstants().showWelcome());
    	fsetAfterLogin.add(chkShowWelcome);
    	
    	chkShowAnnouncement = new CheckBox();
    	chkShowAnnouncement.setBoxLabel(AppGlobal.getAppConstants().showAnnouncement());    	
    	fsetAfterLogin.add(chkShowAnnouncement);
    	
    	add(fsetAfterLogin);

    	FieldSet fsetPublic = new FieldSet();
    	fsetPublic.setHeadingHtml("When public access");
    	
    	chkShowWelcome2 = new CheckBox();
    	chkShowWelcome2.setBoxLabel(AppGlobal.getAppConstants().showWelcome());
    	fsetPublic.add(chkShowWelcome2);
    	
    	chkShowAnnouncement2 = new CheckBox();
    	chkShowAnnouncement2.setBoxLabel(AppGlobal.getAppConstants().showAnnouncement());    	
    	fsetPublic.add(chkShowAnnouncement2);
    	
    	chkShowFAQ2 = new CheckBox();
    	chkShowFAQ2.setBoxLabel(AppGlobal.getAppConstants().showFAQ());    	
    	fsetPublic.add(chkShowFAQ2);
    	
    	add(fsetPublic);
    	    	
    	// Must run after every checkbox has been created, because initData sets their values.
    	initData();
    }
    
    private void initData()
    {
    	// A missing stored config is replaced by a new HomeConfig so the panel still opens; either
    	// of its items may be null, and a null item leaves that group's checkboxes at their
    	// initial value.
    	HomeConfig cfg = AppGlobal.getPrefCustomer().getHomeConfig();
    	if(cfg == null)
    		cfg = new HomeConfig();
    	
    	HomeConfig.HomeConfigItem afterLogin = cfg.getConfig();
    	if(afterLogin != null)
    	{
        	chkShowOverview.setValue(afterLogin.showOverview());
        	chkShowWelcome.setValue(afterLogin.showWelcome());
        	chkShowAnnouncement.setValue(afterLogin.showAnnouncement());
    	}

    	HomeConfig.HomeConfigPublicItem whenPublic = cfg.getPublicConfig();
    	if(whenPublic != null)
    	{
        	chkShowWelcome2.setValue(whenPublic.showWelcome());
        	chkShowAnnouncement2.setValue(whenPublic.showAnnouncement());
        	chkShowFAQ2.setValue(whenPublic.showFaq());
    	}
    }
    
    private HomeConfig getHomeConfig()
    {
    	// Built fresh on each call instead of editing the stored object, so every flag reflects
    	// only the current checkbox state.
    	HomeConfig cfg = new HomeConfig();
    	
    	HomeConfig.HomeConfigItem afterLoginItem = new HomeConfig.HomeConfigItem();
    	afterLoginItem.setShowOverview(chkShowOverview.getValue());
    	afterLoginItem.setShowWelcome(chkShowWelcome.getValue());
    	afterLoginItem.setShowAnnouncement(chkShowAnnouncement.getValue());
    	cfg.setConfig(afterLoginItem);
    	
    	HomeConfig.HomeConfigPublicItem whenPublicItem = new HomeConfig.HomeConfigPublicItem();
    	whenPublicItem.setShowWelcome(chkShowWelcome2.getValue());
    	whenPublicItem.setShowAnnouncement(chkShowAnnouncement2.getValue());
    	whenPublicItem.setShowFaq(chkShowFAQ2.getValue());
    	cfg.setPublicConfig(whenPublicItem);
    	
    	return cfg;
    }
    
    @Override
    public void applySettings()
    {
		// The new config is placed in the customer preferences before applyGlobalSettings is
		// called with its key.
		final HomeConfig cfg = getHomeConfig();
		
		AppGlobal.getPrefCustomer().setHomeConfig(cfg);
		
		// 4 identifies the home config attribute of the customer preferences
		applyGlobalSettings(PrefGlobal.PREF_HOME_CONFIG);
    }
    
}
