/*
 * Shows one day of the event log as rows under a fixed header that holds a date picker. The
 * constructor builds the header, then the scrolling row container, then loads events for the
 * current date. Picking a date reloads the rows for that date. refreshData empties the container,
 * asks the main service for the day's events, and on success appends one row per event through
 * createEventItem. Each row has a hidden summary block that a link toggles. Plain fields are
 * HTML-escaped and the summary goes through a simple sanitizer, because all of them are put into
 * Html widgets as markup.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.menu.DateMenu;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelLogEvent;

import java.util.ArrayList;
import java.util.Date;

public class EventLogPanel extends ContentPanel {

    /**
     * Holds only the event rows. The header is the panel's top component, so it stays in place
     * while the rows are replaced. Layout-on-change lets rows that are added when the reply
     * arrives be laid out.
     */
    private LayoutContainer container;
    public EventLogPanel(){
        setHeaderVisible(false);
        setLayoutOnChange(true);
        setLayout(new FitLayout());

        createHeader();

        container = new LayoutContainer();
        container.setStyleAttribute("padding", "10px");
        container.setLayoutOnChange(true);
        container.setScrollMode(Style.Scroll.AUTO);
        add(container);

        refreshData(new Date());
    }

    private void refreshData(Date date){
        // Old rows are removed before the request, so a failed or empty reply leaves the list
        // blank.
        container.removeAll();

        ServiceProvider.getInstance().getMainService().getEventLogs(date, new LogoutCallback<ArrayList<ModelLogEvent>>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(ArrayList<ModelLogEvent> modelLogEvents) {
                // A null or empty reply adds nothing and shows no message.
                if (modelLogEvents != null && modelLogEvents.size() > 0){
                    for (ModelLogEvent model : modelLogEvents){
                        createEventItem(model);
                    }
                }
            }
        });
    }

    /**
     * Builds the fixed column header. Its widths are 180px for the date label with the picker
     * button, 120px for the operator, 80px for the action, the rest for the description, and 80px
     * for the More column.
     */
    private void createHeader(){
        final LayoutContainer c = new LayoutContainer();
        c.setStyleAttribute("padding", "3px 10px");
        c.setStyleName("log-header");

        HorizontalPanel hp = new HorizontalPanel();
        hp.setTableWidth("100%");

        // Each cell gets its own new TableData, so setting a width on one cell never alters
        // another cell's settings.
        TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        HorizontalPanel dhp = new HorizontalPanel();
        final Button btnDp = new Button();
        btnDp.setIconStyle("icon-btn-date-picker");
        dhp.add(new Html("Date"), td);
        dhp.add(new Html("&nbsp;"));
        final DateMenu dm = new DateMenu();
        // The button opens the date menu anchored at the button.
        btnDp.addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent buttonEvent) {
				dm.show(btnDp);
			}
		});
        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        dhp.add(btnDp, td);

        // On selection the menu is hidden, and the rows are reloaded for the chosen date.
        dm.addListener(Events.Select, new Listener<MenuEvent>() {
        	public void handleEvent(MenuEvent be) {
        		dm.hide();
        		refreshData(dm.getDate());
        	}
        });
        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("180px");
        hp.add(dhp, td);
        
        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("120px");
        hp.add(new Html("Operator"), td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("80px");
        hp.add(new Html("Action"), td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        hp.add(new Html("Description"), td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("80px");
        hp.add(new Html("More"), td);

        c.add(hp);

        c.setStyleAttribute("borderBottom", "1px solid rgb(225,225,225)");

        hp.setStyleAttribute("fontWeight", "bold");

        setTopComponent(c);
    }

    /**
     * Builds one event row and appends it to the container, so rows appear in the order of the
     * service's list. The summary block starts hidden below the row. The link toggles the block
     * and adds or removes the "expanded" style on the row, keeping the style in step with what is
     * shown.
     */
    private void createEventItem(ModelLogEvent model) {
        final LayoutContainer summary = new LayoutContainer();
        // The summary may carry markup, so it is sanitized rather than escaped, which keeps simple
        // formatting tags.
        summary.add(new Html(sanitize(model.getSummary())));
        summary.setVisible(false);
        summary.setStyleAttribute("padding", "8px");
        summary.setStyleAttribute("marginBottom", "8px");
        summary.setStyleAttribute("backgroundColor", "#FBFBFB");

        final LayoutContainer c = new LayoutContainer();
        c.setStyleName("event-log");

        HorizontalPanel hp = new HorizontalPanel();
        hp.setTableWidth("100%");
        TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("180px");
        // Escaped so characters such as < in the date, user, action or description show literally
        // instead of as markup.
        hp.add(new Html(escape(model.getDate())), td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("120px");
        hp.add(new Html(escape(model.getUser())), td);

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("80px");
        hp.add(new Html(escape(model.getAction())));

        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        hp.add(new Html(escape(model.getDescription())), td);

        Anchor lnk = new Anchor("Summary");
        lnk.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent clickEvent) {
				// Visibility is flipped first, then read back, so the style follows the new state.
				summary.setVisible(!summary.isVisible());
				if (summary.isVisible()){
					c.addStyleName("expanded");
				}
				else{
					c.removeStyleName("expanded");
				}
			}
		});
        td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
        td.setWidth("80px");
        hp.add(lnk, td);

        c.add(hp);
        c.add(summary);

        container.add(c);
    }

    /**
     * Null passes through as null. Otherwise HTML-special characters such as & < > and quotes
     * become entities.
     */
    private static String escape(String text) {
        return text == null ? null : SafeHtmlUtils.htmlEscape(text);
    }

    /**
     * Null passes through as null. Otherwise only a small set of simple formatting tags is kept,
     * and the rest of the markup is escaped.
     */
    private static String sanitize(String html) {
        return html == null ? null : SimpleHtmlSanitizer.sanitizeHtml(html).asString();
    }
}
