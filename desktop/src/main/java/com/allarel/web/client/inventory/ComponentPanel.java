/*
 * Shows one inventory component as a four-column table of property rows, under a header holding
 * the component's escaped name. The constructor first fills the search set and the top, center and
 * bottom key maps through overridable init methods. createContent then sorts the component's
 * properties into those maps and writes one row for each entry that has a value, followed by a row
 * for each additional property. Additional-property rows get edit and remove tool buttons, and the
 * header's plus tool adds new ones; each of these calls the inventory service and changes the
 * table only when its callback reports true.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.Component;
import com.allarel.inventory.ComponentProperty;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.PropertyPanel;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.SearchLinkButton;
import com.allarel.web.client.search.listener.HyperlinkListener;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class ComponentPanel extends ContentPanel {

    protected static final String NO_DATA_SIGN = "- -";

    /**
     * Property names whose non-blank values are shown as search links instead of plain labels;
     * filled by initSearchProperties.
     */
    protected HashSet<String> _searchProperty = new HashSet<>();

    /**
     * Top, center and bottom entries merged in display order; built by putPropertiesToPanel.
     */
    private LinkedHashMap<String, Serializable> _inherentProperties = new LinkedHashMap<>();

    /**
     * Keys declared by initOrderedTopProperties map to null until addInheritProperty stores a
     * value; a key still null at render time gets no row.
     */
    private LinkedHashMap<String, Serializable> _topOrderedProperties = new LinkedHashMap<>();

    /**
     * Holds every component property not declared in top or bottom, after any keys a subclass
     * declares here, in the order the component's map yields them.
     */
    private LinkedHashMap<String, Serializable> _centerOrderedProperties = new LinkedHashMap<>();

    private LinkedHashMap<String, Serializable> _bottomOrderedProperties = new LinkedHashMap<>();

    protected Component _component;

    /**
     * Passed to each HyperlinkListener created for a search link.
     */
    protected DeviceDetailsWindow _detailsWindow;


    protected void initSearchProperties() {
        _searchProperty.add("MANUFACTURER");
        _searchProperty.add("STATUS");
    }

    protected void initOrderedTopProperties() {
        LinkedHashSet<String> orderedProperties = new LinkedHashSet<>();
        orderedProperties.add("MANUFACTURER");
        setOrderedTopProperties(orderedProperties);
    }

    protected void initOrderedCenterProperties() {
        //child should override this method
    }

    protected void initOrderedBottomProperties() {
        LinkedHashSet<String> orderedProperties = new LinkedHashSet<>();
        orderedProperties.add("DESCRIPTION");
        orderedProperties.add("STATUS");
        setOrderedBottomProperties(orderedProperties);
    }

    /**
     * Fixed top, center, bottom order; each setter clears only its own map, so an override
     * replaces just its own section.
     */
    private void initOrderedProperties() {
        initOrderedTopProperties();
        initOrderedCenterProperties();
        initOrderedBottomProperties();
    }

    protected void clearOrderedTopProperties() {
        _topOrderedProperties.clear();
    }

    protected void clearOrderedBottomProperties() {
        _bottomOrderedProperties.clear();
    }

    protected void clearCenterOrderedProperties() {
        _centerOrderedProperties.clear();
    }

    /**
     * Each key is stored with a null value so its position exists before any value arrives; a
     * LinkedHashMap keeps the first insertion position when a later put replaces the value.
     */
    protected void setOrderedTopProperties(LinkedHashSet<String> topProperties) {
        clearOrderedTopProperties();
        for (String key : topProperties) {
            _topOrderedProperties.put(key, null);
        }
    }

    protected void setOrderedCenterProperties(LinkedHashSet<String> centerProperties) {
        clearCenterOrderedProperties();
        for (String key : centerProperties) {
            _centerOrderedProperties.put(key, null);
        }
    }

    protected void setOrderedBottomProperties(LinkedHashSet<String> bottomProperties) {
        clearOrderedBottomProperties();
        for (String key : bottomProperties) {
            _bottomOrderedProperties.put(key, null);
        }
    }


    /**
     * Both init calls must come before createContent, which reads the search set and the three
     * maps. Because they run inside this constructor, a subclass override executes before the
     * subclass's own field initializers.
     */
    public ComponentPanel(Component comp, DeviceDetailsWindow w) {
        _component = comp;
        _detailsWindow = w;
        initSearchProperties();
        initOrderedProperties();
        createContent();
    }

    public void createContent() {

        // Four columns per row: name, colon, value panel, and either an empty label or the edit
        // and remove buttons, so each property fills exactly one table row.
        TableLayout tl = new TableLayout(4);
        tl.setCellSpacing(10);
        tl.setWidth("100%");

        setLayout(tl);
        setHeadingHtml(SafeHtmlUtils.htmlEscape(String.valueOf(_component.getName())));
        setScrollMode(Style.Scroll.AUTOX);

        // Sorting must happen before putPropertiesToPanel, which renders from the maps.
        addInheritProperties();

        putPropertiesToPanel();
        // Plus tool: opens an empty property dialog. The window hides as soon as the add request
        // is sent, and the row is appended only if the service answers true.
        getHeader().addTool(new ToolButton("x-tool-plus", new SelectionListener<IconButtonEvent>() {
            @Override
            public void componentSelected(IconButtonEvent event) {
                final PropertyPanel<String> p = new PropertyPanel<>(null, null);
                final Window w = createPropertyWindow(p);
                p.setOKActioin(new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent event) {

                        final String name = p.getName();
                        final String value = p.getValue();
                        final ComponentProperty property = new ComponentProperty();
                        property.setComponentID(_component.getId());
                        property.setName(name);
                        property.setValue(value);
                        ServiceProvider.getInstance().getInventoryService().addComponentProperty(property, new LogoutCallback<Boolean>() {
                            @Override
                            public void doSuccess(final Boolean result) {
                                if (result) {
                                    addAdditionalProperty(name, value);
                                }
                            }
                        });
                        w.hide();
                    }
                });
                w.show();

            }
        }));

    }

    /**
     * Top is checked before bottom, and any other key lands in center. With the defaults, STATUS
     * goes to bottom, MANUFACTURER to top, and an undeclared key such as CPU to center.
     */
    protected void addInheritProperty(String key, Serializable value) {
        if (_topOrderedProperties.containsKey(key)) {
            _topOrderedProperties.put(key, value);
        } else if (_bottomOrderedProperties.containsKey(key)) {
            _bottomOrderedProperties.put(key, value);
        } else {
            _centerOrderedProperties.put(key, value);
        }
    }

    protected void addInheritProperties() {
        Map<String, Serializable> properties = _component.getProperties();
        for (Map.Entry<String, Serializable> entry : properties.entrySet()) {
            String name = entry.getKey();
            // Values are turned into strings here, so the maps hold text from this point on.
            String value = entry.getValue().toString();
            addInheritProperty(name, value);
        }

    }

    /**
     * Blank means empty after trim. For example, MANUFACTURER with "  " returns the localized
     * "unknown" text, STATUS with "" returns "- -", and "Active" is returned unchanged.
     */
    protected String adjustAndGetPropertyValue(String propertyName, String propertyValue) {
        if ("MANUFACTURER".equals(propertyName)
                && propertyValue.trim().length() == 0) {
            return AppGlobal.getString("unknown");
        } else if (propertyValue.trim().length() == 0) {
            return "- -";

        } else {
            return propertyValue;
        }
    }

    /**
     * Returns an empty label that fills the slot after the value; because it is protected, a
     * subclass can return unit text instead.
     */
    protected Label getValueUnitLabel(String name, String value) {

        return new Label();

    }

    protected void putPropertiesToPanel() {

        //append keys to inherentProperties in properties
        _inherentProperties.putAll(_topOrderedProperties);
        _inherentProperties.putAll(_centerOrderedProperties);
        _inherentProperties.putAll(_bottomOrderedProperties);

        // Declared keys that never received a value still hold null and are skipped. For example,
        // with component properties CPU and STATUS, MANUFACTURER and DESCRIPTION are skipped and
        // the rows read CPU, then STATUS.
        for (Map.Entry<String, Serializable> entry : _inherentProperties.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String name = entry.getKey();
            String value = entry.getValue().toString();

            addInnerProperty(name, value);

        }

        // Additional properties follow the inherent ones and get their raw names plus edit and
        // remove buttons.
        for (Map.Entry<String, Serializable> entry : _component.getAdditionalProperties().entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue().toString();

            addAdditionalProperty(name, value);

        }


    }


    private Widget getPropertyValueComponent(final String name, final String value, boolean showButton) {

        final String displayValue = adjustAndGetPropertyValue(name, value);

        // The check uses the raw value, so a blank value never becomes a link even though it
        // displays a placeholder; the link also carries the raw value rather than the display
        // text. Every call shown passes false for showButton.
        if (!showButton && _searchProperty.contains(name) && value.trim().length() != 0) {

            final SearchLinkButton linkBtn = new SearchLinkButton(name, value);
            HyperlinkListener hyperAction = new HyperlinkListener(_component, _detailsWindow);
            linkBtn.addClickHandler(hyperAction);
            return linkBtn;
        }
        return new Label(displayValue);
    }

    /**
     * Pairs the value widget with the unit label; removal later deletes this panel by taking the
     * value label's parent.
     */
    private HorizontalPanel createPropertyValueDisplayPanel(Widget valueLabel, Label valueUnitLabel) {
        HorizontalPanel valuePanel = new HorizontalPanel();
        valuePanel.setSpacing(6);
        valuePanel.setBorders(false);
        valuePanel.add(valueLabel);
        valuePanel.add(valueUnitLabel);
        return valuePanel;
    }

    private void addInnerProperty(String name, String value) {

        // The display name is looked up with the lower-cased key, so MANUFACTURER uses the entry
        // "manufacturer".
        final Label nameLabel = new Label(AppGlobal.getString(name.toLowerCase()));

        final Label quoteLabel = new Label(":");

        add(nameLabel);
        add(quoteLabel);
        add(createPropertyValueDisplayPanel(getPropertyValueComponent(name, value, false), getValueUnitLabel(name, value)));
        // The empty fourth cell keeps the next row starting in column one.
        add(new Label());
        layout();
    }

    /**
     * Used both during the first render and after a successful add; the name is shown as given,
     * with no localized lookup.
     */
    private void addAdditionalProperty(final String name, final String value) {
        final Label nameLabel = new Label(name);
        final Label quoteLabel = new Label(":");
        final LabelField valueLabel = new LabelField(value);
        // Shown as text, so markup in a value is not run.
        valueLabel.setUseHtml(false);

        add(nameLabel);
        add(quoteLabel);
        add(createPropertyValueDisplayPanel(valueLabel, getValueUnitLabel(name, value)));

        final HorizontalPanel buttonPanel = createButtonPanel(nameLabel, quoteLabel, valueLabel);

        // Right-aligns the buttons in the fourth column.
        TableData tableData = new TableData();
        tableData.setHorizontalAlign(Style.HorizontalAlignment.RIGHT);
        add(buttonPanel, tableData);
        layout();
    }


    private HorizontalPanel createButtonPanel(Label nameLabel, Widget quoteLabel, LabelField valueLabel) {
        final HorizontalPanel buttonPanel = new HorizontalPanel();

        final ToolButton editButton = createEditButton(nameLabel, valueLabel);
        buttonPanel.add(editButton);

        final ToolButton removeButton = createRemoveButton(nameLabel, quoteLabel, valueLabel, buttonPanel);

        buttonPanel.add(removeButton);
        return buttonPanel;
    }

    private ToolButton createEditButton(Label nameLabel, LabelField valueLabel) {
        final Label name = nameLabel;
        final LabelField value = valueLabel;
        ToolButton editButton = new ToolButton("x-tool-gear");
        editButton.addSelectionListener(new SelectionListener<IconButtonEvent>() {
            @Override
            public void componentSelected(IconButtonEvent event) {
                // Prefills the dialog with the current text, using an empty string when the label
                // holds no value. The name field is disabled so only the value can change, and the
                // name sent is the one shown.
                final PropertyPanel<String> p = new PropertyPanel<>(name.getText(), value.getValue() == null ? "" : value.getValue().toString());
                p.setNameFieldEnabled(false);
                p.focusValueField();
                final Window w = createPropertyWindow(p);
                p.setOKActioin(new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent event) {
                        final String name = p.getName();
                        final String value = p.getValue();
                        final ComponentProperty property = new ComponentProperty();
                        property.setComponentID(_component.getId());
                        property.setName(name);
                        property.setValue(value);
                        ServiceProvider.getInstance().getInventoryService().editComponentProperty(property, new LogoutCallback<Boolean>() {
                            @Override
                            public void doSuccess(Boolean result) {
                                // Only the value label is updated in place; the rest of the row
                                // stays as it is.
                                if (result) {
                                    valueLabel.setValue(value);
                                }
                            }
                        });
                        w.hide();
                    }
                });
                w.show();
            }
        });
        return editButton;
    }

    private ToolButton createRemoveButton(final Label nameLabel, final Widget quoteLabel, final LabelField valueLabel, final Widget button) {
        ToolButton removeButton = new ToolButton("x-tool-close");
        removeButton.addSelectionListener(new SelectionListener<IconButtonEvent>() {
            @Override
            public void componentSelected(IconButtonEvent event) {
                // Nothing is sent unless the confirm dialog's yes button is clicked.
                MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(), new Listener<MessageBoxEvent>() {
                    @Override
                    public void handleEvent(MessageBoxEvent event) {
                        Button btn = event.getButtonClicked();
                        if ("yes".equals(btn.getItemId())) {
                            ComponentProperty property = new ComponentProperty();
                            property.setComponentID(_component.getId());
                            property.setName(nameLabel.getText());
                            Object val = valueLabel.getValue();
                            // A null label value leaves the property value unset instead of
                            // sending a string.
                            if (val != null) {
                                property.setValue(val.toString());
                            }
                            ServiceProvider.getInstance().getInventoryService().removeComponentProperty(property, new LogoutCallback<Boolean>() {
                                @Override
                                public void doSuccess(final Boolean result) {
                                    if (result) {
                                        // All four cells of the row are removed, including the
                                        // value panel reached through the label's parent, so later
                                        // rows stay aligned.
                                        remove(nameLabel);
                                        remove(quoteLabel);
                                        remove(valueLabel.getParent());
                                        remove(button);
                                        layout();
                                    }
                                }
                            });

                        }
                    }
                });
            }
        });
        return removeButton;
    }


    /**
     * Returns a modal, hidden window whose cancel button hides it; callers attach the OK action
     * and call show.
     */
    private Window createPropertyWindow(PropertyPanel propertyPanel) {
        final Window w = new Window();
        w.setHeadingHtml(AppGlobal.getConstants().property());
        w.setWidth(380);
        propertyPanel.setCancelAction(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                w.hide();
            }
        });
        w.add(propertyPanel);
        w.setModal(true);
        return w;
    }


}
