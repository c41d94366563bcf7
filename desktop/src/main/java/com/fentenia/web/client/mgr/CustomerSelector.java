/*
 * Builds a two-list customer picker: the left grid pages through customers fetched from the main
 * service for the given customer, and the right grid starts with that customer's sub-customers,
 * fetched asynchronously. Four arrow buttons copy the selected or all left rows into the right
 * grid, skipping any whose customer id is already there, or remove the selected or all rows from
 * the right grid. Both grids hold BeanModel rows wrapping ModelCustomer beans, which lets
 * hasCustomer compare rows from either source. Callers read the outcome through
 * getSelectedCustomers once the user is done.
 */
package com.fentenia.web.client.mgr;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCustomer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerSelector extends LayoutContainer {
    
    protected ContentPanel _left;
    protected ContentPanel _right;
    protected ContentPanel _top;
    protected ContentPanel _bottom;
    protected ContentPanel _middle;

    private Grid<BeanModel> _gridFrom;
    private Grid<BeanModel> _gridTo;
    protected VerticalPanel _buttonBar;
    protected AdapterField _buttonAdapter;

    protected PagingToolBar _pagingToolBar;

    private BasePagingLoader _loader;
    /**
     * Owner customer whose id is sent with every page request and used to fetch the sub-customers
     * that prefill the right grid; the constructor dereferences it, so it must not be null.
     */
    private Customer _customer;

    /**
     * Shared by the loader and the paging toolbar so both agree on page boundaries, e.g. 95
     * matching customers give pages of 30, 30, 30 and 5.
     */
    private final static int PAGE_LIMIT = 30;

    public CustomerSelector(Customer customer) {
	_customer = customer;
	setLayout(new BorderLayout());

        _left = new ContentPanel(new FitLayout());
        _right = new ContentPanel(new FitLayout());

        _top = new ContentPanel(new FormLayout());
        _top.setBodyStyle("padding:7px");
        _top.setHeaderVisible(false);

        _bottom = new ContentPanel();
        _bottom.setHeaderVisible(false);

        _middle = new ContentPanel();
        _middle.setHeaderVisible(false);

        MultiField mfd = new MultiField(AppGlobal.getAppConstants().searchCustomer());

        final TextField<String> computerNameField = new TextField<String>();
        computerNameField.setWidth(180);
        computerNameField.setVisible(false);

        computerNameField.addKeyListener(new KeyListener() {
            @Override
            public void componentKeyPress(ComponentEvent e) {
                if (e.getKeyCode() == KeyCodes.KEY_ENTER) {
		}
            }
        });

        mfd.add(computerNameField);

        IconButton filterButton = new IconButton("filter-btn-go");
        filterButton.setVisible(false);

        AdapterField goAdapter = new AdapterField(filterButton);

        filterButton.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent event) {
		applyFilter();
            }
        });

        mfd.add(goAdapter);
        _top.add(mfd);

	// Each load, whether the first one or one started by the paging toolbar or applyFilter, passes
	// through here, so the same query properties go with every page request.
	RpcProxy<PagingLoadResult<ModelCustomer>> proxy = new RpcProxy<PagingLoadResult<ModelCustomer>>() {
	    @Override
	    protected void load(final Object loadConfig,
		    final AsyncCallback<PagingLoadResult<ModelCustomer>> asyncCallback) {
		BasePagingLoadConfig config = (BasePagingLoadConfig) loadConfig;
		Map<String, Object> props = config.getProperties();
		// A config without properties gets a fresh map, so the puts below never hit null; existing
		// properties such as paging values are kept.
		if (props == null) {
		    props = new HashMap<String, Object>();
		}
		props.put("filter", "nonsubs");
		// The id is sent as a string, e.g. id 42 becomes "42".
		props.put("cid", _customer.getId() + "");
		props.put("all", "true");
		config.setProperties(props);
		ServiceProvider.getInstance().getMainService().getCustomers(config, asyncCallback);
	    }
	};
	_loader = new BasePagingLoader(proxy, new BeanModelReader());
        _loader.setLimit(PAGE_LIMIT);
        // The request starts before the left store exists, but the RPC answer arrives
        // asynchronously after the constructor returns, when the ListStore bound to this loader
        // below is already listening.
        _loader.load();

        // Each grid gets its own selection model and column list, because the checkbox column
        // comes from the model that drives that grid's selection.
        final CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
        final CheckBoxSelectionModel<BeanModel> selectionModel2 = new CheckBoxSelectionModel<BeanModel>();

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        List<ColumnConfig> configs2 = new ArrayList<ColumnConfig>();

        configs.add(selectionModel.getColumn());
        configs2.add(selectionModel2.getColumn());

        ColumnConfig nameConfig = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 160);
        configs.add(nameConfig);

        ColumnConfig nameConfig2 = new ColumnConfig("name", AppGlobal.getAppConstants().name(), 160);
        configs2.add(nameConfig2);

        ListStore<BeanModel> fromStore = new ListStore<BeanModel>(_loader);
        ColumnModel fromModel = new ColumnModel(configs);

        _gridFrom = new Grid<BeanModel>(fromStore, fromModel);
        _gridFrom.setSelectionModel(selectionModel);
        _gridFrom.addPlugin(selectionModel);
        _gridFrom.setLoadMask(true);
        _gridFrom.setAutoExpandColumn("name");

	_pagingToolBar = new PagingToolBar(PAGE_LIMIT);
	_pagingToolBar.bind(_loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);

        // No loader here: the right store is filled only by initSubCategories and the move
        // buttons, and emptied only by the move buttons.
        ListStore<BeanModel> toStore = new ListStore<BeanModel>();
        ColumnModel toModel = new ColumnModel(configs2);

        _gridTo = new Grid<BeanModel>(toStore, toModel);
        _gridTo.setSelectionModel(selectionModel2);
        _gridTo.addPlugin(selectionModel2);
        _gridTo.setAutoExpandColumn("name");

        _left.setHeadingHtml("Available");
        _left.add(_gridFrom);
	_left.setBottomComponent(_pagingToolBar);

        _right.setHeadingHtml("Selected");
        _right.add(_gridTo);

        _buttonBar = new VerticalPanel();
        _buttonBar.setStyleAttribute("margin", "9px");
        _buttonBar.setHorizontalAlign(Style.HorizontalAlignment.CENTER);
        _buttonBar.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
        _buttonAdapter = new AdapterField(_buttonBar);

        IconButton icoBtn = new IconButton("arrow-double-right");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent event) {
                moveAllTo(true);
            }
        });

        _buttonBar.add(icoBtn);

        icoBtn = new IconButton("arrow-right");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent event) {
                moveTo(true);
            }
        });

        _buttonBar.add(icoBtn);

        icoBtn = new IconButton("arrow-left");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent event) {
                moveTo(false);
            }
        });

        _buttonBar.add(icoBtn);

        icoBtn = new IconButton("arrow-double-left");
        icoBtn.setStyleAttribute("margin", "10px 0px 0px 0px");
        icoBtn.addListener(Events.Select, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent event) {
                moveAllTo(false);
            }
        });

        _buttonBar.add(icoBtn);

        _middle.add(_buttonAdapter);

        // The left and right lists are fixed at 320 pixels each, the button column takes the
        // centre, and none of the regions can be resized or collapsed.
        BorderLayoutData topData = new BorderLayoutData(Style.LayoutRegion.NORTH, 46);
        topData.setMargins(new Margins(2, 2, 2, 2));
        topData.setSplit(false);
        topData.setCollapsible(false);

        BorderLayoutData leftData = new BorderLayoutData(Style.LayoutRegion.WEST, 320);
        leftData.setMargins(new Margins(0, 2, 2, 2));
        leftData.setSplit(false);
        leftData.setCollapsible(false);

        BorderLayoutData rightData = new BorderLayoutData(Style.LayoutRegion.EAST, 320);
        rightData.setMargins(new Margins(0, 2, 2, 2));
        rightData.setSplit(false);
        rightData.setCollapsible(false);

        BorderLayoutData middleData = new BorderLayoutData(Style.LayoutRegion.CENTER, 45);
        middleData.setMargins(new Margins(0, 0, 2, 0));
        middleData.setSplit(false);
        middleData.setCollapsible(false);

        BorderLayoutData bottomData = new BorderLayoutData(Style.LayoutRegion.SOUTH, 30);
        bottomData.setMargins(new Margins(2, 2, 2, 2));
        bottomData.setSplit(true);
        bottomData.setCollapsible(false);

        add(_top, topData);
        add(_left, leftData);
        add(_middle, middleData);
        add(_right, rightData);

        // With 320 pixels plus 4 of side margins for each list, 685 - 2 × 324 leaves 37 pixels for
        // the centre button column.
        setSize(685, 460);
	// Runs last because its callback writes into the right grid's store, which must already exist.
	initSubCategories();
    }

    private void initSubCategories() {
	// Results come back asynchronously, so until the answer arrives the right grid and
	// getSelectedCustomers do not include the sub-customers.
	ServiceProvider.getInstance().getMainService().getSubCustomers(_customer.getId(), new LogoutCallback<ArrayList<Customer>>() {

	    @Override
	    public void onFailure(Throwable throwable) {
		AppGlobal.handleRequestException(throwable);
	    }

	    @Override
	    public void doSuccess(ArrayList<Customer> customers) {
		// A null or empty answer leaves the right grid as it is.
		if (customers != null && customers.size() > 0) {
		    List<ModelCustomer> mds = new ArrayList<ModelCustomer>();
		    for (Customer customer : customers) {
			ModelCustomer md = new ModelCustomer();
			md.setCustomer(customer);
			mds.add(md);
		    }
		    BeanModelReader reader = new BeanModelReader();
		    // The reader wraps each ModelCustomer in a BeanModel, the same row type the left grid
		    // gets from its loader, so moved and prefilled rows can be compared by hasCustomer.
		    ListLoadResult result = reader.read(null, mds);
		    _gridTo.getStore().add(result.getData());
		}
	    }
	});
    }

    private void applyFilter() {
	_loader.load();
    }

    /**
     * Returns a new list in the right grid's row order, empty when no row is there; it reflects
     * only what is in the right store at call time.
     */
    public ArrayList<Customer> getSelectedCustomers() {
        ArrayList<Customer> l = new ArrayList<Customer>();
        if (_gridTo != null) {
            ListStore<BeanModel> store = _gridTo.getStore();
            int n = store.getCount();
            for (int i = 0; i < n; i++) {
                // Each row's bean is a ModelCustomer, since both the loader's reader and
                // initSubCategories produce rows of that kind.
                ModelCustomer model = store.getAt(i).getBean();
                l.add(model.getCustomer());
            }
        }
        return l;
    }

    /**
     * True copies the left grid's checked rows to the right grid; false deletes the right grid's
     * checked rows.
     */
    private void moveTo(boolean isForward) {
        if (isForward) {
            List<BeanModel> l = _gridFrom.getSelectionModel().getSelectedItems();
            ListStore<BeanModel> storeTo = _gridTo.getStore();
            for (BeanModel bm : l) {
                // Rows are matched by customer id, so a row added by initSubCategories or from an
                // earlier page load matches the same customer on the left.
                if (!hasCustomer(storeTo, bm)) {
                    storeTo.add(bm);
                }
            }
        } else {
            List<BeanModel> l = _gridTo.getSelectionModel().getSelectedItems();
            // Only the right store changes; no move touches the left store, so customers stay
            // listed on the left after being picked or removed.
            ListStore<BeanModel> storeFrom = _gridTo.getStore();
            for (BeanModel bm : l) {
                storeFrom.remove(bm);
            }
        }
    }

    /**
     * True copies every row of the left store, which holds only the currently loaded page of at
     * most PAGE_LIMIT rows, not every matching customer; false empties the right grid.
     */
    private void moveAllTo(boolean isForward) {
        if (isForward) {
            ListStore<BeanModel> storeFrom = _gridFrom.getStore();
            ListStore<BeanModel> storeTo = _gridTo.getStore();
            int n = storeFrom.getCount();
            for (int i = 0; i < n; i++) {
                // With a full page of 30 rows and 5 of them already on the right, 25 rows are
                // appended.
                if (!hasCustomer(storeTo, storeFrom.getAt(i))) {
                    storeTo.add(storeFrom.getAt(i));
                }
            }
        } else {
            // This also removes the sub-customers added by initSubCategories.
            _gridTo.getStore().removeAll();
        }
    }

    /**
     * Linear scan that stops at the first row with the same customer id; a full page of 30 moved
     * against 10 existing rows costs at most 300 comparisons.
     */
    private boolean hasCustomer(ListStore<BeanModel> store, BeanModel bm) {
        ModelCustomer wanted = bm.getBean();
        // Ids are turned into strings before comparing, so equality is by the id's text, e.g. 42
        // and 42 both give "42".
        String id = wanted.getCustomer().getId() + "";
        for (int i = 0; i < store.getCount(); i++) {
            ModelCustomer model = store.getAt(i).getBean();
            if (id.equals(model.getCustomer().getId() + "")) {
                return true;
            }
        }
        return false;
    }
}
