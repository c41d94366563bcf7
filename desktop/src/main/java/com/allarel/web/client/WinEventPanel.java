/*
 * Shows the Windows event log entries of one agent. The launch method asks for a log name and a
 * day count, then doIt opens a window that holds a WinEventPanel. The panel's constructor builds
 * the grid, which creates the shared loader, and then calls load. Load hides the split panel
 * behind a waiting label and starts an RPC through the proxy. The data reader turns the Response
 * into grid models and shows the split panel again, and clicking a row puts a formatted details
 * form into the split panel's secondary area.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.files.WinEventBean;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoadResult;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.comm.SplitPanel;

import java.util.ArrayList;
import java.util.List;

public class WinEventPanel extends ContentPanel
{
	private SplitPanel _splitPanel;
	private AgentInfo  _agentInfo;
	/**
	 * Created by createGrid; until it is set, load does nothing, so the grid must exist before any
	 * load call.
	 */
	private BaseListLoader<ListLoadResult<WinEventModel>>  _loader;
	/**
	 * Shown while a load runs; the data reader hides it again once a Response has been read.
	 */
	private Label	_waitingText = new Label( "<p><p><br><h1>&nbsp;&nbsp;" + ((AppGlobal.getConstants().please_wait() + "...</h1>")));


	public WinEventPanel( AgentInfo agentInfo, String log, int days )
	{
		setHeaderVisible( false );

		_agentInfo = agentInfo;
        setLayout(new FitLayout());
		
        _splitPanel = new SplitPanel();
        add( _splitPanel );
        _splitPanel.setSecondarySize( 120F );
        // Building EventsPanel runs createGrid, which sets _loader, so this line must come before
        // the load call below or that load would be skipped.
        _splitPanel.setMainWidget( new EventsPanel() );

        load( new String[] { log }, days );
	}


	/**
	 * Opens a 750 by 500 window for the chosen log and day count; the device name is escaped
	 * because the heading is set as HTML.
	 */
	private static void doIt( final AgentInfoModel model, String log, int days )
	{
		final Window w = new Window();
		w.setHeadingHtml( "Windows Events - " + SafeHtmlUtils.htmlEscape( String.valueOf( model.getAgentInfo().getDeviceName())) );
		w.setSize( 750, 500 );
		w.setLayout(new FitLayout());
		
		WinEventPanel panel = new WinEventPanel( model.getAgentInfo(), log, days );
		w.add( panel );
		w.show();
	}


	public static void launch( final AgentInfoModel model )
	{
		final Window w = new Window();
		w.setHeadingHtml( "Windows Event " + AppGlobal.getConstants().settings() + " (" + SafeHtmlUtils.htmlEscape( String.valueOf( model.getAgentInfo().getDeviceName())) + ")" );
		w.setLayout(new FitLayout());
		w.setWidth( 500 );
		w.setHeight( 200 );
		w.setAutoHeight( false );

		FormPanel panel = new FormPanel();
		panel.setHeaderVisible( false );
		panel.setBodyBorder( false );

		// Three fixed log names are offered, with System preselected below.
		ListStore<WinEventLogName> logs = new ListStore<WinEventLogName>();
		final WinEventLogName system = new WinEventLogName( "System" );
		logs.add( system );
		logs.add( new WinEventLogName( "Application" ));
		logs.add( new WinEventLogName( "Security" ));
		
		final ComboBox<WinEventLogName> logField = new ComboBox<WinEventLogName>();  
		logField.setFieldLabel( "Log Name" );  
		logField.setDisplayField( "name" );
		logField.setWidth( 150 );
		logField.setStore( logs );
		logField.setTypeAhead( true );
		logField.setTriggerAction( ComboBox.TriggerAction.ALL );
		logField.setValue( system );
		panel.add( logField );

		final TextField<String>  daysField = new TextField<String>();
		daysField.setFieldLabel( "Number of " + "Days" );  
		daysField.setAllowBlank( false );
		// Defaults to one day; the OK handler accepts only whole numbers from 1 to 10.
		daysField.setValue( "1" );
		panel.add( daysField );
		UIUtils.attachHelp( daysField, "doc/help/agents/event_days.html" );

		panel.setLabelWidth( 250 );
		w.add( panel );
		w.setModal( true );
		
		w.setButtonAlign( Style.HorizontalAlignment.CENTER );
		Button okBtn = new Button( AppGlobal.getConstants().ok());

		okBtn.addSelectionListener(new SelectionListener<ButtonEvent>()
		{
			public void componentSelected( ButtonEvent event )
			{
				int days = 1;
				try
				{
					// A blank or non-numeric value, e.g. "abc", throws here and ends in the catch
					// below; "0" or "11" parse but fail the range test.
					days = Integer.parseInt( daysField.getValue() );

					if( days < 1 || days > 10 )
					{
						MessageBox.alert( AppGlobal.getConstants().error(), "days must be a positive number between 1 to 10", null);
						return;
					}
				}
				catch( Exception e )
				{
					MessageBox.alert( AppGlobal.getConstants().error(), AppGlobal.getConstants().positive_interval(), null);
					return;
				}

				String log = logField.getValue().getName();
				doIt( model, log, days );
				// The settings dialog closes only after the events window has been opened; on
				// invalid input it stays open.
				w.hide();
			}
		});
		
		Button cancelBtn = new Button( AppGlobal.getConstants().cancel());
		cancelBtn.addSelectionListener( new SelectionListener<ButtonEvent>()
		{
			public void componentSelected(ButtonEvent event)
			{
				w.hide();
			}
		});

		w.addButton( okBtn );
		w.addButton( cancelBtn );
		w.show();
	}


	/**
	 * Builds a fresh config on each call; the logs parameter is an array, though the constructor
	 * passes a single name.
	 */
	public void load( String[] logs, int days )
	{
		WinEventLoadConfig config = new WinEventLoadConfig();
		config.setAgentInfo( _agentInfo );
		config.setLogs( logs );
		config.setDays( days );

		// Without a loader the config is dropped and no request is made.
		if( _loader != null )
		{
			_splitPanel.setVisible( false );
			add( _waitingText );
			_loader.load( config );
		}
	}


	private Grid<WinEventModel> createGrid()
	{
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		ColumnConfig column = new ColumnConfig("log", "Log", 60);
		configs.add( column );

		column = new ColumnConfig("eventid", "Event ID", 60);
		configs.add( column );

		column = new ColumnConfig( "source", "Source", 130);
		configs.add( column );

		column = new ColumnConfig( "time", "Time", 120);
		configs.add( column );

		column = new ColumnConfig( "level", "Level", 60);
		configs.add( column );

		column = new ColumnConfig( "message", "Message", 300);
		configs.add( column );

		ColumnModel cm = new ColumnModel( configs );

		RpcProxy<List<WinEventModel>> proxy = new RpcProxy<List<WinEventModel>>()
		{
			@SuppressWarnings("unchecked")
			protected void load( Object config, final AsyncCallback asyncCallback )
			{
				// Each load goes through the RPC service, using the config that was passed to the
				// loader.
				ServiceProvider.getInstance().getWinEventService().getEvents( (WinEventLoadConfig)config, new LogoutCallback<Response>()
				{
					public void doSuccess(Response response)
					{
						// A failed response is reported but still handed on, so the reader runs
						// and the waiting label is cleared; its value may then be null, which
						// gives an empty grid.
						if( !response.isSuccessful())
							MessageBox.alert( AppGlobal.getConstants().error(), String.valueOf( response.getMessage()), null);
						asyncCallback.onSuccess( response );
					}
				});
			}
		};

		_loader = new BaseListLoader<ListLoadResult<WinEventModel>>( proxy, new DataReader< ListLoadResult<WinEventModel>>()
		{
			@SuppressWarnings("unchecked")
			public ListLoadResult<WinEventModel> read( Object listLoadConfig, Object data )
			{
				 // Any other data type yields null and leaves the waiting label visible.
				 if( data instanceof Response )
				 {
					 Response rs = (Response)data;
					 List<WinEventBean> beans = (List<WinEventBean>)rs.getValue();

					 List<WinEventModel> models = new ArrayList<WinEventModel>();
					 if( beans != null )
					 {
						 for( WinEventBean bean : beans )
						 {
							 WinEventModel model = new WinEventModel( bean );
							 models.add( model );
						 }
					 }

					 _waitingText.setVisible( false );
					 _splitPanel.setVisible( true );
					 return (ListLoadResult)new BaseListLoadResult( models );
				 }

				 return null;
			}
		});

		_loader.setReuseLoadConfig( true );
		// The loader starts sorted by the time column, newest events first.
		_loader.setSortField( "time" );  
		_loader.setSortDir( Style.SortDir.DESC);  

		ListStore<WinEventModel> store = new ListStore<WinEventModel>( _loader );
		Grid<WinEventModel> grid = new Grid<WinEventModel>( store, cm );
		// The message column takes the width left over by the fixed-width columns.
		grid.setAutoExpandColumn( "message" );
		grid.setLoadMask( true );
		grid.getSelectionModel().setSelectionMode( Style.SelectionMode.SINGLE );

		new QuickTip( grid );
		return grid;
	}



	private class EventsPanel extends ContentPanel
	{
		public EventsPanel()
		{
			setHeaderVisible( false );
			setLayout(new FitLayout());

			Grid<WinEventModel> grid = createGrid();
			add( grid );

			grid.addListener( Events.RowClick, new Listener<GridEvent>()
			{
				public void handleEvent( GridEvent event )
				{
					int index = event.getRowIndex();
					// Negative indexes are ignored, so clicks outside a data row leave the details
					// unchanged.
					if( index >= 0 )
					{
						Grid<WinEventModel> grid = event.getGrid();
						WinEventModel bm = grid.getStore().getAt( index );

						LayoutContainer container = new LayoutContainer();
						container.setScrollMode(Style.Scroll.AUTO);
						container.add( createDetailsPanel( bm.getWinEventBean()));
						// Each click replaces the previous details view in the secondary area.
						_splitPanel.setSecondaryWidget( container );
					}
				}

				private FormPanel createDetailsPanel( WinEventBean event )
				{
					FormPanel panel = new FormPanel();
					panel.setHeaderVisible( true );
					panel.setHeadingHtml( AppGlobal.getConstants().message()  + " [" + event.getEventCode() + "] - " + event.getDate());
					panel.setBodyBorder( false );

					LabelField msg = new LabelField();
					String text = event.getMessage();
					// Angle brackets are escaped before the markup is added, so only the <br> and
					// &nbsp; produced here take effect in the label.
					text = text.replaceAll( "<", "&lt;" );
					text = text.replaceAll( ">", "&gt;" );
					// A double &nbsp; in the message becomes a line break. This runs before spaces
					// are converted, so the entities added by later steps are not matched here.
					text = text.replaceAll( "&nbsp;&nbsp;", "<br>" );
					// Spaces become &nbsp; so that runs of spaces survive HTML rendering; e.g. "a
					// b" gives "a&nbsp;&nbsp;b".
					text = text.replaceAll( " ", "&nbsp;" );
					// Each tab becomes eight non-breaking spaces, so "a\tb" shows "a", eight
					// spaces, then "b".
					text = text.replaceAll( "\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );
					// The formatted text is shown as the field label, widened to 650 below; trim
					// only strips characters such as line feeds, since spaces and tabs are already
					// entities.
					msg.setFieldLabel( text.trim());
					panel.setLabelWidth( 650 );
					panel.add( msg );
					return panel;
				}
			});
		}
	}
}
