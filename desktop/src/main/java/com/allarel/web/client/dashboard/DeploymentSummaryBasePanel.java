/*
 * Base for dashboard portlets that show a deployment chart with a clickable legend. Subclasses
 * supply the chart image URL and the deployment types. refresh calls buildUI, which sets the chart
 * parameters, clears the chart area and adds the image. Once the image has loaded, statistics for
 * the same chart ID are fetched and a legend is added beside it. Clicking a legend count opens a
 * modal window that loads the deployments with that status and pages them in memory.
 */
package com.allarel.web.client.dashboard;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.task.Deployment;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.client.task.TaskGridCellRenderCreator;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.PagingModelMemoryProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.List;

public abstract class DeploymentSummaryBasePanel extends DashBoardBasePanel {
	
	/**
	 * Holds the chart image and the legend as two half-width columns.
	 */
	private LayoutContainer _chartContent = new LayoutContainer();
	private LayoutContainer _recentlyContent = new LayoutContainer();

	public DeploymentSummaryBasePanel() {
		setCollapsible(true);
		// Sets the column layout on _chartContent before it is added to the container.
		init();

		setLayout(new FitLayout());
		LayoutContainer container = new LayoutContainer();
		container.add(_chartContent);
		container.setBorders(true);
		add(container);
		layout();
	}

	private void init() {
		_chartContent.setLayout(new ColumnLayout());
		_recentlyContent.setLayout(new FitLayout());
	}

	public abstract String getChartImgURL();

	/**
	 * A fresh chartID is generated on each call and passed as a parameter; the statistics request
	 * waits for the image's load event and reuses that same ID.
	 */
	public void buildUI() {
		final String chartID = generateChartID();

		addParameter("chartDataSourceType", "deploymentType");
		addParameter("chartType", 1);
		addParameter("chartID", chartID);
		
		_recentlyContent.removeAll();
		// Clears the previous image and legend; without this, every refresh would append another
		// pair of columns.
		_chartContent.removeAll();
		Image img = getChartImage(getChartImgURL());

		img.addLoadHandler(new LoadHandler() {
			public void onLoad(LoadEvent e) {
				ServiceProvider.getInstance().getMainService().getChartStatisticInfos(chartID,
						new LogoutCallback<List<ChartStatisticInfo>>() {
							@Override
							public void doSuccess(
									List<ChartStatisticInfo> chartStatisticInfos) {
								// The legend is built but hidden when no entry has a positive
								// value.
								boolean visibleStatus = !isLegendNoData(chartStatisticInfos);
								createLegend(chartStatisticInfos, visibleStatus);
							}
						});
			}
		});

		LayoutContainer c = new LayoutContainer();
		c.add(img);
		// The image takes the left half; the legend added later by createLegend takes the right
		// half.
		_chartContent.add(c, new ColumnData(.5));
		_chartContent.layout();
	}
	
	public abstract List<Short> getDeployTypes();

	/**
	 * Returns true when every value is null or not positive, and also for an empty list. For
	 * example, values [null, 0, 3] give false.
	 */
	private boolean isLegendNoData(List<ChartStatisticInfo> chartStatisticInfos) {
		boolean noData = true;
		for (ChartStatisticInfo legendItem : chartStatisticInfos) {
			if (legendItem.getValue() != null && legendItem.getValue().intValue() > 0) {
				noData = false;
				break;
			}
		}

		return noData;
	}

	private void createLegend(List<ChartStatisticInfo> chartStatisticInfos, boolean visibleStatus) {
		LayoutContainer c = new LayoutContainer();
		c.setStyleAttribute("padding", "10px");
		for (final ChartStatisticInfo legendItem : chartStatisticInfos) {
			HorizontalPanel p = new HorizontalPanel();
			ChartStatisticInfo.Color color = legendItem.getColor();
			Html html = createLegendSqure(color.getR(), color.getG(), color.getB());
			p.add(html);
			p.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
			p.add(new LabelField(getDisplayText(legendItem.getKey()) + " "));
			// A null value shows as "null". Null or values below 1 get a plain label; for example,
			// 0 gives the label "0" while 4 gives a clickable link.
			String linkText = legendItem.getValue() + "";
			if (legendItem.getValue() == null || legendItem.getValue().intValue() < 1) {
				p.add(new LabelField(linkText));
			} else {
				Anchor link = new Anchor();
				link.setText(linkText);
				link.setStyleName("hyperlink");
				link.addClickHandler(new ClickHandler() {
					public void onClick(ClickEvent e) {
						showDeploymentsInfo(legendItem);
					}
				});
				p.add(link);
			}
			c.add(p);
		}
		c.setVisible(visibleStatus);
		_chartContent.add(c, new ColumnData(.5));
		_chartContent.layout();
	}

	/**
	 * Opens a modal 700 by 400 window headed with the status label and holding the deployment
	 * grid.
	 */
	private void showDeploymentsInfo(final ChartStatisticInfo legendItem) {
		Window window = new Window();
		window.setHeadingHtml(AppGlobal.getConstants().deployment_status()
				+ getDisplayText(legendItem.getKey()));
		window.setLayout(new FitLayout());
		window.setSize(700, 400);
		window.setModal(true);
		window.add((createDeploymentsPanel(legendItem)));
		window.layout();
		window.show();
	}

	private ContentPanel createDeploymentsPanel(ChartStatisticInfo legendItem) {
		ContentPanel contentPanel = new ContentPanel();
		contentPanel.setHeaderVisible(false);
		contentPanel.setBodyBorder(false);
		contentPanel.setLayout(new FitLayout());
		PagingToolBar pagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
		UIUtils.setRefreshButtonText(pagingToolBar);
		// Casts the key to Integer as a deployment status code; a key of another type throws
		// ClassCastException.
		addDeploymentsGridToPanel((Integer) legendItem.getKey(), contentPanel, pagingToolBar);
		contentPanel.setBottomComponent(pagingToolBar);
		return contentPanel;
	}

	/**
	 * The column ids deployName, status, owner and lastModified must match property names of the
	 * models in the store; deployName takes up spare width.
	 */
	public Grid<BeanModel> createDeploymentGrid(ListStore<BeanModel> store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		ColumnConfig columnConfig = new ColumnConfig("deployName", AppGlobal.getConstants().deployment_name(),
				120);
		configs.add(columnConfig);

		columnConfig = new ColumnConfig("status", AppGlobal.getConstants().status(), 80);
		columnConfig.setRenderer(TaskGridCellRenderCreator.createDeployGridCellStatusRender());
		configs.add(columnConfig);

		columnConfig = new ColumnConfig("owner", AppGlobal.getConstants().created_by(), 120);
		configs.add(columnConfig);
		columnConfig = new ColumnConfig("lastModified", AppGlobal.getConstants().last_modified(), 140);
		columnConfig.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
		configs.add(columnConfig);

		Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(configs));
		grid.setAutoExpandColumn("deployName");
		grid.setLoadMask(true);
		grid.setStripeRows(true);

		return grid;
	}

	/**
	 * Fetches every matching deployment in one call, then wraps the list in an in-memory paging
	 * proxy, so paging happens on the client.
	 */
	private void addDeploymentsGridToPanel(int status, final ContentPanel contentPanel,
			final PagingToolBar pagingToolBar) {
		ServiceProvider.getInstance().getTaskService()
				.getDeployments(getDeployTypes(), status, new LogoutCallback<List<Deployment>>() {
					@Override
					public void doSuccess(List<Deployment> deployments) {
						List<DeployModel> modelList = new ArrayList<DeployModel>();
						modelList.clear();
						for (Deployment deployment : deployments) {
							modelList.add(new DeployModel(deployment));
						}

						PagingModelMemoryProxy proxy = new PagingModelMemoryProxy(
								PagingReader.convertToModelDataList(modelList));
						PagingLoader loader = new BasePagingLoader(proxy);
						loader.setRemoteSort(true);
						pagingToolBar.bind(loader);

						ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

						contentPanel.add(createDeploymentGrid(store));
						contentPanel.layout();
						// Triggers the first page load; until then the grid is empty.
						pagingToolBar.first();
					}
				});
	}

	/**
	 * Maps status codes 0, 2, 3, 5 and 6 to labels and shows any other code as its number; a key
	 * that is not an Integer throws ClassCastException.
	 */
	private String getDisplayText(Comparable key) {
		int currentKey = (Integer) key;
		switch (currentKey) {
		case 0:
			return AppGlobal.getConstants().ready();
		case 2:
			return AppGlobal.getConstants().failed();
		case 3:
			return AppGlobal.getConstants().ok();
		case 5:
			return AppGlobal.getConstants().processing();
		case 6:
			return AppGlobal.getConstants().executed();
		default:
			return key + "";
		}
	}

	/**
	 * Rebuilds the chart from scratch, so each refresh uses a new chart ID.
	 */
	public void refresh() {
		buildUI();
		layout();
	}
}
