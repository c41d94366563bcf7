/*
 * Shows a modal dialog for one agent that asks for a colour depth and a refresh interval. It then
 * inserts a zero-size applet element into the main panel to start the remote desktop controller.
 * The OK handler validates the interval and calls doIt, which builds the markup. The generated
 * Html widgets are cached per agent id and colour choice, so a repeat launch reuses the existing
 * widget instead of building a new one.
 */
package com.allarel.web.client;

import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

public class LaunchRemoteDesktopApplet {
	/**
	 * Keys combine the agent id and the colour flag, for example "42:true".
	 */
	private Map<String, Html> _remoteDesktopApplets = new HashMap<String, Html>();
	AgentInfoModel _model;
	
	public LaunchRemoteDesktopApplet(AgentInfoModel model) {
		_model = model;
	}
	
	public void openDialogWindow()
    {
    	Window w = new Window();
        w.setHeadingHtml(AppGlobal.getConstants().remote_desktop()+" "
        		+AppGlobal.getConstants().settings()+" ("+ _model.getAgentInfo().getDeviceName() + ")");
        w.setLayout(new FitLayout());
        w.setWidth(550);
        w.setHeight(250);
        w.setAutoHeight(false);
        FormPanel panel = new FormPanel();
        panel.setHeaderVisible(false);
        
        panel.setBodyBorder(false);
        final RadioGroup colorGroup = new RadioGroup();
        final Radio color = new Radio();
        final Radio grayscale = new Radio();
        color.setBoxLabel(AppGlobal.getConstants().color());
        grayscale.setBoxLabel(AppGlobal.getConstants().grayscale());
    
        // Colour is preselected and selection is required, so the group always returns one of the
        // two radios.
        color.setValue(true);
        
        colorGroup.setName("color");
        colorGroup.setFieldLabel(AppGlobal.getConstants().color_depth());
        colorGroup.setSelectionRequired(true);
        colorGroup.add(color); 
        colorGroup.add(grayscale);
        panel.add(colorGroup);
        
        final TextField<String> refreshField = new TextField<String>();
        refreshField.setFieldLabel(AppGlobal.getConstants().refresh_interval());
        refreshField.setAllowBlank(false);
        refreshField.setValue("100");
        
        UIUtils.attachHelp(refreshField, "doc/help/agents/desktop_interval.html");
        panel.add(refreshField);
        panel.setLabelWidth(250);
        w.add(panel);
        w.setModal(true);
        w.setButtonAlign(Style.HorizontalAlignment.CENTER);
        
        
        Button okBtn = new Button(AppGlobal.getConstants().ok());
        okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent event)
			{
				// colorAnswer becomes "true" only when the colour radio is chosen; grayscale
				// leaves it "false".
				Radio r = colorGroup.getValue();
				String colorAnswer = "false";
				if(r == color)
					colorAnswer = "true";
				
				int interval = 400;
				try
				{
					String val= UIUtils.getNonNullTrimmedValue(refreshField);
					// The interval must parse as an integer between 50 and 10000 inclusive: "40"
					// is rejected, while "100" (the default) passes. Parse errors are caught and
					// show the same alert. On any error the dialog stays open and doIt is not
					// called.
					interval = Integer.parseInt(val);
					if(interval < 50 || interval > 10000)
					{
						MessageBox.alert(AppGlobal.getConstants().error(),
								AppGlobal.getConstants().positive_interval(), null);
						return;
					}						
				} catch (Exception e) {
					MessageBox.alert(AppGlobal.getConstants().error(),
							AppGlobal.getConstants().positive_interval(), null);
					return;
				}
				doIt(colorAnswer, interval);
				w.hide();
			}
        });
        Button cancelBtn = new Button(AppGlobal.getConstants().cancel());
        cancelBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent event)
			{
				w.hide();
			}
        });
        w.addButton(okBtn);
        w.addButton(cancelBtn);
        w.show();
    }
	
    // Launch remote desktop applet.
	private void doIt(String colorAnswer, int interval) {
		String color = "<PARAM NAME='color' VALUE='" + colorAnswer + "'>";
		Long applet_id = _model.getAgentInfo().getAgentID();
		
		// A cached widget is first removed and the panel re-laid out before it is added again, so
		// the same widget is reinserted rather than appearing twice.
		Html applet = _remoteDesktopApplets.get(applet_id + ":" +colorAnswer);
		if(applet == null)
		{
			applet = new Html("<OBJECT classid='clsid:8AD9C840-" +
					"044E-11D1-B3E9-00805F499D93' width='0' " +
					"height='0' codebase='http://java.sun.com/" +
					"products/plugin/1.4/jinstall-14-win32.cab#Version=1,4,0,0'>" +
					"<PARAM NAME='code' VALUE='com.allarel.remote.controller.ControllerMain'>" + // main class of controller
					"<PARAM NAME='archive' VALUE='desktop/applet.jar'>" + 
					"<PARAM NAME='type' VALUE='application/x-java-applet;version=1.4'>" +
					"<PARAM NAME='id' VALUE='" + applet_id + "'>" +
					"<PARAM NAME='" + "interval" +"' VALUE='"+ interval + "'>" +
					color +
					"<COMMENT>" +
					"   <EMBED type='application/x-java-applet;version=1.4' width='0' height='0'" +
					"   code='com.allarel.remote.controller.ControllerMain'" +
					"   archive='desktop/applet.jar'" +
					"   id='" + applet_id + "' " + "color" +
					"='" + colorAnswer + "' " + "interval" +"='"+ interval + "' " +
					"   pluginspage='http://java.sun.com/j2se/1.4/download.html'>" +
					"       <NOEMBED>Your browser does not support Java 2 SDK, Standard Edition v 1.4! " +
					"       </NOEMBED>" +
					"   </EMBED>" +
					" </COMMENT>" +
					"</OBJECT>");
			_remoteDesktopApplets.put(applet_id + ":" +colorAnswer, applet);
		}
		else
		{
			((MainPanel)RootPanel.get().getWidget(0)).remove(applet);
			((MainPanel)RootPanel.get().getWidget(0)).layout();
		}
		((MainPanel)RootPanel.get().getWidget(0)).add(applet);
		((MainPanel)RootPanel.get().getWidget(0)).layout();
	}
}
