/*
 * Shows five software license counts (total, in compliance, over licensed, under licensed,
 * expired) as rows of caption, colon and value cell in a three-column table. Each value cell
 * starts with a loading image and is filled when its inventory service count call succeeds. A
 * count above zero becomes a hyperlink that opens a paging window listing the matching software.
 * Each window method builds an RpcProxy for one list service call and wraps it in a paging loader
 * with the shared reader; showSoftwaresWindow and createGrid then set sorting, bind the toolbar
 * and trigger the first load. init must run before buildFields, because it creates the shared
 * _contentPanel that every row and callback uses.
 */
package com.allarel.web.client.dashboard;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.inventory.SoftwareViewPanel;
import com.allarel.web.client.inventory.model.SoftwareModel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * @n: agent software summary report.
 */
public class SoftwareSummaryPanel extends DashBoardBasePanel {

    /**
     * content panel.
     */
    private ContentPanel _contentPanel;

    /**
     * constructor.
     */
    public SoftwareSummaryPanel() {
        this.setHeadingHtml(AppGlobal.getConstants().software_summary());
        this.setLayout(new FitLayout());
        // init creates _contentPanel, so it must run before the add below; no rows exist yet,
        // since they are only built by buildUI or refresh.
        init();
        this.add(_contentPanel);
        this.layout();
    }

    /**
     * @n init ui.
     */
    private void init() {
        _contentPanel = new ContentPanel();
        _contentPanel.setHeaderVisible(false);
        _contentPanel.setBodyBorder(false);
        _contentPanel.setBorders(true);
        // Three columns match the three widgets buildFields adds per row (caption, colon, value
        // cell), so every third add starts a new table row; changing either the column count or
        // the adds per row misaligns the table.
        TableLayout layout = new TableLayout(3);
        layout.setCellSpacing(10);
        _contentPanel.setLayout(layout);
    }

    /**
     * {@inheritDoc}
     */
    public void buildUI() {
        buildFields();
    }

    /**
     * Asks the inventory service for the total count and swaps the loading image in totalField for
     * the count widget; only doSuccess is overridden here, so on failure the cell keeps its
     * loading image. Unlike the four sibling fill methods it also lays out _contentPanel, so the
     * table re-measures after the new value arrives.
     */
    private void fillSoftwareTotalField(final HorizontalPanel totalField) {
        ServiceProvider.getInstance().getInventoryService()
                .getTotalSoftwareCount(new LogoutCallback<Long>() {
                    @Override
                    public void doSuccess(Long result) {
                        // Removing first drops the loading image that buildFields put in the cell,
                        // so the cell ends up holding only the count widget.
                        totalField.removeAll();
                        Widget softwareTotalLink = getSoftwareTotalWidget(result);
                        totalField.add(softwareTotalLink);
                        totalField.layout();
                        _contentPanel.layout();
                    }
                });
    }

    /**
     * Same pattern as the total cell, for the in-compliance count; the Long is unboxed into the
     * primitive long parameter of getComplianceLicensesLink.
     */
    private void fillAvailableLicensedField(final HorizontalPanel panel) {
        ServiceProvider.getInstance().getInventoryService()
                .getInComplianceSoftwareCount(new LogoutCallback<Long>() {
                    @Override
                    public void doSuccess(Long result) {
                        panel.removeAll();
                        Widget countLink = getComplianceLicensesLink(result);
                        panel.add(countLink);
                        panel.layout();
                    }
                });
    }

    /**
     * Same pattern for the over-licensed count; only this cell is laid out again, not the
     * surrounding table.
     */
    private void fillOverLicensedField(final HorizontalPanel panel) {
        ServiceProvider.getInstance().getInventoryService()
                .getOverLicensedSoftwareCount(new LogoutCallback<Long>() {
                    @Override
                    public void doSuccess(Long result) {
                        panel.removeAll();
                        Widget countLink = getOverLicenseLink(result);
                        panel.add(countLink);
                        panel.layout();
                    }
                });
    }

    /**
     * Same pattern for the under-licensed count, rendered through getUnderlicenseLink.
     */
    private void fillUnderLicensedField(final HorizontalPanel panel) {
        ServiceProvider.getInstance().getInventoryService()
                .getUnderLicensedSoftwareCount(new LogoutCallback<Long>() {
                    @Override
                    public void doSuccess(Long result) {
                        panel.removeAll();
                        Widget countLink = getUnderlicenseLink(result);
                        panel.add(countLink);
                        panel.layout();
                    }
                });
    }

    /**
     * Same pattern for the expired-license count, rendered through getExpiredLicenseLink.
     */
    private void fillExpiredLicensedField(final HorizontalPanel panel) {
        ServiceProvider.getInstance().getInventoryService()
                .getExpiredLicenseSoftwareCount(new LogoutCallback<Long>() {
                    @Override
                    public void doSuccess(Long result) {
                        panel.removeAll();
                        Widget countLink = getExpiredLicenseLink(result);
                        panel.add(countLink);
                        panel.layout();
                    }
                });
    }

    /**
     * Each value cell gets its own Html instance, because a GWT widget can have only one parent
     * and cannot be shared between the five cells.
     */
    private Html createLoadImg() {
        Html imgHtml = new Html();
        imgHtml.setHtml("<div style=\"height:20px;width:20px;background:url('./img/small-loading.gif') no-repeat left center !important;\"></div>");
        return imgHtml;
    }

    /**
     * @n build fields.
     */
    private void buildFields() {
        // Clearing first keeps repeated calls (from buildUI or refresh) from appending a second
        // set of fifteen widgets to the table.
        _contentPanel.removeAll();

        _contentPanel.add(new LabelField(AppGlobal.getConstants().total_software()));
        _contentPanel.add(new LabelField(":"));
        // The count request is fired before the cell is added to the table, which is harmless
        // because GWT RPC callbacks always run after this method returns.
        HorizontalPanel panel1 = new HorizontalPanel();
        panel1.add(createLoadImg());
        fillSoftwareTotalField(panel1);
        _contentPanel.add(panel1);

        _contentPanel.add(new LabelField(AppGlobal.getConstants().in_compliance()));
        _contentPanel.add(new LabelField(":"));
        HorizontalPanel panel2 = new HorizontalPanel();
        panel2.add(createLoadImg());
        fillAvailableLicensedField(panel2);
        _contentPanel.add(panel2);

        _contentPanel.add(new LabelField(AppGlobal.getConstants().over_licensed()));
        _contentPanel.add(new LabelField(":"));
        HorizontalPanel panel3 = new HorizontalPanel();
        panel3.add(createLoadImg());
        fillOverLicensedField(panel3);
        _contentPanel.add(panel3);

        _contentPanel.add(new LabelField(AppGlobal.getConstants().under_licensed()));
        _contentPanel.add(new LabelField(":"));
        HorizontalPanel panel4 = new HorizontalPanel();
        panel4.add(createLoadImg());
        fillUnderLicensedField(panel4);
        _contentPanel.add(panel4);

        _contentPanel.add(new LabelField(AppGlobal.getConstants().license_expired()));
        _contentPanel.add(new LabelField(":"));
        HorizontalPanel panel5 = new HorizontalPanel();
        panel5.add(createLoadImg());
        fillExpiredLicensedField(panel5);
        _contentPanel.add(panel5);
        _contentPanel.layout();
    }

    /**
     * Picks the widget by value: for example a count of 3 gives an anchor reading "3" that opens
     * the expired-license list, while 0 gives a plain, unclickable label "0".
     */
    private Widget getExpiredLicenseLink(final Long result) {
        if (result > 0) {
            Anchor expiredLicenseLink = new Anchor();
            expiredLicenseLink.setStyleName("hyperlink");
            expiredLicenseLink.setText(String.valueOf(result));
            expiredLicenseLink.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent e) {
                    showExpireLicensedSoftwaresWindow();
                }
            });
            return expiredLicenseLink;
        }
        return new LabelField(String.valueOf(result));
    }

    /**
     * Positive counts become an anchor that opens the under-licensed list; zero or below falls
     * through to a plain label.
     */
    private Widget getUnderlicenseLink(final Long result) {
        if (result > 0) {
            Anchor underLicensedLink = new Anchor();
            underLicensedLink.setStyleName("hyperlink");
            underLicensedLink.setText(String.valueOf(result));
            underLicensedLink.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent e) {
                    showUnderLicensedSoftwaresWindow();
                }
            });
            return underLicensedLink;
        }
        return new LabelField(String.valueOf(result));
    }

    /**
     * Positive counts become an anchor that opens the over-licensed list; zero or below falls
     * through to a plain label.
     */
    private Widget getOverLicenseLink(final Long result) {
        if (result > 0) {
            Anchor overLicensedLink = new Anchor();
            overLicensedLink.setStyleName("hyperlink");
            overLicensedLink.setText(String.valueOf(result));
            overLicensedLink.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent e) {
                    showOverLicensedSoftwaresWindow();
                }
            });
            return overLicensedLink;
        }
        return new LabelField(String.valueOf(result));
    }

    /**
     * Takes a primitive long, so the value is unboxed at the call; positive counts link to the
     * in-compliance list, others show as a label.
     */
    private Widget getComplianceLicensesLink(final long result) {
        if (result > 0) {
            Anchor complianceLicenseLink = new Anchor();
            complianceLicenseLink.setStyleName("hyperlink");
            complianceLicenseLink.setText(String.valueOf(result));
            complianceLicenseLink.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent e) {
                    showInComplianceLicensedSoftwaresWindow();
                }
            });
            return complianceLicenseLink;
        }
        return new LabelField(String.valueOf(result));
    }

    /**
     * Positive totals link to the full software list; zero or below shows as a plain label.
     */
    private Widget getSoftwareTotalWidget(final long result) {
        if (result > 0) {
            Anchor softwareTotalLink = new Anchor();
            softwareTotalLink.setStyleName("hyperlink");
            softwareTotalLink.setText(String.valueOf(result));
            softwareTotalLink.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent e) {
                    showTotalSoftwaresWindow();
                }
            });
            return softwareTotalLink;
        }
        return new LabelField(String.valueOf(result));
    }

    /**
     * The proxy only forwards the loader's config, cast to PagingLoadConfig, to getSoftwares;
     * nothing is fetched here, because the first request runs when createGrid calls loader.load(),
     * and the toolbar issues later ones on each page change.
     */
    private void showTotalSoftwaresWindow() {
        RpcProxy<PagingLoadResult<CustomerSoftwareInfo>> proxy =
                new RpcProxy<PagingLoadResult<CustomerSoftwareInfo>>() {
                    @Override
                    protected void load(
                            Object pagingLoadConfig,
                            AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>>
                                    pagingLoadResultAsyncCallback) {
                        ServiceProvider.getInstance()
                                .getInventoryService()
                                .getSoftwares(
                                        (PagingLoadConfig) pagingLoadConfig,
                                        pagingLoadResultAsyncCallback);
                    }
                };

        BasePagingLoader<PagingLoadResult<SoftwareModel>> loader =
                new BasePagingLoader<PagingLoadResult<SoftwareModel>>(
                        proxy, createSoftwareReader());
        showSoftwaresWindow(AppGlobal.getConstants().total_software(), loader);
    }

    /**
     * Converts one page of CustomerSoftwareInfo into SoftwareModel wrappers while keeping the
     * offset and total length, so the paging toolbar still shows correct page numbers. For example
     * a page at offset 50 of 120 with 50 items yields 50 models, offset 50, total 120; an empty
     * page yields an empty list with the same offset and total.
     */
    private DataReader<PagingLoadResult<SoftwareModel>> createSoftwareReader() {
        return new DataReader<PagingLoadResult<SoftwareModel>>() {
            public PagingLoadResult<SoftwareModel> read(Object loadConfig, Object data) {
                List<SoftwareModel> models = new ArrayList<SoftwareModel>();
                PagingLoadResult<CustomerSoftwareInfo> result =
                        (PagingLoadResult<CustomerSoftwareInfo>) data;
                List<CustomerSoftwareInfo> list = result.getData();
                for (CustomerSoftwareInfo s : list) {
                    SoftwareModel model = new SoftwareModel(s);
                    models.add(model);
                }
                return new BasePagingLoadResult<SoftwareModel>(
                        models, result.getOffset(), result.getTotalLength());
            }
        };
    }

    /**
     * Same wiring as the total window, but the proxy calls getUnderLicensedSoftwares and the
     * window is titled with the under-licensed caption.
     */
    private void showUnderLicensedSoftwaresWindow() {
        RpcProxy<PagingLoadResult<CustomerSoftwareInfo>> proxy =
                new RpcProxy<PagingLoadResult<CustomerSoftwareInfo>>() {
                    @Override
                    protected void load(
                            Object pagingLoadConfig,
                            AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>>
                                    pagingLoadResultAsyncCallback) {
                        ServiceProvider.getInstance()
                                .getInventoryService()
                                .getUnderLicensedSoftwares(
                                        (PagingLoadConfig) pagingLoadConfig,
                                        pagingLoadResultAsyncCallback);
                    }
                };

        BasePagingLoader<PagingLoadResult<SoftwareModel>> loader =
                new BasePagingLoader<PagingLoadResult<SoftwareModel>>(
                        proxy, createSoftwareReader());
        showSoftwaresWindow(AppGlobal.getConstants().under_licensed(), loader);
    }

    /**
     * Same wiring, with the proxy calling getOverLicensedSoftwares and the over-licensed caption
     * as the heading.
     */
    private void showOverLicensedSoftwaresWindow() {
        RpcProxy<PagingLoadResult<CustomerSoftwareInfo>> proxy =
                new RpcProxy<PagingLoadResult<CustomerSoftwareInfo>>() {
                    @Override
                    protected void load(
                            Object pagingLoadConfig,
                            AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>>
                                    pagingLoadResultAsyncCallback) {
                        ServiceProvider.getInstance()
                                .getInventoryService()
                                .getOverLicensedSoftwares(
                                        (PagingLoadConfig) pagingLoadConfig,
                                        pagingLoadResultAsyncCallback);
                    }
                };

        BasePagingLoader<PagingLoadResult<SoftwareModel>> loader =
                new BasePagingLoader<PagingLoadResult<SoftwareModel>>(
                        proxy, createSoftwareReader());
        showSoftwaresWindow(AppGlobal.getConstants().over_licensed(), loader);
    }

    /**
     * Same wiring, with the proxy calling getInComplianceSoftwares and the in-compliance caption
     * as the heading.
     */
    private void showInComplianceLicensedSoftwaresWindow() {
        RpcProxy<PagingLoadResult<CustomerSoftwareInfo>> proxy =
                new RpcProxy<PagingLoadResult<CustomerSoftwareInfo>>() {
                    @Override
                    protected void load(
                            Object pagingLoadConfig,
                            AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>>
                                    pagingLoadResultAsyncCallback) {
                        ServiceProvider.getInstance()
                                .getInventoryService()
                                .getInComplianceSoftwares(
                                        (PagingLoadConfig) pagingLoadConfig,
                                        pagingLoadResultAsyncCallback);
                    }
                };

        BasePagingLoader<PagingLoadResult<SoftwareModel>> loader =
                new BasePagingLoader<PagingLoadResult<SoftwareModel>>(
                        proxy, createSoftwareReader());
        showSoftwaresWindow(AppGlobal.getConstants().in_compliance(), loader);
    }

    /**
     * Same wiring, with the proxy calling getExpireLicensedSoftwares and the expired-license
     * caption as the heading.
     */
    private void showExpireLicensedSoftwaresWindow() {
        RpcProxy<PagingLoadResult<CustomerSoftwareInfo>> proxy =
                new RpcProxy<PagingLoadResult<CustomerSoftwareInfo>>() {
                    @Override
                    protected void load(
                            Object pagingLoadConfig,
                            AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>>
                                    pagingLoadResultAsyncCallback) {
                        ServiceProvider.getInstance()
                                .getInventoryService()
                                .getExpireLicensedSoftwares(
                                        (PagingLoadConfig) pagingLoadConfig,
                                        pagingLoadResultAsyncCallback);
                    }
                };

        BasePagingLoader<PagingLoadResult<SoftwareModel>> loader =
                new BasePagingLoader<PagingLoadResult<SoftwareModel>>(
                        proxy, createSoftwareReader());
        showSoftwaresWindow(AppGlobal.getConstants().license_expired(), loader);
    }

    private void showSoftwaresWindow(
            String heading, BasePagingLoader<PagingLoadResult<SoftwareModel>> loader) {
        // Remote sort sends the sort field and direction to the server inside each load config
        // instead of sorting only the loaded page on the client. They are set before createGrid
        // triggers the first load, so even the first page arrives ordered by name, ascending.
        loader.setRemoteSort(true);
        loader.setSortField("name");
        loader.setSortDir(Style.SortDir.ASC);
        Window window = new Window();
        window.setHeadingHtml(heading);
        window.setLayout(new FitLayout());
        window.setSize(800, 500);
        // The toolbar's page size AppGlobal.PAGE_LIMIT becomes the limit in each load config the
        // proxy passes to the service.
        PagingToolBar pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
        window.setBottomComponent(pagingToolBar);
        UIUtils.setRefreshButtonText(pagingToolBar);
        window.add(createGrid(loader, pagingToolBar));
        window.setBottomComponent(pagingToolBar);
        window.layout();
        window.show();
    }

    /**
     * The ListStore is backed by the loader, so every load replaces the grid rows with the
     * reader's models. createSoftwareColumns fills configs and returns a hyperlink column, which
     * is also registered as a grid plugin below.
     */
    private Grid<SoftwareModel> createGrid(
            BasePagingLoader<PagingLoadResult<SoftwareModel>> loader, PagingToolBar pagingToolBar) {
        ListStore<SoftwareModel> store = new ListStore<SoftwareModel>(loader);
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        HyperlinkColumnConfig installedColumn =
                SoftwareViewPanel.createSoftwareColumns(configs, store);
        ColumnModel cm = new ColumnModel(configs);

        // Binding before load lets the toolbar receive the first load's events, so its page count
        // and position are correct from the start; the load itself runs before the grid exists,
        // because the store listens to the loader directly.
        pagingToolBar.bind(loader);
        loader.load();
        Grid<SoftwareModel> grid = new Grid<SoftwareModel>(store, cm);
        grid.addPlugin(installedColumn);
        // The auto-expand id "name" must match a column id among the configs built by
        // createSoftwareColumns, and it is the same field the loader sorts on.
        grid.setAutoExpandColumn("name");
        grid.setStripeRows(true);
        grid.setLoadMask(true);
        return grid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // Rebuilds every row and issues all five count requests again; each callback from an
        // earlier build still holds its own old cell panel, so late replies update those detached
        // cells, not the new rows.
        _contentPanel.removeAll();
        buildUI();
        this.layout();
    }
}
