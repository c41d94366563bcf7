/*
 * Edits a list of task targets shown in a grid whose local store is the panel's only state. The
 * toolbar's target selector adds one row per chosen target, a per-row delete action removes a row,
 * setTaskTarget replaces the whole list and clear empties it. getTargets reads the rows back in
 * display order, and checkFields lets a caller refuse to continue while the list is empty.
 */
package com.allarel.web.client;

import com.allarel.task.TaskTarget;
import com.allarel.web.client.inventory.model.TargetModel;
import com.allarel.web.client.task.TargetSelectorToolItem;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class ConfigTargetsPanel extends ContentPanel
{
    private Grid<TargetModel> _targetGrid;

    public ConfigTargetsPanel()
    {
        setLayout( new FitLayout() );
        setStyleName("config-target-panel");
        setHeadingHtml( AppGlobal.getConstants().configure_target() );

        ContentPanel gridPanel = new ContentPanel();
        gridPanel.setHeaderVisible( false );
        gridPanel.setBorders( false );
        gridPanel.setLayout( new FitLayout() );

        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // A plain store with no loader, so rows come only from the toolbar, setTaskTarget and the
        // delete action.
        ListStore<TargetModel> store = new ListStore<TargetModel>();

        configs.add( new ColumnConfig( "targetType",
                                       AppGlobal.getConstants().target_type(),
                                       100 ) );
        configs.add( new ColumnConfig( "targetDetail",
                                       AppGlobal.getConstants().target_details(),
                                       300 ) );

        // The delete action goes into the column model here and is attached to the grid as a
        // plugin once the grid exists.
        RowAction delRowAction = createDelRowAction();
        configs.add(delRowAction);

        _targetGrid = new Grid<TargetModel>( store, new ColumnModel( configs ) );
        _targetGrid.addPlugin( delRowAction );

        gridPanel.add( (Widget) _targetGrid );
        gridPanel.setTopComponent( createToolBar() );
        gridPanel.setStyleAttribute( "margin", "3px" );

        add( gridPanel );
        layout();
    }

    private ToolBar createToolBar()
    {
        ToolBar toolBar = new ToolBar();      

        // Each target picked through the selector becomes a new row at the end of the store.
        Button addItem = new TargetSelectorToolItem()
        {
            @Override
            public void doSelectTarget( TaskTarget target )
            {
                _targetGrid.getStore().add( new TargetModel( target ) );
            }
        };

        toolBar.add( addItem );

        return toolBar;
    }


    private RowAction createDelRowAction()
    {
        return new RowAction( "./img/task/delete.gif" ) {

            @Override
            public void onClick( GridEvent ge )
            {
                // Guards against an empty store, where there is no row to remove.
                if( _targetGrid.getStore().getCount() > 0 )
                {
                    TargetModel model;
                    model = _targetGrid.getStore().getAt( ge.getRowIndex() );
                    _targetGrid.getStore().remove( model );
                }
            }
        };
    }


    /**
     * Removes every existing row first, so the grid shows exactly the given list in its order;
     * targets must not be null, because iterating a null list throws NullPointerException.
     */
    public void setTaskTarget( List<TaskTarget> targets )
    {
        _targetGrid.getStore().removeAll();

        for( TaskTarget target : targets )
        {
            _targetGrid.getStore().add( new TargetModel( target ) );
        }
    }

    public List<TaskTarget> getTargets()
    {
        List<TaskTarget> targets = new ArrayList<TaskTarget>();

        // Indexes from 0 to getCount minus one, so the returned list follows grid order and is
        // empty when the grid is empty.
        for( int i = 0; i < _targetGrid.getStore().getCount(); i++ )
        {
            targets.add( _targetGrid.getStore().getAt( i ).getTaskTarget() );
        }

        return targets;
    }

    /**
     * Returns false and alerts the user when no target is listed; otherwise returns true without
     * showing anything.
     */
    public boolean checkFields()
    {
        int sz = _targetGrid.getStore().getCount();

        if( sz == 0 )
        {
             MessageBox.alert(
                      AppGlobal.getConstants().attention(),
                      AppGlobal.getMessages().select_at_least_one_target(),
                      null );

            return false;
        }

        return true;
    }

    public void clear()
    {
        _targetGrid.getStore().removeAll();
    }
}
