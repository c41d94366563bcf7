/*
 * Shows a paged grid of MAC records with a filter bar above it and a paging toolbar below it. init
 * creates the value field, the condition combo, the shared toolbar and a first grid, and buildUI
 * then places them in the panel. Pressing the filter button throws the grid away and builds a new
 * one whose proxy is fixed to the condition selected at that moment, then loads that grid's first
 * page. Callers read the chosen row through getSelectedMacInfo, and refresh or postData reload
 * through the toolbar.
 */
package com.allarel.web.client.task;

import com.common.client.ui.UIUtils;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.MapComboBox;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.PagingReader;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MacSelectorPanel extends ContentPanel implements Refreshable {

    /**
     * Holds condition codes; the code selected when a grid is built decides which search-service
     * call that grid's proxy makes.
     */
    private MapComboBox<Integer> _conditionCbx;

    /**
     * Free text sent to the search calls for codes 12 and 13; it is hidden while code 9 is
     * selected because that call takes no value.
     */
    private TextField<String> _valueField;

    /**
     * Replaced on every filter click, so getSelectedMacInfo and the toolbar always refer to the
     * most recently built grid.
     */
    private Grid<MacSelectorInfoModel> _grid;

    /**
     * Page size given to the toolbar; each load config it issues asks for at most 50 rows.
     */
    private static final short PAGING_LIMIT = 50;

    /**
     * A single toolbar serves every grid; creatGrid rebinds it to each new loader.
     */
    private PagingToolBar _pagingToolBar;

    public MacSelectorPanel() {
        super();

        setLayout(new FitLayout());
        setHeaderVisible(false);
        setBorders(false);

        // init must run before buildUI, because buildUI adds _grid and _pagingToolBar, which init
        // creates.
        init();
        buildUI();

        fireEvent(Events.Select, new ComponentEvent(_conditionCbx));
        layout();
    }

    private void init() {
        _valueField = new TextField<String>();
        _valueField.setVisible(false);

        _conditionCbx = new MapComboBox<Integer>();

        // 9: all MAC infos, 12: by device name, 13: by IP address
        _conditionCbx.addContent(9,
                                 AppGlobal.getConstants().none());

        _conditionCbx.addContent(12,
                                 AppGlobal.getConstants().device_name());

        _conditionCbx.addContent(13,
                                 AppGlobal.getConstants().ip_address());

        // Starting on code 9 makes the first grid list all records and matches the value field
        // being hidden above.
        _conditionCbx.setSelectedValue(9);

        _conditionCbx.addListener(Events.Select, new Listener<ComponentEvent>() {

            public void handleEvent(ComponentEvent be) {
                // Changing the condition only toggles the field's visibility; the grid keeps its
                // old proxy until the filter button is pressed.
                if (9 == _conditionCbx.getSelectedValue()) {
                    _valueField.setVisible(false);
                } else {
                    _valueField.setVisible(true);
                }
            }
        });

        // Created before creatGrid, which binds it to the loader it builds.
        _pagingToolBar = new PagingToolBar(PAGING_LIMIT);

        // No page is requested here; rows arrive only after postData or a toolbar action.
        creatGrid(_conditionCbx.getSelectedValue());
    }

    private HorizontalPanel createFilterPanel() {
        HorizontalPanel searchPanel = new HorizontalPanel();
        searchPanel.setSpacing(3);
        searchPanel.add(new LabelField(AppGlobal.getConstants().filter_by()));
        searchPanel.add(_conditionCbx);
        searchPanel.add(_valueField);
        Button searchBtn = new Button(AppGlobal.getConstants().filter());
        searchBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent ce) {
                // Detaching the old grid leaves a single grid in the fit layout; the replacement
                // carries the current condition in its proxy.
                if (_grid != null) {
                    _grid.removeFromParent();
                }
                creatGrid(_conditionCbx.getSelectedValue());
                MacSelectorPanel.this.add(_grid);
                MacSelectorPanel.this.layout();
                // Runs after layout so the new grid is attached when its first page arrives.
                postData();
            }
        });
        searchPanel.add(searchBtn);
        return searchPanel;
    }

    private void buildUI() {
        this.setTopComponent(new AdapterField(createFilterPanel()));
        add(_grid);

        UIUtils.setRefreshButtonText(_pagingToolBar);
        this.setBottomComponent(_pagingToolBar);
    }

    /**
     * A row must be selected in the current grid; the stored MacSelectorInfo is unwrapped from its
     * model.
     */
    public MacSelectorInfo getSelectedMacInfo() {
        return _grid.getSelectionModel().getSelectedItem().getMacSelectorInfo();
    }

    /**
     * searchType is captured once, but _valueField is read at every load, so refreshing after
     * editing the text queries the new text under the old condition; for example, build with 12,
     * type srv, refresh, and searchMacInfoByDeviceName receives srv.
     */
    private void creatGrid(final int searchType) {
        RpcProxy<PagingLoadResult<MacSelectorInfo>> proxy = new RpcProxy<PagingLoadResult<MacSelectorInfo>>() {
            @Override
            protected void load(Object loadConfig,
                                AsyncCallback<PagingLoadResult<MacSelectorInfo>> callback) {

                // Only the three codes added to the combo are handled, each passing the toolbar's
                // paging config through to the service.
                if (9 == searchType) {
                    ServiceProvider.getInstance().getSearchService().getAllMacInfo((PagingLoadConfig) loadConfig,
                                                                                   callback);
                } else if (12 == searchType) {
                    ServiceProvider.getInstance().getSearchService().searchMacInfoByDeviceName(_valueField.getValue(),
                                                                                               (PagingLoadConfig) loadConfig,
                                                                                               callback);
                } else if (13 == searchType) {
                    ServiceProvider.getInstance().getSearchService().searchMacInfoByIPAddr(_valueField.getValue(),
                                                                                           (PagingLoadConfig) loadConfig,
                                                                                           callback);
                }
            }
        };

        // The reader wraps each serialized MacSelectorInfo in a MacSelectorInfoModel, which the
        // store and grid display.
        BasePagingLoader<PagingLoadResult<MacSelectorInfoModel>> loader = new BasePagingLoader<PagingLoadResult<MacSelectorInfoModel>>(proxy,
                                                                                                                                       new PagingReader<MacSelectorInfoModel>() {
            @Override
            public MacSelectorInfoModel getModelByObject(Serializable obj) {
                return new MacSelectorInfoModel((MacSelectorInfo) obj);
            }
        });

        // After this bind, the toolbar's first and refresh act on this grid's loader.
        _pagingToolBar.bind(loader);

        ListStore<MacSelectorInfoModel> store = new ListStore<MacSelectorInfoModel>(loader);

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // Column ids deviceName and macName are the property names the grid reads from each model.
        configs.add(new ColumnConfig("deviceName", AppGlobal.getConstants().device_name(), 200));
        configs.add(new ColumnConfig("macName", "MAC", 200));

        ColumnModel cm = new ColumnModel(configs);
        _grid = new Grid<MacSelectorInfoModel>(store, cm);
        // macName stretches to fill whatever width the two 200-pixel columns leave.
        _grid.setAutoExpandColumn("macName");
        _grid.setStripeRows(true);
        _grid.setLoadMask(true);
        _grid.setBorders(false);
    }

    /**
     * Jumps to offset 0 with the page size, which is a fresh query under the current grid's
     * condition.
     */
    public void postData() {
        _pagingToolBar.first();
    }

    /**
     * Reloads the current page, keeping its offset.
     */
    public void refresh() {
        _pagingToolBar.refresh();
    }

}
