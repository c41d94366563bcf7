/*
 * Builds the customer preferences panel for the site title, logo and header colors, with a preview
 * strip whose background and text color follow the two color pickers as they change. applySettings
 * saves at once when no logo file is chosen. Otherwise it submits a multipart upload form and, on
 * Submit, fetches the uploaded attachments before saving. saveSettings writes the title, the logo
 * name and any changed colors into the AppGlobal customer objects and sends them to
 * updateCustomerSiteData. On "succeed", applyCallback uses the "colorChange" data flag set in
 * saveSettings to choose between a full header refresh and a logo and title refresh.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.data.Attach;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ColorPicker;
import com.fentenia.web.client.comm.PrefPanel;

import java.util.ArrayList;

public class PrefSitePanel extends PrefPanel {

	/**
	 * Read again by saveSettings and applyCallback, so its value at save time is what gets stored
	 * and shown as the window title.
	 */
	private TextField<String> titleField;
	
	/**
	 * Its value decides the path in applySettings: null saves directly, anything else goes through
	 * the form upload first.
	 */
	private FileUploadField uploadField;
	
	/**
	 * Multipart POST form that carries the file field; its action gains a query suffix on the
	 * first apply that has a file.
	 */
	private FormPanel frmPanel;
	
	/**
	 * Holds the chosen header background; saveSettings compares it with the stored value to detect
	 * a change.
	 */
	private ColorPicker bgColorPicker;
	
	private ColorPicker fontColorPicker;
	
	public PrefSitePanel() {
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
		
		setScrollMode(Style.Scroll.AUTO);
		
		FieldSet titleFieldSet = new FieldSet();
		FormLayout titleFrmLayout = new FormLayout(FormPanel.LabelAlign.TOP);
		titleFrmLayout.setDefaultWidth(250);
		titleFieldSet.setLayout(titleFrmLayout);
		titleFieldSet.setHeadingHtml(AppGlobal.getAppConstants().txtAppTitle());
		titleFieldSet.setStyleAttribute("margin", "20px");
		
		titleField = new TextField<String>();
		titleField.setLabelSeparator("&nbsp;");
		titleFieldSet.add(titleField);
		
		// Only a non-blank stored title pre-fills the field, so a whitespace-only title leaves it
		// empty.
		String title = AppGlobal.getCustomer().getTitle();
		if (title != null && title.trim().length() > 0)
			titleField.setValue(title);
		
		add(titleFieldSet);
		
		FieldSet logoFieldSet = new FieldSet();
		FormLayout logoFrmLayout = new FormLayout(FormPanel.LabelAlign.TOP);
		logoFrmLayout.setDefaultWidth(250);
		logoFieldSet.setLayout(logoFrmLayout);
		logoFieldSet.setHeadingHtml(AppGlobal.getAppConstants().customLogo());
		logoFieldSet.setStyleAttribute("margin", "20px");
		
		final LayoutContainer logoContainer = new LayoutContainer();
		logoContainer.setHeight(45);
		logoContainer.setStyleName("logo-container");
		
		String fontColor = AppGlobal.getPrefCustomer().getPrefCustomerSettings().getHeaderFontColor();
		String backgroundColor = AppGlobal.getPrefCustomer().getPrefCustomerSettings().getHeaderBackgroundColor();
		// The preview starts from the stored header background, the same value the picker is set
		// to further down.
		logoContainer.setStyleAttribute("backgroundColor", backgroundColor);
		
		Image img = new Image();
		// A non-blank stored logo name is loaded from ./data/, while a null or blank one falls
		// back to the default image.
		if (AppGlobal.getCustomer().getLogo() != null && AppGlobal.getCustomer().getLogo().trim().length() > 0)
			img.setUrl("./data/" + AppGlobal.getCustomer().getLogo());
		else
			img.setUrl("./img/hd/logo.png");
		img.setHeight("35px");
		logoContainer.add(img);
		
		final Html text = new Html(AppGlobal.getAppConstants().textColor());
		text.setStyleName("span");
		text.setStyleName("app-header-text");
		// With a null stored font color, no inline color is set and the preview text keeps its
		// stylesheet color.
		if (fontColor != null)
			text.setStyleAttribute("color", fontColor);
		text.setStyleAttribute("float", "right");
		text.setStyleAttribute("margin", "8px");
		logoContainer.add(text);
		
		logoFieldSet.add(logoContainer);
		logoFieldSet.add(new Html("<div style=\"height:10px;overflow:hidden\">&nbsp;</div>"));
		
		frmPanel = new FormPanel();
		frmPanel.setHeaderVisible(false);
		frmPanel.setBorders(false);
		frmPanel.setBodyBorder(false);
		frmPanel.setAction(AppGlobal.getBaseURL() + "MainServlet.hd");
		frmPanel.setMethod(FormPanel.Method.POST);
		// Multipart encoding is required for the browser to send the file chosen in the upload
		// field.
		frmPanel.setEncoding(FormPanel.Encoding.MULTIPART);
		
		uploadField = new FileUploadField();
		// Name under which the file part is posted in the multipart request.
		uploadField.setName("custom_logo");
		uploadField.setWidth(150);
		uploadField.setFieldLabel("Logo File");
		frmPanel.setLabelAlign(FormPanel.LabelAlign.TOP);
		frmPanel.setPadding(1);
		
		LayoutContainer main = new LayoutContainer(new ColumnLayout());
		
		LayoutContainer left = new LayoutContainer(new FormLayout(FormPanel.LabelAlign.TOP));
		LayoutContainer center = new LayoutContainer(new FormLayout(FormPanel.LabelAlign.TOP));
		LayoutContainer right = new LayoutContainer(new FormLayout(FormPanel.LabelAlign.TOP));
		
		center.setStyleAttribute("paddingLeft", "5px");
		right.setStyleAttribute("paddingLeft", "5px");
		
		// Fractions 0.4, 0.3 and 0.3 sum to 1, so the three columns share the full row width.
		main.add(left, new ColumnData(.4));
		main.add(center, new ColumnData(.3));
		main.add(right, new ColumnData(.3));
		
		left.add(uploadField, new FormData("100%"));
		
		bgColorPicker = new ColorPicker();
		HorizontalPanel hp = new HorizontalPanel();
		hp.add(bgColorPicker);
		Anchor lnkReset = new Anchor(AppGlobal.getAppConstants().reset());
		lnkReset.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				// Reset sets a fixed default color and updates the preview here directly, instead
				// of relying on the color-selected listener.
				bgColorPicker.setColor("#195695");
				logoContainer.setStyleAttribute("backgroundColor", bgColorPicker.getColor());
			}			
		});
		hp.add(new Html("&nbsp;"));
		hp.add(lnkReset, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		AdapterField f = new AdapterField(hp);
		f.setFieldLabel(AppGlobal.getAppConstants().backgroundColor());
		center.add(f, new FormData("100%"));
		// Initialising the picker to the stored color means saveSettings sees no change unless the
		// user picks or resets a color.
		bgColorPicker.setColor(backgroundColor);
		bgColorPicker.addColorSelectedListener(new Listener<ComponentEvent>(){
			@Override
			public void handleEvent(ComponentEvent componentEvent) {
				logoContainer.setStyleAttribute("backgroundColor", bgColorPicker.getColor());
			}
		});
		
		fontColorPicker = new ColorPicker();
		hp = new HorizontalPanel();
		hp.add(fontColorPicker);
		lnkReset = new Anchor(AppGlobal.getAppConstants().reset());
		lnkReset.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				fontColorPicker.setColor("#FFFFFF");
				text.setStyleAttribute("color", fontColorPicker.getColor());
			}			
		});
		hp.add(new Html("&nbsp;"));
		hp.add(lnkReset, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		f = new AdapterField(hp);
		f.setFieldLabel(AppGlobal.getAppConstants().textColor());
		right.add(f, new FormData("100%"));
		// Same pattern as the background picker: stored value first, then a listener that keeps
		// the preview text color in step.
		fontColorPicker.setColor(fontColor);
		fontColorPicker.addColorSelectedListener(new Listener<ComponentEvent>(){
			@Override
			public void handleEvent(ComponentEvent componentEvent) {
				text.setStyleAttribute("color", fontColorPicker.getColor());
			}
		});
		
		frmPanel.add(main);
		logoFieldSet.add(frmPanel);
		
		add(logoFieldSet);
	}
	
	@Override
	public void applySettings() {
		String logo = uploadField.getValue();
		// A null value means no file was chosen, so the logo is left unchanged and the settings
		// are saved right away.
		if (logo == null) {
			saveSettings(null);
		} else {
			String actionStr = frmPanel.getAction();
			// The check stops the suffix from being added twice on a repeated apply, which would
			// otherwise give "...MainServlet.hd?_utp=logo?_utp=logo".
			if (actionStr.indexOf("?_utp=logo") < 0) {
				actionStr = actionStr + "?" + "_utp" + "=" + "logo";
				frmPanel.setAction(actionStr);
			}
			
			// The upload result is not read from the form response; uploadCallback queries the
			// service once the form reports Submit.
			frmPanel.addListener(Events.Submit, new Listener<FormEvent>() {
				@Override
				public void handleEvent(FormEvent formEvent) {
					uploadCallback();
				}				
			});
			
			frmPanel.submit();
		}
		
	}
	
	private void saveSettings(String logo) {
		String title = titleField.getValue();
		// A blank or null title leaves the customer's current title in place.
		if (title != null && title.trim().length() > 0) {
			AppGlobal.getCustomer().setTitle(title);
		}
		
		// A null logo keeps the current logo, for example on the direct-save path from
		// applySettings.
		if (logo != null) {
			AppGlobal.getCustomer().setLogo(logo);
		}
		
		boolean colorChanged = false;
		// A color is written only when it is non-null and differs from the stored one; with stored
		// "#195695" and picker "#195695", nothing changes.
		if (bgColorPicker.getColor() != null && !bgColorPicker.getColor().equals(
				AppGlobal.getPrefCustomer().getPrefCustomerSettings().getHeaderBackgroundColor())) {
			AppGlobal.getPrefCustomer().getPrefCustomerSettings().setHeaderBackgroundColor(bgColorPicker.getColor());
			colorChanged = true;
		}
		if (fontColorPicker.getColor() != null && !fontColorPicker.getColor().equals(
				AppGlobal.getPrefCustomer().getPrefCustomerSettings().getHeaderFontColor())) {
			AppGlobal.getPrefCustomer().getPrefCustomerSettings().setHeaderFontColor(fontColorPicker.getColor());
			colorChanged = true;
		}
		
		if (colorChanged) {
			// The flag is kept as component data so that applyCallback, which runs later from the
			// async success handler, can read it.
			setData("colorChange", "true");
			applyGlobalSettings(PrefGlobal.PREF_CUSTOMER_SETTINGS);
		}
		
		// Sends the whole customer object; a reply other than "succeed" only raises an alert and
		// skips applyCallback.
		ServiceProvider.getInstance().getMainService().updateCustomerSiteData(
				AppGlobal.getCustomer(), new LogoutCallback<String>() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(String s) {
						if ("succeed".equals(s)) {
							applyCallback();
						} else {
							AppGlobal.alert("Failed to save settings.");
						}
					}
				});

	}
	
	@Override
	protected void applyCallback() {
		// A color change refreshes the whole header. Otherwise the logo is refreshed only when a
		// file was chosen, and the window title is set only when it is non-blank.
		if ("true".equals((String )getData("colorChange"))) {
			HelpDesk.getMainPanel().refreshHeader();
		} else {
			if (uploadField.getValue() != null)
				HelpDesk.getMainPanel().refreshLogo();
			if (titleField.getValue() != null && titleField.getValue().trim().length() > 0)
				Window.setTitle(titleField.getValue());
		}
	}
	
	/**
	 * Runs after the form submit and asks the service for the uploaded attachments, then saves
	 * using the first attachment's name as the new logo.
	 */
	private void uploadCallback() {
		ServiceProvider.getInstance().getMainService().submitAttachCallback(
				new LogoutCallback<ArrayList<Attach>>() {

					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(ArrayList<Attach> attaches) {
						// An empty list saves nothing and shows no alert; only a null list reports
						// the upload as failed.
						if (attaches != null && attaches.size() > 0) {
							Attach attach = attaches.get(0);
							saveSettings(attach.getName());
						} else if (attaches == null) {
							AppGlobal.alert(AppGlobal.getAppConstants().uploadFileFailed());
						}
					}
					
				});
	}
}
