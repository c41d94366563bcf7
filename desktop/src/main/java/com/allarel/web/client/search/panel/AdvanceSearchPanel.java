/*
 * Builds an inventory screen for searching devices by hardware component and by property
 * conditions, then shows the matching devices in a paged result panel. Ticking a component
 * checkbox adds that component's cached field set to the component condition column, and unticking
 * removes it. The property button appends one property field per click. The search button, or
 * Enter in any condition field, runs doSearch: it validates the fields, packs them into an
 * AdvanceSearchCondition and builds a result panel, which the inventory panel shows before it
 * loads page one. Subclasses decide what the back link does through doBack.
 */
package com.allarel.web.client.search.panel;

import com.common.client.ui.CommonConstants;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.Device;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.DesktopMessages;
import com.allarel.web.client.GridCreator;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.export.ExportIDGenerator;
import com.allarel.web.client.export.ExportListener;
import com.allarel.web.client.inventory.InventoryContentPanel;
import com.allarel.web.client.inventory.InventoryPanel;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.client.search.PropertySearchCondition;
import com.allarel.web.client.search.field.ComponentSearchField;
import com.allarel.web.client.search.field.PropertiesSearchField;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class AdvanceSearchPanel extends InventoryContentPanel {
    protected InventoryPanel        _inventoryPanel;

    /**
     * Caches one field set per component key, so unticking and re-ticking a checkbox re-adds the
     * same instance along with whatever the user typed in it; entries are never removed.
     */
    private HashMap<String, FieldSet> _fieldSetMap = new HashMap<>();

    /**
     * Its children define the component conditions; validate and wrapAdvanceSearchCondition cast
     * every child to ComponentSearchField, so only those may be added here.
     */
    private LayoutContainer _componentConditionPanel;
    /**
     * Its children are cast to PropertiesSearchField when validating and collecting conditions, so
     * only property fields may be added here.
     */
    private LayoutContainer _propertyConditionPanel;

    /**
     * Default search on item basic info.
     */
    private CheckBox _basicCheckBox;

    public AdvanceSearchPanel(InventoryPanel inventoryPanel) {
        _inventoryPanel = inventoryPanel;
        add(createContent());
        setScrollMode(Style.Scroll.AUTOY);
        this.setButtonAlign(Style.HorizontalAlignment.RIGHT);
        // This must run after createContent, because _basicCheckBox is only assigned inside
        // createOptionsPanel; calling it earlier would throw a NullPointerException.
        _basicCheckBox.setValue(Boolean.TRUE);
    }


    /**
     * Stacks a borderless form header (back link and help) above a row holding the options panel
     * and the condition column; the column stacks component conditions, property conditions and
     * the search button, in that order.
     */
    private LayoutContainer createContent() {
        LayoutContainer content = new LayoutContainer();
        HorizontalPanel panel = new HorizontalPanel();
        panel.setSpacing(10);
        ContentPanel optionPanel = createOptionsPanel();
        VerticalPanel conditionPanel = new VerticalPanel();
        panel.add(optionPanel);
        panel.add(conditionPanel);

        // Checkbox listeners and the property button refer to these panels, but they only run on
        // user action or in the constructor, both after this method has returned.
        _componentConditionPanel = new VerticalPanel();
        _propertyConditionPanel = new VerticalPanel();
        conditionPanel.add(_componentConditionPanel);
        conditionPanel.add(_propertyConditionPanel);

        Button searchBtn = new Button(DesktopConstants.INSTANCE.search());
        searchBtn.setIconStyle("icon-search");
        searchBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                doSearch();
            }
        });
        conditionPanel.add(searchBtn);

        FormPanel fp = new FormPanel();
        fp.add(createBackLink());
        fp.setHeadingHtml(DesktopConstants.INSTANCE.advanced_search());
        UIUtils.attachHelp(fp.getHeader(), "doc/help/inventory/advanced_search.html");

        fp.setBodyBorder(false);
        fp.setBorders(false);
        content.add(fp);
        content.add(panel);

        return content;
    }


    /**
     * Each key given to createComputerCbx serves both as the cache key in _fieldSetMap and,
     * lower-cased, as the lookup key for the field set heading; "computer" is special-cased in
     * getFieldSet.
     */
    private ContentPanel createOptionsPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setHeadingHtml(DesktopConstants.INSTANCE.search_condition());
        panel.setBodyStyle("padding:10px");
        //PC
        CheckBox checkbox = createComputerCbx(DesktopConstants.INSTANCE.by_basic_info(), "computer");
        _basicCheckBox = checkbox;
        panel.add(checkbox);
        //BIOS
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_bios(), "BIOS"));//NON-NLS
        //MONITOR
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_monitor(), "MONITOR"));//NON-NLS
        //PROCESSOR
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_processor(), "PROCESSORS"));//NON-NLS
        //HARDDISK
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_hard_disk(), "HARDDISK"));//NON-NLS
        //CD-ROM
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_cd_rom(), "CD_ROM"));//NON-NLS
        //POINTING DEVICE
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_pointing_device(), "POINTING_DEVICE"));//NON-NLS
        //SOUND
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_sound(), "SOUND"));//NON-NLS
        //USB CONTROLLERS
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_usb_controller(), "USB_CONTROLLERS"));//NON-NLS
        //NETWORK ADAPTER
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_network_adapter(), "NETWORK_ADAPTER"));//NON-NLS
        //GPU
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_video(), "VIDEO"));//NON-NLS
        //KEYBOARD
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_keyboard(), "KEYBOARD"));//NON-NLS
        //USB HUB
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_usb_hub(), "USB_HUBS"));//NON-NLS
        //SERIAL PORT
        panel.add(createComputerCbx(DesktopConstants.INSTANCE.by_serial_port(), "SERIAL_PORT"));//NON-NLS

        //PROPERTY
        Button addPropertyButton = new Button(DesktopConstants.INSTANCE.property_condition(), new SelectionListener<ButtonEvent>() {
            // Each click creates a fresh property field, with no limit on the count; its remove
            // override simply detaches it, so validate and wrapAdvanceSearchCondition no longer
            // see it.
            public void componentSelected(ButtonEvent event) {
                PropertiesSearchField field = new PropertiesSearchField(true){
                    @Override
                    public void doRemoveField(PropertiesSearchField field) {
                        field.removeFromParent();
                    }
                };
                // Enter in the value box starts a search, matching the Enter handling added to
                // component field sets in getFieldSet.
                field.getValueField().addListener(Events.KeyPress, new KeyListener() {
                    public void componentKeyPress(ComponentEvent event) {
                        int code = event.getKeyCode();
                        if (code == KeyCodes.KEY_ENTER) {
                            doSearch();
                        }
                    }
                });
                _propertyConditionPanel.add(field);
                // Without this re-layout, the newly added field would not be rendered in the
                // already laid-out panel.
                _propertyConditionPanel.layout();
            }
        });
        addPropertyButton.setIconStyle("icon-add");
        panel.add(addPropertyButton);
        return panel;
    }

    /**
     * The Change listener adds or removes getFieldSet(key), and that always returns the cached
     * instance. For example, ticking BIOS creates and adds its field set, unticking removes that
     * same object, and ticking again re-adds it with its earlier inputs.
     */
    private CheckBox createComputerCbx(String label, final String key) {
        final CheckBox cbx = new CheckBox();
        cbx.setBoxLabel(label);
        cbx.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent event) {
                if (cbx.getValue()) {
                    _componentConditionPanel.add(getFieldSet(key));
                } else {
                    _componentConditionPanel.remove(getFieldSet(key));
                }
                // Re-layout is needed after either branch so the condition column resizes to its
                // current children.
                _componentConditionPanel.layout();
            }
        });
        return cbx;
    }

    /**
     * Creates the field set for a key lazily on first request and returns the cached one after
     * that.
     */
    private FieldSet getFieldSet(String key) {
        if (_fieldSetMap.get(key) == null) {
            FieldSet fieldSet = new ComponentSearchField(key){
                @Override
                public void addEnterCommitSearchListener(Component component) {
                    component.addListener(Events.KeyPress, new KeyListener() {
                        public void componentKeyPress(ComponentEvent event) {
                            int code = event.getKeyCode();
                            if (code == KeyCodes.KEY_ENTER) {
                                doSearch();
                            }
                        }
                    });
                }
            };
            // For "computer" the heading is the basic-info text; for any other key it is looked up
            // by the lower-cased key, e.g. "CD_ROM" becomes "cd_rom" and "USB_HUBS" becomes
            // "usb_hubs".
            String title = "computer".equals(key) ? DesktopConstants.INSTANCE.by_basic_info() : DesktopConstants.INSTANCE.getString(key.toLowerCase());//NON-NLS
            fieldSet.setHeadingHtml(title);
            _fieldSetMap.put(key, fieldSet);
        }
        return _fieldSetMap.get(key);
    }


    /**
     * Builds the "<< back" hyperlink shown in the form header; clicking it delegates to the
     * subclass through doBack.
     */
    private Anchor createBackLink() {
        Anchor backLink = new Anchor();
        backLink.setText("<< "+ CommonConstants.INSTANCE.back());//NON-NLS
        backLink.setStyleName("hyperlink");
        backLink.setWidth("90px");
        backLink.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent e) {
                doBack();
            }
        });
        return backLink;
    }


    /**
     * Called when the header back link is clicked; the subclass decides where navigation goes.
     */
    public abstract void doBack();


    /**
     * Nothing is sent to the server unless validate passes; validate shows its own alert only when
     * no condition exists at all.
     */
    private void doSearch() {
        if (!validate()) {
            return;
        }
        AdvanceSearchCondition asc = wrapAdvanceSearchCondition();
        if (asc != null) {
            buildAdvanceSearchResultPanel(asc);
        }
    }

    /**
     * Wraps the condition in an anonymous result panel; asc is captured and reused for every page
     * load, refresh and PDF export of that panel.
     */
    private void buildAdvanceSearchResultPanel(final AdvanceSearchCondition asc) {
        InventoryContentPanel resultPanel = new InventoryContentPanel() {

            // Stays null until showContent creates the grid; the remove button reads it only on
            // click, which happens after showContent has run.
            Grid<DeviceModel> _grid = null;

            // Created at field initialisation, so removeSelectedDevices, refresh and
            // postShowContent can all use it; the page size comes from AppGlobal.PAGE_LIMIT.
            PagingToolBar advanceSearchToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);

            private ToolBar createToolBar() {
                ToolBar toolBar = new ToolBar();

                Anchor backLink = new Anchor();
                backLink.setText("<< Back");
                backLink.setStyleName("hyperlink");
                backLink.addClickHandler(new ClickHandler() {
                    public void onClick(ClickEvent e) {
                        // Returns to the very same search panel instance, so every ticked
                        // component and typed condition is still there.
                        _inventoryPanel.replace(AdvanceSearchPanel.this);
                    }
                });
                toolBar.add(new AdapterField(backLink));
                toolBar.add(new SeparatorToolItem());

                //add remove item button
                Button removeItem = new Button(DesktopConstants.INSTANCE.remove());
                removeItem.setIconStyle("icon-delete");
                removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
                    public void componentSelected(ButtonEvent ce) {
                        final List<DeviceModel> selectedItems = _grid.getSelectionModel().getSelectedItems();
                        // With an empty selection the click does nothing; otherwise the user must
                        // confirm first.
                        if (selectedItems.size() > 0) {
                            MessageBox.confirm(DesktopConstants.INSTANCE.confirm(), DesktopConstants.INSTANCE.confirm_msg(), new Listener<MessageBoxEvent>() {
                                public void handleEvent(MessageBoxEvent event) {
                                    // Only the button whose item id is "yes" proceeds; any other
                                    // choice discards the request.
                                    if (event.getButtonClicked().getItemId().equals("yes")) {//NON-NLS
                                        // The grid holds DeviceModel wrappers, but the service
                                        // takes plain device ids, so each selected item is
                                        // unwrapped to its device id.
                                        List<Long> deviceIDs = new ArrayList<>();
                                        for (DeviceModel item : selectedItems) {
                                            deviceIDs.add(item.getDevice().getId());
                                        }
                                        removeSelectedDevices(deviceIDs);
                                    }
                                }
                            });
                        }
                    }
                });
                toolBar.add(removeItem);
                toolBar.add(new SeparatorToolItem());

                //get pdf click
                Button exportPDFItem = new Button(DesktopConstants.INSTANCE.getString("export_pdf"));
                exportPDFItem.setIconStyle("icon-pdf");

                // One generator per toolbar, so each export click gets its own ID from
                // getNextExportID.
                final ExportIDGenerator idGenerator = new ExportIDGenerator();
                exportPDFItem.addSelectionListener(new ExportListener() {
                    public void componentSelected(ButtonEvent event) {
                        // Export runs in two steps: the listener's parameters are set first, then
                        // the condition is stored on the server under the new ID; only if that
                        // call returns true is the servlet download started, and it is keyed by
                        // the same exportDataID.
                        final String exportDataID = idGenerator.getNextExportID();
                        addParameter("exportType", "pdf");//NON-NLS
                        addParameter("exportDataID", exportDataID);//NON-NLS
                        ServiceProvider.getInstance().getMainService().setExportData(exportDataID, asc, new LogoutCallback<Boolean>() {
                            @Override
                            public void doSuccess(Boolean aBoolean) {
                                if (aBoolean) {
                                    doDownload("AdvanceSearchResultExportServlet.hd");//NON-NLS
                                }
                            }
                        });
                    }
                });
                toolBar.add(exportPDFItem);

                return toolBar;
            }

            final
            void removeSelectedDevices(List<Long> deviceIDs) {
                // Sends the whole id list in one call. On true, the paging toolbar refresh reloads
                // the current page so removed devices disappear; on false, a failure alert with an
                // empty message is shown.
                ServiceProvider.getInstance().getInventoryService().removeDevice(deviceIDs, new LogoutCallback<Boolean>() {
                    @Override
                    public void doSuccess(Boolean aBoolean) {
                        if (aBoolean) {
                            advanceSearchToolBar.refresh();
                        } else {
                            MessageBox.alert(DesktopConstants.INSTANCE.failure(), "", null);
                        }
                    }
                });
            }

            @Override
            public void showContent() {
                // Builds the view and its data pipeline: the proxy forwards each page request and
                // asc to the search service, the reader casts each returned object to Device and
                // wraps it in a DeviceModel, and the store and paging toolbar are bound to that
                // loader.
                setTopComponent(createToolBar());
                RpcProxy<PagingLoadResult> proxy = new RpcProxy<PagingLoadResult>() {
                    protected void load(Object loadConfig, final AsyncCallback asyncCallback) {
                        // The PagingLoadConfig from the loader carries the offset and limit of the
                        // requested page; asc is the same condition on every page.
                        ServiceProvider.getInstance().getSearchService().getSearchResultByAdvanceSearchCondition((PagingLoadConfig) loadConfig, asc
                                , new LogoutCallback<PagingList>() {
                                    @Override
                                    public void doSuccess(PagingList pagingList) {
                                        asyncCallback.onSuccess(pagingList);
                                    }
                                }
                        );
                    }
                };

                // Built with the raw constructor type; the reader's getModelByObject is what turns
                // each Serializable row into a DeviceModel.
                BasePagingLoader<PagingLoadResult<DeviceModel>> loader = new BasePagingLoader(proxy, new PagingReader<DeviceModel>() {
                    @Override
                    public DeviceModel getModelByObject(Serializable obj) {
                        return new DeviceModel((Device) obj);
                    }
                });
                ListStore<DeviceModel> store = new ListStore<>(loader);

                // The toolbar must be bound to the loader before postShowContent calls first(), or
                // no load would be triggered.
                advanceSearchToolBar.bind(loader);
                UIUtils.setRefreshButtonText(advanceSearchToolBar);

                ContentPanel cp = new ContentPanel();
                cp.setLayout(new FitLayout());
                cp.setBorders(false);
                cp.setBodyBorder(false);
                cp.setHeaderVisible(false);

                // The grid is given the paging toolbar as well as the store, and is assigned to
                // _grid so the remove button can read its selection.
                _grid = GridCreator.createDeviceGrid(store, advanceSearchToolBar);

                cp.add(_grid);
                cp.setBottomComponent(advanceSearchToolBar);
                add(cp);
            }

            public void refresh() {
                advanceSearchToolBar.refresh();
            }

            @Override
            public void postShowContent() {
                // Loads page one through the bound loader; this works only if showContent has
                // already built the loader.
                advanceSearchToolBar.first();
            }
        };
        // postShowContent is called right after show, so the first page load happens as soon as
        // the panel is displayed.
        _inventoryPanel.show(resultPanel);
        resultPanel.postShowContent();
    }

    /**
     * Requires at least one component or property condition, then checks each component field set
     * and each property field, stopping at the first failure. For example, with BIOS ticked and no
     * property fields, only the BIOS field set's validate decides the result.
     */
    private boolean validate() {
        List<Component> fieldsetList = _componentConditionPanel.getItems();
        List<Component> propComponents = _propertyConditionPanel.getItems();
        //at least one condition was specified
        if (fieldsetList.isEmpty() && propComponents.isEmpty()) {
            // This is the only alert raised here; failures from individual fields return false
            // without a message from this method.
            MessageBox.alert(DesktopConstants.INSTANCE.attention(), DesktopMessages.INSTANCE.no_condition_specified(), null);
            return false;
        }

        if (!fieldsetList.isEmpty()) {
            //check the condition value
            for (Component c : fieldsetList) {
                ComponentSearchField fieldSet = (ComponentSearchField) c;
                if (!fieldSet.validate()) {
                    return false;
                }
            }
        }

        if (propComponents != null && !propComponents.isEmpty()) {
            for (Component c : propComponents) {
                PropertiesSearchField field = (PropertiesSearchField) c;
                // A property field whose condition comes back null counts as invalid and blocks
                // the search.
                if (field.getPropertySearchCondition() == null) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * The search style is always "computer". The module and property lists are set only when their
     * panel has children, and null conditions are skipped, so with no property fields
     * setPropertyConditonList is never called.
     */
    private AdvanceSearchCondition wrapAdvanceSearchCondition() {
        AdvanceSearchCondition asc = new AdvanceSearchCondition();
        asc.setSearchStyle("computer");//NON-NLS
        List<Component> fieldsetList = _componentConditionPanel.getItems();
        if (fieldsetList != null && !fieldsetList.isEmpty()) {
            List<ModuleSearchCondition> moduleSearchConditions = new LinkedList<>();
            for (Component c : fieldsetList) {
                ComponentSearchField fieldSet = (ComponentSearchField) c;
                ModuleSearchCondition msc = fieldSet.getModuleSearchCondition();
                if (msc != null) {
                    moduleSearchConditions.add(msc);
                }
            }
            asc.setModuleSearchConditions(moduleSearchConditions);
        }
        List<Component> propComponents = _propertyConditionPanel.getItems();
        if (propComponents != null && !propComponents.isEmpty()) {
            List<PropertySearchCondition> conditions = new ArrayList<>();
            for (Component c : propComponents) {
                PropertiesSearchField field = (PropertiesSearchField) c;
                PropertySearchCondition condition = field.getPropertySearchCondition();
                if (condition != null) {
                    conditions.add(condition);
                }
            }
            asc.setPropertyConditonList(conditions);
        }
        return asc;
    }


    /**
     * The search form is fully built in the constructor, so there is nothing to load when the
     * panel is shown.
     */
    @Override
    public void showContent() {
        //no-op
    }

    /**
     * The search form holds no server data, so there is nothing to reload here.
     */
    public void refresh() {
        //no-op
    }


}
