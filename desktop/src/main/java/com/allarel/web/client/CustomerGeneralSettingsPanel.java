/*
 * Builds the customer settings form for the header title, the logo image and the header colors,
 * and saves changes through a chain of asynchronous calls. The color pickers and their reset links
 * update a live header preview (container background and text color) but leave the ClientState
 * customer settings untouched until doSubmit runs. If a logo file was chosen, doSubmit submits the
 * multipart form and then asks the main service for the upload result. Otherwise it goes straight
 * to saveSettings. saveSettings saves changed colors first and only then calls saveLogoTitle,
 * which sends the logo name and title and finally runs the updateSettingsCallback hook.
 */
package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.common.client.ui.CustomerSettings;
import com.common.client.ui.UIUtils;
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
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Attach;
import com.fentenia.web.client.comm.ColorPicker;

import java.util.ArrayList;

public class CustomerGeneralSettingsPanel extends LayoutContainer {
	private TextField<String> _titleField;
	private FileUploadField _logoField;
	private FormPanel _frmPanel;
	/**
	 * Starts false and is set once in uploadLogo, so repeated uploads reuse the single Submit
	 * listener.
	 */
	private boolean _submitListenerAdded = false;
	private ColorPicker bgColorPicker;
	
	private ColorPicker fontColorPicker;
	
	public CustomerGeneralSettingsPanel() {
		buildPanel();
	}
	
	/**
	 * Runs from the constructor, so ClientState must already hold a current customer and customer
	 * settings, since both are dereferenced here.
	 */
	private void buildPanel () {
		setBorders(false);
		setScrollMode(Style.Scroll.AUTO);
		FieldSet titleFieldSet = new FieldSet();
		FormLayout titleFrmLayout = new FormLayout(FormPanel.LabelAlign.TOP);
		titleFrmLayout.setDefaultWidth(250);
		titleFieldSet.setLayout(titleFrmLayout);
		titleFieldSet.setHeadingHtml("Logo/Title");
		titleFieldSet.setStyleAttribute("margin", "20px");
		_titleField = new TextField<String>();
		_titleField.setLabelSeparator("&nbsp;");
		titleFieldSet.add((Widget) _titleField);
		String title = ClientState.getInstance().getCurrentCustomer().getTitle();
		// A blank or whitespace-only stored title leaves the field empty rather than filling it
		// with spaces.
		if (title != null && title.trim().length() > 0)
			_titleField.setValue(title);
		add(titleFieldSet);
		
		FieldSet logoFieldSet = new FieldSet();
		FormLayout logoFrmLayout = new FormLayout(FormPanel.LabelAlign.TOP);
		logoFrmLayout.setDefaultWidth(250);
		logoFieldSet.setLayout(logoFrmLayout);
		logoFieldSet.setHeadingHtml("Custom Logo");
		logoFieldSet.setStyleAttribute("margin", "20px");
		
		final LayoutContainer logoContainer = new LayoutContainer(); 
		logoContainer.setHeight(45);
		logoContainer.setStyleName("logo-container");
		
		// The colors are read once at build time; later changes to the stored settings are not
		// reflected in this panel.
		String fontColor = ClientState.getInstance().getCustomerSettings().getHeaderFontColor();
		String backgroundColor = ClientState.getInstance().getCustomerSettings().getHeaderBackgroundColor();
		logoContainer.setStyleAttribute("backgroundColor", backgroundColor);
		
		// Preview of the header: the customer's uploaded logo, or the default one
		Image img = new Image();
		if (ClientState.getInstance().getCurrentCustomer().getLogo() != null && ClientState.getInstance().getCurrentCustomer().getLogo().trim().length() > 0) {
			// The stored logo value is a file name resolved under ./data/, e.g. "a.png" becomes
			// "./data/a.png".
			img.setUrl("./data/" + ClientState.getInstance().getCurrentCustomer().getLogo());
		} else {
			img.setUrl("./img/hd/logo.png");
		}
		img.setHeight("35px");
		logoContainer.add(img);
		
		final Html text = new Html(AppGlobal.getConstants().textColor());
		text.setStyleName("span");
		text.setStyleName("app-header-text");
		// With no stored font color, the text keeps whatever color its style class gives it.
		if (fontColor != null) 
			text.setStyleAttribute("color", fontColor);
		text.setStyleAttribute("float", "right");
		text.setStyleAttribute("margin", "8px");
		logoContainer.add((Widget) text);
		logoFieldSet.add((Widget) logoContainer);
		
		logoFieldSet.add((Widget) new Html("<div style=\"height:10px;overflow:hidden\">&nbsp;</div>"));
		
		_frmPanel = new FormPanel();
		_frmPanel.setHeaderVisible(false);
		_frmPanel.setBorders(false);
		_frmPanel.setBodyBorder(false);
		// uploadLogo later appends a query parameter to this action, so this base value is what
		// the first upload starts from.
		_frmPanel.setAction(GWT.getHostPageBaseURL() + "MainServlet.hd");
		_frmPanel.setMethod(FormPanel.Method.POST);
		// Multipart encoding is required for the browser to send the chosen file's contents with
		// the POST.
		_frmPanel.setEncoding(FormPanel.Encoding.MULTIPART);

		_logoField = new FileUploadField();	
		// This name is the form part name under which the server receives the uploaded file.
		_logoField.setName("custom_logo");
		_logoField.setWidth(150);
		_logoField.setFieldLabel("Logo File");
		
		_frmPanel.setLabelAlign(FormPanel.LabelAlign.TOP);
		_frmPanel.setPadding(1);
		
		LayoutContainer main = new LayoutContainer(
				new ColumnLayout());
		LayoutContainer left = new LayoutContainer(
				new FormLayout(FormPanel.LabelAlign.TOP));
		LayoutContainer center = new LayoutContainer(
				new FormLayout(FormPanel.LabelAlign.TOP));
		LayoutContainer right = new LayoutContainer(
				new FormLayout(FormPanel.LabelAlign.TOP));
		center.setStyleAttribute("paddingLeft", "5px");
		right.setStyleAttribute("paddingLeft", "5px");
		
		// The column fractions 0.4 + 0.3 + 0.3 add up to the full width: file field on the left,
		// background color in the center, text color on the right.
		main.add(left, new ColumnData(.4));
		main.add(center, new ColumnData(.3));
		main.add(right, new ColumnData(.3));
		left.add(_logoField, new FormData("100%"));
		
		bgColorPicker = new ColorPicker();
		HorizontalPanel hp = new HorizontalPanel();
		hp.add((Widget) bgColorPicker);
		Anchor lnkReset = new Anchor(AppGlobal.getConstants().reset()); 
		
		// Reset restores the default header background color
		lnkReset.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				// Reset changes only the picker and the preview; the stored setting changes on
				// submit, and only if this value differs from it.
				bgColorPicker.setColor("#195695");
				logoContainer.setStyleAttribute("backgroundColor", bgColorPicker.getColor());
			}
		});
		
		hp.add((Widget) new Html("&nbsp;"));
		hp.add(lnkReset, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		AdapterField f = new AdapterField(hp);
		f.setFieldLabel(AppGlobal.getConstants().backgroundColor());
		center.add(f, new FormData("100%"));
		bgColorPicker.setColor(backgroundColor);
		bgColorPicker.addColorSelectedListener(new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent componentEvent) {
				// Only the preview is updated here; saveSettings reads the picker later to decide
				// whether to save.
				logoContainer.setStyleAttribute("backgroundColor", bgColorPicker.getColor());
			}
		});
		
		fontColorPicker = new ColorPicker();
		hp = new HorizontalPanel();
		hp.add((Widget) fontColorPicker);
		lnkReset = new Anchor(AppGlobal.getConstants().reset());
		
		// Reset restores the default header font color
		lnkReset.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				// Like the background reset, this touches only the picker and the preview text,
				// not ClientState.
				fontColorPicker.setColor("#FFFFFF");
				text.setStyleAttribute("color", fontColorPicker.getColor());
			}
		});
		
		hp.add((Widget) new Html("&nbsp;"));
		hp.add(lnkReset, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		f = new AdapterField(hp);
		f.setFieldLabel(AppGlobal.getConstants().textColor());
		right.add(f, new FormData("100%"));
		fontColorPicker.setColor(fontColor);
		fontColorPicker.addColorSelectedListener(new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent componentEvent) {
				text.setStyleAttribute("color", fontColorPicker.getColor());
			}
		});

	
		_frmPanel.add((Widget) main);
		logoFieldSet.add((Widget) _frmPanel);
		add(logoFieldSet);
	}
	
	/**
	 * The title is written into the ClientState customer immediately, before any server call
	 * succeeds; a blank field keeps the previous title.
	 */
	public void doSubmit() {
		String title = UIUtils.getNonNullTrimmedValue(_titleField);
		if (title.length() > 0)
			ClientState.getInstance().getCurrentCustomer().setTitle(title);
		
		// The upload field's value is the chosen file name, so an empty value means no file was
		// picked and the upload step is skipped.
		String logo = UIUtils.getNonNullTrimmedValue(_logoField);
		if (logo.length() > 0)
			uploadLogo();
		else
			saveSettings(null);
	}
	
	private void uploadLogo () {
		// The indexOf check keeps the parameter from being appended twice, so a second upload
		// still posts to ".../MainServlet.hd?_utp=logo".
		if (_frmPanel.getAction().indexOf("?_utp=logo") < 0)
			_frmPanel.setAction(_frmPanel.getAction() + "?_utp=logo");
		// The Submit listener is added only once, so each form response runs submitCallback once.
		if (!_submitListenerAdded) {
			_submitListenerAdded = true;
			_frmPanel.addListener(Events.Submit, new Listener<FormEvent>() {
				public void handleEvent(FormEvent formEvent) {
					CustomerGeneralSettingsPanel.this.submitCallback();
				}
			});
		}
		// Submission is asynchronous; the Submit event fires when the response arrives, and that
		// is when submitCallback runs.
		_frmPanel.submit();
	}
	
	/**
	 * Asks the main service for the attachments stored by the last form post and passes the first
	 * one's name on as the new logo. A null result alerts the user; an empty list ends the chain
	 * without saving colors, logo or title.
	 */
	private void submitCallback () {
		com.fentenia.web.client.ServiceProvider.getInstance().getMainService().submitAttachCallback(new AsyncCallback<ArrayList<Attach>>() {
			public void onFailure(Throwable throwable) {
        		Window.alert(AppGlobal.getConstants().error() + throwable);
			}
			public void onSuccess(ArrayList<Attach> attaches) {
				if (attaches != null && attaches.size() > 0) {
					Attach attach = attaches.get(0);
					saveSettings(attach.getName());
				} else if (attaches == null) {
					Window.alert(AppGlobal.getConstants().failed_to_upload());
				}
			}
		});
	}
	
	/**
	 * Each picker is compared with the stored value, and a changed value is written into
	 * ClientState before the server call. For example, a background picker differing from the
	 * stored background sets colorChanged, so saveCustomerSettings runs first and calls
	 * saveLogoTitle on success. With no change, saveLogoTitle runs directly.
	 */
	private void saveSettings (final String logo) {
		boolean colorChanged = false;
		if (bgColorPicker.getColor() != null && !bgColorPicker.getColor().equals(ClientState.getInstance().getCustomerSettings().getHeaderBackgroundColor())) {
			ClientState.getInstance().getCustomerSettings().setHeaderBackgroundColor(bgColorPicker.getColor());
			colorChanged = true;
		}
		if (fontColorPicker.getColor() != null && !fontColorPicker.getColor().equals(ClientState.getInstance().getCustomerSettings().getHeaderFontColor())) {
			ClientState.getInstance().getCustomerSettings().setHeaderFontColor(fontColorPicker.getColor());
			colorChanged = true;
		}
		
		if (colorChanged) {
			// Marks this panel with a "colorChange" flag that other code can read through getData;
			// nothing here clears it.
			this.setData("colorChange", "true");
			saveCustomerSettings(logo);
		}
		else
			saveLogoTitle(logo);
	}
	
	/**
	 * Calls the server only when there is a new logo name or a non-blank title. Otherwise nothing
	 * is sent and updateSettingsCallback does not run. The title is read again from the field,
	 * trimmed.
	 */
	private void saveLogoTitle (final String logo) {
		boolean updateRequired = false;
		if (logo != null)
			updateRequired = true;
		
		final String appTitle = UIUtils.getNonNullTrimmedValue(_titleField);
		if (appTitle.length() > 0)
			updateRequired = true;

		if (updateRequired) {
			ServiceProvider.getInstance().getMainService().updateCustomerSiteData(logo, appTitle, new AsyncCallback<Boolean>() {
				// A failure here shows an alert; no refresh happens.
				public void onFailure(Throwable throwable) {
					Window.alert(AppGlobal.getConstants().error() + throwable);
				}
				public void onSuccess(Boolean b) {
					// The header and window title are refreshed before the hook runs, so an
					// overriding updateSettingsCallback sees the updated page.
					updateLogoTitle(logo, appTitle);
					updateSettingsCallback();
				}
			});
		}
	}	
	
	private void saveCustomerSettings (final String logo) {
		// Sends the whole settings object held in ClientState, which saveSettings has already
		// changed; a null reply means nothing was applied, and the logo/title step is skipped.
		ServiceProvider.getInstance().getMainService().saveCustomerSettings(ClientState.getInstance().getCustomerSettings(), new AsyncCallback<CustomerSettings>() {
			public void onFailure(Throwable throwable) {
        		Window.alert(AppGlobal.getConstants().error() + throwable );
			}
			public void onSuccess(CustomerSettings settings) {
				if (settings == null)
					Window.alert("Failed to apply customer settings");
				else
					saveLogoTitle(logo);
			}
		});
	}
	
	/**
	 * Empty hook for subclasses; it runs only after updateCustomerSiteData succeeds.
	 */
	protected void updateSettingsCallback () {
	}
	
	/**
	 * The header is rebuilt only when a new logo name arrived; title is the trimmed non-null field
	 * value, so an empty title leaves the browser title as it was.
	 */
	private void updateLogoTitle (String logo, String title) {
		if (logo != null && logo.length() > 0) {
			App.getMainPanel().refreshHeader();
		}
			
		if (title.length() > 0)
			Window.setTitle(title);
	}
}
