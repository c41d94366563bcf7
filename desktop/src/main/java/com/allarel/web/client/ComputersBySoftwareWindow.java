/*
 * Shows a paged list, in a modal window, of the computers on which one software item is installed,
 * and opens the details of a computer when its name is clicked. An RPC proxy fetches raw pages
 * from the inventory service, a reader wraps them into grid models, and one loader feeds both the
 * store and the paging toolbar. Nothing is fetched until loadData asks the toolbar for the first
 * page.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerBySoftware;
import com.allarel.inventory.Software;
import com.allarel.web.client.inventory.DeviceDetailsWindow;
import com.allarel.web.client.inventory.model.ComputerBySoftwareModel;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class ComputersBySoftwareWindow extends Window
{
    private PagingToolBar _pagingToolbar;

    public ComputersBySoftwareWindow(final Software software)
    {
        setSize(700,500);
        setModal(true);
        setPlain(true);
        setHeadingHtml(software.getName());
        setLayout(new FitLayout());


        ContentPanel panel = new ContentPanel();
        panel.setLayout(new FitLayout());
        panel.setHeaderVisible(false);
        panel.setBorders(false);
        add(panel);

        // The load config passed in is the loader's PagingLoadConfig, which carries the offset and
        // limit; the software ID is captured from the constructor argument.
        RpcProxy<PagingLoadResult<ComputerBySoftware>> proxy = new RpcProxy<PagingLoadResult<ComputerBySoftware>>()
        {
         @Override
         protected void load(Object o, final AsyncCallback<PagingLoadResult<ComputerBySoftware>> listAsyncCallback)
         {
            ServiceProvider.getInstance().getInventoryService()
                  .getComputersBySoftware(software.getId(), (PagingLoadConfig) o,
                   new LogoutCallback<PagingLoadResult<ComputerBySoftware>>(){
               public void doSuccess(PagingLoadResult<ComputerBySoftware> computerBySoftwares)
               {
                  // Forwards the raw page unchanged, because conversion to grid models happens in
                  // the reader below.
                  listAsyncCallback.onSuccess(computerBySoftwares);
               }
            });
         }
        };


        BasePagingLoader<BasePagingLoadResult<ComputerBySoftwareModel>> loader = new BasePagingLoader<
                BasePagingLoadResult<ComputerBySoftwareModel>>( proxy ,
                new DataReader<BasePagingLoadResult<ComputerBySoftwareModel>>() {
              // Turns a page of ComputerBySoftware into a page of ComputerBySoftwareModel, one
              // model per item, and keeps the offset and total length so the toolbar can still
              // work out page numbers; for example, offset 40 with a total of 45 and a limit of 20
              // shows page 3 of 3.
              public BasePagingLoadResult<ComputerBySoftwareModel> read(
                    Object loadConfig, Object loadResult )
              {
                  PagingLoadResult<ComputerBySoftware> result;
                  result = (PagingLoadResult<ComputerBySoftware>)loadResult;

                  List<ComputerBySoftware> computers = result.getData();
                  List<ComputerBySoftwareModel> models = new ArrayList<ComputerBySoftwareModel>();
                  for( ComputerBySoftware c : computers )
                  {
                      models.add( new ComputerBySoftwareModel( c ) );
                  }

                  return new BasePagingLoadResult<ComputerBySoftwareModel>
                  (models, result.getOffset(), result.getTotalLength() );
              }
        } );

        // Binding hands control of the loader to the toolbar, so its buttons issue paged loads of
        // AppGlobal.PAGE_LIMIT rows.
        _pagingToolbar = new PagingToolBar( AppGlobal.PAGE_LIMIT );
        _pagingToolbar.bind( loader );

        // The store is backed by the same loader, so each loaded page replaces the rows shown in
        // the grid.
        ListStore<ComputerBySoftwareModel> store = new ListStore<ComputerBySoftwareModel>( loader );

        panel.add( (Widget) createComputerBySoftwareGrid(store) );

        panel.setBottomComponent( _pagingToolbar );
    }


    private Grid<ComputerBySoftwareModel> createComputerBySoftwareGrid(final ListStore<ComputerBySoftwareModel> store)
    {

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        
        HyperlinkColumnConfig linkColumn = new HyperlinkColumnConfig( "name",
                 AppGlobal.getConstants().name(), 200 )
         {
            @Override
            public void linkClicked(GridEvent event)
            {
               // The row index refers to the store's current page, so it picks the model actually
               // shown in the clicked row.
               ComputerBySoftwareModel model = store.getAt(event.getRowIndex());
               
               // The computer is looked up by the device ID held in the row's software record, and
               // the details window opens only when that lookup succeeds.
               ServiceProvider.getInstance()
                   .getInventoryService()
                   .getComputer( model.getComputerBySoftware().getSoftware().getDeviceID(),
                                 new LogoutCallback<Computer>()
                   {
                      @Override
                      public void doSuccess(final Computer computer)
                      {
                          DeviceDetailsWindow w = new DeviceDetailsWindow(computer, 
                              ServiceProvider.getInstance().getInventoryService());
                          w.show();
                      }
                   });
            }
         };
         configs.add( linkColumn );


        ColumnConfig column = new ColumnConfig("domain", AppGlobal.getConstants().domain(), 150);
        configs.add(column);
        column = new ColumnConfig("date", AppGlobal.getConstants().installed_on(), 150);
        configs.add(column);

        ColumnModel cm = new ColumnModel(configs);
        Grid<ComputerBySoftwareModel> grid;
        grid = new Grid<ComputerBySoftwareModel>(store, cm);
        // The name column takes whatever width is left after the fixed-width domain and date
        // columns.
        grid.setAutoExpandColumn("name");
        
        grid.addPlugin(linkColumn);

        grid.setStripeRows(true);
        grid.setLoadMask(true);


        return grid;
    }


    /**
     * Loads the first page; call it after creating the window, since the constructor does not load
     * anything itself.
     */
    public void loadData()
    {
        _pagingToolbar.first();
    }
}
