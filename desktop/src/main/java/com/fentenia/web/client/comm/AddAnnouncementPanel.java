/*
 * Form for creating or editing an announcement, or for editing the single welcome announcement
 * when the welcome flag is set. The constructor builds a title field, a two-column row of from and
 * to dates, an HTML editor and, outside welcome mode, a visibility checkbox. It then fills them
 * from the given announcement or, in welcome mode with none given, from an asynchronous getWelcome
 * call. doSubmit validates through getAnnouncement, calls updateAnnouncement when an announcement
 * is held and addAnnouncement otherwise, and hands the server's result to the overridable
 * submitCallback. The welcome fetch can set the announcement field after construction, which turns
 * a later submit into an update.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.vellelor.web.shared.Announcement;

import java.util.Date;

public class AddAnnouncementPanel extends FormPanel {
	private TextField<String> titleField;
	private HtmlEditor editor;
	private DateField from;
	private DateField to;
	
	/**
	 * Stays null in welcome mode, so initFields and getAnnouncement both check for null before
	 * touching it.
	 */
	private CheckBox visible;
	
	private static final String formDataWidth = "96%";
	
	/**
	 * Announcement being edited, or null for a new one; its ID is copied into submitted objects,
	 * and whether it is null decides between update and add.
	 */
	private Announcement announcement;
	
	/**
	 * Welcome mode loads the existing welcome announcement when none is passed, and it marks every
	 * submitted announcement with type 1.
	 */
	private boolean welcome;
	
	public AddAnnouncementPanel(Announcement announcement) {
		this(announcement,false);
	}
	
	public AddAnnouncementPanel(Announcement announcement, boolean welcome) {
		setHeaderVisible(false);
		setLabelAlign(LabelAlign.TOP);
		this.announcement = announcement;
		this.welcome = welcome;

		titleField = new TextField<String>();
		titleField.setFieldLabel(AppGlobal.getAppConstants().announcementTitle());
		add(titleField, new FormData(formDataWidth));
		
		editor = new HtmlEditor();
		editor.setFieldLabel(AppGlobal.getAppConstants().announcementContent());
		editor.setHeight(260);
		
		// The date row is added here, before the editor, so the form reads title, dates, editor,
		// checkbox even though the editor is created first; this must also run before initData,
		// which writes into from and to.
		createDateFields();
		add(editor, new FormData(formDataWidth));
		if (!this.welcome) {
			visible = new CheckBox();
			visible.setHideLabel(true);
			visible.setBoxLabel(AppGlobal.getAppConstants().labelVisibleToUser());
			add(visible, new FormData("96%"));
		}
		
		initData();
	}
	
	private void initData() {
		if (announcement == null) {
			if (!welcome) {
				// A new ordinary announcement keeps the defaults from createDateFields: from is
				// today, and both dates are limited to today onward.
				return;
			} else {
				ServiceProvider.getInstance().getMainService().getWelcome(new LogoutCallback<Announcement>() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}
					@Override
					public void doSuccess(Announcement wel) {
						if (wel != null) {
							// The loaded welcome may start before today, so the minimum set on
							// from for a new announcement is cleared before its stored date is
							// written; to keeps today as its minimum.
							from.setMinValue(null);
							// Storing it makes doSubmit take the update path and makes
							// getAnnouncement copy its ID.
							announcement = wel;
							initFields(wel);
						}
					}
				});
			}
		} else {
			initFields(announcement);
		}
	}
	
	private void initFields(Announcement a) {
		titleField.setValue(a.getTitle());
		editor.setValue(a.getContent());
		// Overwrites the today default that createDateFields put into from.
		from.setValue(a.getFrom());
		to.setValue(a.getTo());
		if (visible != null) {
			visible.setValue(Boolean.valueOf(a.visibleToEndUser()));
		}
	}
	
	private void createDateFields() {
		LayoutContainer main = new LayoutContainer(new ColumnLayout());
        main.setLayoutOnChange(true);

        FormLayout l = new FormLayout(LabelAlign.TOP);
        l.setDefaultWidth(230);
        
        LayoutContainer left = new LayoutContainer();
        left.setLayout(l);
        left.setStyleAttribute("paddingRight", "5px");
        
        l = new FormLayout(LabelAlign.TOP);
        
        LayoutContainer right = new LayoutContainer();
        right.setStyleAttribute("paddingLeft", "5px");
        right.setLayout(l);
        
        
        main.add(left, new ColumnData(.5));
        main.add(right, new ColumnData(.5));
        
        from = new DateField();
        // Minimum dates apply only to new announcements; an edited one can keep dates that are
        // already in the past.
        if (announcement == null) {
            from.setMinValue(new Date());
        }
        from.setValue(new Date());
        from.setFieldLabel(AppGlobal.getAppConstants().valid()+" "+AppGlobal.getAppConstants().from());
        
        to = new DateField();
        if (announcement == null) {
            to.setMinValue(new Date());
        }
        to.setFieldLabel(AppGlobal.getAppConstants().to());
        
        left.add(from, new FormData("100%"));
        right.add(to, new FormData("100%"));
        
        add(main, new FormData(formDataWidth));
	}
	
	@Override
	public void onRender(Element element, int index) {
		super.onRender(element, index);
		Widget parent = getParent();
		if (parent instanceof Window) {
			((Window)parent).addListener(Events.Maximize,new Listener<WindowEvent>(){
				public void handleEvent(WindowEvent be) {
					editor.setHeight(480);					
				}
			});
			((Window)parent).addListener(Events.Restore, new Listener<WindowEvent>(){
				public void handleEvent(WindowEvent be) {
					editor.setHeight(260);
				}
			});
		}
	}
	
	private boolean checkFields() {
		String title = titleField.getValue();
		if (title == null || title.trim().length() == 0) {
			AppGlobal.alert("Announcement title required.");
			return false;
		}
		String content = editor.getValue();
		// Content is tested after AppGlobal.stripTags, so editor markup that is empty after
		// stripping and trimming counts as missing content.
		if (content == null || AppGlobal.stripTags(content).trim().length() == 0) {
			AppGlobal.alert("Announcement content required.");
			return false;
		}
		return true;
	}

	public void doSubmit() {
		// Null means validation failed and checkFields has already shown the alert.
		Announcement a = getAnnouncement();
		if (a == null) {
			return;
		}
		if (announcement != null) {
			ServiceProvider.getInstance().getMainService().updateAnnouncement(a, new LogoutCallback<Announcement>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}
				@Override
				public void doSuccess(Announcement announcement) {
					if (announcement != null) {
						submitCallback(announcement);
					} else {
						// A null result is reported with the addFailed text on both the update and
						// the add path.
						AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
					}
				}
			});
		} else {
			ServiceProvider.getInstance().getMainService().addAnnouncement(a, new LogoutCallback<Announcement>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}
				@Override
				public void doSuccess(Announcement announcement) {
					if (announcement != null) {
						submitCallback(announcement);
					} else {
						AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
					}
				}
			});
		}
	}
	
	/**
	 * Does nothing here; override to react to the saved announcement that the server returns.
	 */
	protected void submitCallback(Announcement a) {
	}
	
	public Announcement getAnnouncement() {
		if (!checkFields()) {
			return null;
		}
		Announcement a = new Announcement();
		if (announcement != null) {
			// The copied ID is what identifies the edited record to updateAnnouncement.
			a.setId(announcement.getId());
		}
		if (welcome) {
			// Only welcome announcements get a type set; any other keeps the new object's default
			// type.
			a.setType(1);
		}
		a.setTitle(titleField.getValue());
		a.setContent(editor.getValue());
		a.setFrom(from.getValue());
		a.setTo(to.getValue());
		// Skipped in welcome mode, where the checkbox was never created.
		if (visible != null) {
			a.setVisitToEndUser(visible.getValue());
		}
		return a;
	}
}
