/*
 * Static client-side helpers for GXT widgets: trimming text-field input, logging to the browser
 * console, keeping a paging toolbar on a valid page, relabelling one toolbar item, and adding help
 * controls. Every help control ends in showHelp, whatever widget it is attached to. showHelp opens
 * a new modal dialog that loads the given help URL. The Field variants work in one of two ways:
 * one injects a help image after render and catches clicks on it through the field's own click
 * listener, the other wraps the field and an icon button inside an AdapterField.
 */
package com.common.client.ui;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.core.XDOM;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.Loader;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ComponentPlugin;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.Header;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Widget;

public class UIUtils {
    /**
     * Date only, with a four-digit year and two-digit month and day joined by hyphens; no time
     * part is kept.
     */
    public static final DateTimeFormat DATE_FORMAT = DateTimeFormat.getFormat("yyyy-MM-dd"); //NON-NLS

    /**
     * Never returns null. An empty field gives "" and "  abc " gives "abc", so callers can test
     * the length without a null check.
     */
    public static String getNonNullTrimmedValue(TextField<String> text) {
        String val = text.getValue();
        if (val == null) return "";
        return val.trim();
    }

    /**
     * JSNI body that writes through the top window object ($wnd), so it needs a console object to
     * exist in the browser or the call fails in JavaScript.
     */
    public native static void log(String message) /*-{
        $wnd.console.log(message);
    }-*/;

    // if the active page is beyond the last page, flip to first page
    public static void fixPaging(final PagingToolBar toolbar, PagingLoader loader) {
        // The listener stays on the loader and runs after every load. Example: the user is on page
        // 5 and a reload leaves 2 pages, so 2 < 5 and first() is called. That loads page 1, where
        // the check no longer fires.
        loader.addListener(Loader.Load, new Listener<LoadEvent>() {
            public void handleEvent(LoadEvent event) {
                if (toolbar.getTotalPages() < toolbar.getActivePage())
                    toolbar.first(); // flip to first page
            }
        });
    }

    public static void setRefreshButtonText(PagingToolBar pagingToolBar) {
        // Only the item at index 10, the eleventh item, is touched, and only when the toolbar
        // holds more than 10 items and that item is a Button. Adding or removing items ahead of it
        // changes which item gets the text.
        if (pagingToolBar.getItemCount() > 10) {
            Component item = pagingToolBar.getItem(10);
            if (item instanceof Button) {
                ((Button)item).setText(CommonConstants.INSTANCE.refresh());
            }
        }       
    }
    
	/**
	 * The help image is plain markup inside the field's element, not a widget of its own, so its
	 * click is caught by the field itself and filtered by the event target.
	 */
	public static void attachHelp(final Field field, final String helpUrl) {
		ComponentPlugin plugin = new ComponentPlugin() {
			public void init(Component component) {
				// Waiting for Render is needed because el() has no DOM element before the field is
				// rendered.
				component.addListener(Events.Render, new Listener<ComponentEvent>() {
					public void handleEvent(ComponentEvent be) {
						String style = "helpIcon";
						// height of label is different with combobox
						if (field instanceof ComboBox)
							style = "helpIcon4Combo";
						El elem = be.getComponent().el();
                                                // javascript:void(0) keeps the link from navigating;
                                                // the img class is the marker that the click filter
                                                // below tests for.
                                                elem.appendChild(XDOM
                                                        .create("<a href='javascript:void(0)' class=\""
                                                                + style
                                                                + "\"><img class=\"icon-link-help-button\" src='img/question.jpeg'/></a>"));
                                        }
				});
			}
		};
		field.addPlugin(plugin);
		// Without sinking OnClick the field would not receive browser clicks, and the listener
		// below would never fire.
		field.sinkEvents(Events.OnClick.getEventCode());
		field.addListener(Events.OnClick, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent be) {
				// Clicks elsewhere in the field are ignored. The class name must equal the marker
				// exactly, so an image that carries extra classes would not open help.
				if ("IMG".equals(be.getTarget().getNodeName())
						&& "icon-link-help-button".equals(be.getTarget()
								.getClassName())) {
					showHelp(helpUrl);
				}
			}
		});
	}
	
    /**
     * The caller adds the returned adapter to the form instead of the field. The field sits in the
     * left cell of a full-width table and a centered 16px icon button in the right cell. The
     * adapter takes the field's label so the form labels the pair with it.
     */
    public static AdapterField createHelpField(final Field field, final String helpURL) {
        HorizontalPanel hp = new HorizontalPanel();
        hp.add(field);
        IconButton iconButton = new IconButton("icon-btn-online-help", new SelectionListener<IconButtonEvent>() {
            @Override
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                showHelp(helpURL);
            }
        });

        hp.setTableWidth("100%");
        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("16px");
        hp.add(iconButton, td);

        AdapterField adf = new AdapterField(hp);
        adf.setFieldLabel(field.getFieldLabel());
        return adf;
    }

    public static void attachHelp(HorizontalPanel hp, final String helpURL) {
        // The help tool is appended after whatever the panel already holds.
        ToolButton iconButton = new ToolButton("x-tool-help", new SelectionListener<IconButtonEvent>() {
            @Override
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                showHelp(helpURL);
            }
        });

        hp.add(iconButton);
    }
    
    public static void attachHelp(LayoutContainer hp, final String helpURL) {
        // Same as the HorizontalPanel form but for any LayoutContainer; the container's layout
        // decides where the appended tool sits.
        ToolButton iconButton = new ToolButton("x-tool-help", new SelectionListener<IconButtonEvent>() {
            @Override
            public void componentSelected(IconButtonEvent iconButtonEvent) {
                showHelp(helpURL);
            }
        });

        hp.add(iconButton);
    }

    public static void attachHelp(final Dialog dlg, final String helpUrl) {
        // Puts the help tool into the dialog's title bar by delegating to the Header form.
        attachHelp(dlg.getHeader(),helpUrl);
    }

    public static void attachHelp(final Header header, final String helpUrl) {
        header.addTool(new ToolButton("x-tool-help", new SelectionListener<IconButtonEvent>() {
            public void componentSelected(IconButtonEvent buttonEvent) {
                showHelp(helpUrl);
            }
        }));
    }

    public static void attachHelp(ToolBar toolbar, final String helpUrl) {
        // The fill item takes up the free width, so the help button added next ends up at the
        // right end of the toolbar.
        toolbar.add(new FillToolItem());
        toolbar.add(new ToolButton("x-tool-help", new SelectionListener<IconButtonEvent>() {
            public void componentSelected(IconButtonEvent buttonEvent) {
                showHelp(helpUrl);
            }
        }));
    }

    /**
     * Builds a new dialog on each call, so repeated clicks open separate windows. The dialog is
     * modal, 800 by 600 and maximizable, and loads helpUrl as its content. Its single Close button
     * hides it because hide-on-button-click is on.
     */
    public static void showHelp(String helpUrl) {
        final Dialog dialog = new Dialog();
        dialog.setIconStyle("icon-btn-help");
        dialog.setBodyBorder(false);
        dialog.setButtons(Dialog.CLOSE);
        dialog.setStyleName("help-panel");
        dialog.setButtonAlign(Style.HorizontalAlignment.CENTER);
        dialog.setHeadingHtml("Help Center");
        dialog.setUrl(helpUrl);
        dialog.setHideOnButtonClick(true);
        dialog.setModal(true);
        dialog.setSize(800,600);
        dialog.setMaximizable(true);
        dialog.show();
    }
}
