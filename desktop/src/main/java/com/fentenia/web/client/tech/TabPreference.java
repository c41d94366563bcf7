/*
 * Builds the preferences tab from two panels of icon links, one for personal settings and one for
 * global settings, each filled through the inherited addIconLink with type constants.
 * linkClickHandler takes one of those constants, picks the matching panel and dialog size, and
 * shows the panel in a ConfirmDialog. Only panels that implement PrefPanel keep an OK button,
 * which applies their settings; for every other panel the OK button is hidden.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.CannedReplyPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.LabelManagePanel;
import com.fentenia.web.client.comm.ManageTicketTemplatePanel;
import com.fentenia.web.client.comm.ManageTicketViewPanel;
import com.fentenia.web.client.comm.PrefPanel;
import com.fentenia.web.client.comm.ProfilePanel;
import com.fentenia.web.client.comm.TabPreferenceBase;

public class TabPreference extends TabPreferenceBase
{
	/**
	 * Holds the most recently opened dialog; the personal settings panel's applyCallback hides
	 * whichever dialog is stored here.
	 */
	private ConfirmDialog dialog;

    public TabPreference()
    {
        setStyleName("preference-panel");
        setStyleAttribute("padding", "20px");
        setScrollMode(Style.Scroll.AUTO);
        
        add(createPersonalSettingsPanel());
        add(createGlobalSettingsPanel());
    }
    
    /**
     * The size defaults to 660 x 520 unless a case overrides it. For example, TYPE_GROUP gives 400
     * x 380, while TYPE_CATEGORY keeps the default. A type that matches no case leaves p null, so
     * no dialog is shown.
     */
    protected void linkClickHandler(int type)
    {
    	LayoutContainer p = null;
    	int w = 660;
    	int h = 520;
    	
    	// Captured in a local variable so that the anonymous doOk can read it. When it is true, OK
    	// first runs demoCheck and stops if that check returns false.
    	boolean isAppearance = (type == TYPE_APPEARANCE);
    	
    	switch (type)
    	{
    		case TYPE_GENERAL_PERSONAL:
        		// This panel closes its own dialog once settings are applied by making the stored
        		// dialog invisible.
        		p = new PersonalSettingsPanel()
        		{
        			@Override
        	   		protected void applyCallback()
        			{
        				dialog.setVisible(false);
        			}
        		};
        		break;
    		case TYPE_GROUP:
    			p = new GroupPanel();
    			w = 400;
    			h = 380;
    			break;
    		case TYPE_CUSTOM_ATTRIBUTE:
    			p = new CustomAttributePanel();
    			break;
    		case TYPE_CATEGORY:
    			p = new CategoryPanel();
    			break;
    		case TYPE_LABELS:
    			p = new LabelManagePanel();
    			w = 700;
    			h = 460;
    			break;
    		case TYPE_CANNED_REPLY:
    			p = new CannedReplyPanel();
    			w = 528;
    			h = 410;
    			break;
    		case TYPE_TICKET_TEMPLATE:
    			p = new ManageTicketTemplatePanel();
    			w = 680;
    			h = 560;
    			break;
       		case TYPE_TICKET_VIEW:
       			p = new ManageTicketViewPanel();
       			w = 680;
       			h = 560;
        		break;
    		case TYPE_PROFILE:
    			p = new ProfilePanel(AppGlobal.getCurrentUser());
    			break;
    	}
    	
    	if (p != null)
    	{
    		// This final copy lets the anonymous dialog below reach the panel when OK is pressed.
    		final LayoutContainer panel = p;
    		
    		dialog = new ConfirmDialog(p, true)
    		{
    			public void doOk()
    			{
    				if(isAppearance)
    				{
    					if(!ClientState.getInstance().demoCheck())
    					   return;
    				}
    				
    				// For a panel that is not a PrefPanel, OK does nothing, and its OK button is
    				// hidden just below.
    				if(panel instanceof PrefPanel)
    					((PrefPanel)panel).applySettings();
    			}
    		};
    		
    		if(!(p instanceof PrefPanel))
    		{
    			dialog.hideOkButton();
    		}
    		
    		dialog.setAutoSize(false);
    		dialog.setSize(w, h);
    		dialog.setLayout(new FitLayout());
    		dialog.setHeadingHtml(getTextByType(type));
    		dialog.show();
    	}
    }

    /**
     * Lays out five links in a three-column table, so they wrap onto two rows: three links, then
     * two. Unlike the global panel, this one also sets a bottom margin and spacer insertion.
     */
    private ContentPanel createPersonalSettingsPanel()
    {
    	ContentPanel p = new ContentPanel();
        p.setStyleName("pref-panel-item");
        p.setStyleAttribute("margin-bottom", "20px");
        p.setWidth(860);
        
        TableLayout l = new TableLayout(3);
        l.setWidth("98%");
        l.setCellSpacing(20);
        l.setInsertSpacer(true);
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p.setLayout(l);
        
        p.setHeadingHtml(AppGlobal.getAppConstants().personalSettings());
        
        add(p);

        addIconLink(p, TYPE_PROFILE);
        addIconLink(p, TYPE_GENERAL_PERSONAL);
        addIconLink(p, TYPE_LABELS);
        addIconLink(p, TYPE_TICKET_TEMPLATE);
        addIconLink(p, TYPE_TICKET_VIEW);
        
        return p;
    }
    
    /**
     * Its three links exactly fill one row of the three-column table.
     */
    private ContentPanel createGlobalSettingsPanel()
    {
    	ContentPanel p = new ContentPanel();
        p.setStyleName("pref-panel-item");
        p.setWidth(860);

        TableLayout l = new TableLayout(3);
        l.setWidth("98%");
        l.setCellSpacing(20);
        l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
        l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
        p.setLayout(l);
        
        p.setHeadingHtml(AppGlobal.getAppConstants().globalSettings());
        
        add(p);

        addIconLink(p, TYPE_CUSTOM_ATTRIBUTE);
        addIconLink(p, TYPE_CATEGORY);
        addIconLink(p, TYPE_CANNED_REPLY);
        
        return p;
    }
}
