/*
 * Builds the settings form for a time-spent report. It has a report-by combo (organization or
 * technician), a display-unit combo (minute or hour), a closed-tickets checkbox, and a framed
 * panel with one row per chosen organization or agent. The constructor creates the widgets and
 * then calls initData, which copies any existing setting into them and lets initReportPanel build
 * the rows. On submit, getReportSetting validates the form and collects the distinct row values,
 * and the setting is saved through the report service. Only after a successful save is the
 * overridable submitCallback hook invoked.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Organization;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.data.Ticket;
import com.fentenia.data.TimeSpentReportSetting;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelOrganization;
import com.fentenia.web.client.data.ModelUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimeSpendReportPanel extends ReportSettingPanelBase
{
	//Select setting
	private SimpleComboBox2<Integer> _comboReportBy	= new SimpleComboBox2<Integer>();
	private SimpleComboBox2<Integer> _comboDisplayUnit;
	
	private CheckBox _checkClosed;
	
	private ContentPanel	_reportPanel;
	private LayoutContainer	_reportContainer;
	private Text _buttonText;

	public TimeSpendReportPanel(ReportSettingBase setting)
	{
		super(setting);
		
		_comboReportBy.setDisplayField("report");
		_comboReportBy.setEditable(false);
		_comboReportBy.setFieldLabel(AppGlobal.getAppConstants().reportBy());
		
		ListStore<SimpleComboStore<Integer>> store = new ListStore<SimpleComboStore<Integer>>();
		// Value 0 means organization and 1 means technician. The add button, initReportPanel and
		// getReportSetting all branch on these same two numbers.
		store.add(new SimpleComboStore<Integer>(AppGlobal.getAppConstants().labelOrganization(), 0, "report"));
		store.add(new SimpleComboStore<Integer>(AppGlobal.getAppConstants().labelTechnician(), 1, "report"));
		_comboReportBy.setStore(store);
		// This default is set before the selection listener is registered, so it cannot trigger a
		// rebuild of the rows, which do not exist yet.
		_comboReportBy.setSimpleValue(0);
		
		add(_comboReportBy);
		
		_comboDisplayUnit = new SimpleComboBox2<Integer>();
		_comboDisplayUnit.setDisplayField("unit");
		_comboDisplayUnit.setEditable(false);
		_comboDisplayUnit.setFieldLabel(AppGlobal.getAppConstants().timeDisplayUnit());
		
		ListStore<SimpleComboStore<Integer>> storeUnit = new ListStore<SimpleComboStore<Integer>>();
		storeUnit.add(new SimpleComboStore<Integer>(AppGlobal.getAppConstants().minute(), 0, "unit"));
		storeUnit.add(new SimpleComboStore<Integer>(AppGlobal.getAppConstants().hour(), 1, "unit"));
		_comboDisplayUnit.setStore(storeUnit);
		_comboDisplayUnit.setSimpleValue(0);
		
		add(_comboDisplayUnit);
		
		_comboReportBy.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<Integer>>(){

			@Override
			public void selectionChanged(SelectionChangedEvent<SimpleComboStore<Integer>> se)
			{
				SimpleComboStore<Integer> item = se.getSelectedItem();
				
				// Passing change as true makes the stored setting's list be ignored, so switching
				// mode clears the panel and leaves one empty row of the new kind.
				initReportPanel(item.getValue(), true);
			}
		});
		
		_checkClosed = new CheckBox();
		_checkClosed.setBoxLabel(AppGlobal.getAppConstants().closedTicketsOnly());
		_checkClosed.setLabelSeparator("");
		add(_checkClosed);
		
		_reportPanel = new ContentPanel();
		_reportPanel.setFrame(true);
		_reportPanel.setHeadingHtml(AppGlobal.getAppConstants().reportByOrganization());
		_reportPanel.setLayoutOnChange(true);
		
		_reportContainer = new LayoutContainer();
		_reportContainer.setStyleAttribute("padding", "20px");
		_reportContainer.setLayoutOnChange(true);
		
		_reportPanel.add((Widget) _reportContainer);
		
		add(_reportPanel);
				
		IconButton addButton = new IconButton("icon-btn-add-big", new SelectionListener<IconButtonEvent>() {

			@Override
			public void componentSelected(IconButtonEvent ce) 
			{
				// The new row always matches the current mode; a value other than 0 or 1 adds
				// nothing.
				if( _comboReportBy.getSimpleValue() == 0 )
				{
					_reportContainer.add((Widget) new ReportOrganizationItem(null));
				}
				else
				if( _comboReportBy.getSimpleValue() == 1 )
				{
					_reportContainer.add((Widget) new ReportAgentItem(null));
				}
			}
		});	
		
		HorizontalPanel hp = new HorizontalPanel();
		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("20px");
		hp.add(new Html("&nbsp;"), td);
		hp.add((Widget) addButton);
		
		td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		// This initial text fits organization mode only; initReportPanel rewrites it for whichever
		// mode initData settles on.
		_buttonText = new Text(AppGlobal.getAppConstants().txtAdd() + " " + AppGlobal.getAppConstants().labelOrganization());
		
		hp.add(_buttonText, td);
		_reportPanel.add((Widget) hp);
		
		// Must run last because it fills the combos and the checkbox and writes into
		// _reportContainer and _buttonText, all created above.
		initData();
	}

	private void initData()
	{
		// With no setting, the widgets keep their defaults: organization, minutes, unchecked.
		if( setting != null )
		{
			super.initData(setting);
			
			// The cast assumes the base setting really is a TimeSpentReportSetting; any other
			// subclass throws ClassCastException here.
			TimeSpentReportSetting s = (TimeSpentReportSetting)setting;
			
			_checkClosed.setValue(s.getClosedTicketOnly());
			_comboReportBy.setSimpleValue(s.getReportBy());
			_comboDisplayUnit.setSimpleValue(s.getDisplayUnit());
		}
		
		initReportPanel(_comboReportBy.getSimpleValue(), false);
	}

	/**
	 * Rebuilds the rows for reportBy (0 or 1) and updates the heading and button label. The change
	 * flag decides between restoring saved values and starting with one blank row.
	 */
	private void initReportPanel(int reportBy, boolean change)
	{
		_reportContainer.removeAll();
		
		if( reportBy == 0 )
		{
			_reportPanel.setHeadingHtml(AppGlobal.getAppConstants().reportByOrganization());
			_buttonText.setText(AppGlobal.getAppConstants().txtAdd() + " " + AppGlobal.getAppConstants().labelOrganization());
			
			// On first load of a saved setting, each stored value becomes a prefilled row, so two
			// saved organizations give two rows. An empty stored list gives no rows at all,
			// because the else branch is skipped.
			if( setting != null && !change )
			{
				TimeSpentReportSetting s = (TimeSpentReportSetting)setting;
				for(Serializable v : s.getReportList() )
					_reportContainer.add((Widget) new ReportOrganizationItem((Organization)v));
				
			}
			else
				_reportContainer.add((Widget) new ReportOrganizationItem(null));
		}
		else
		if( reportBy == 1 )
		{
			_reportPanel.setHeadingHtml(AppGlobal.getAppConstants().reportByAgent());
			_buttonText.setText(AppGlobal.getAppConstants().txtAdd() + " " + AppGlobal.getAppConstants().labelTechnician());
			
			if( setting != null && !change )
			{
				TimeSpentReportSetting s = (TimeSpentReportSetting)setting;
				// Each stored value is cast to User, so this expects the list to have been saved
				// in technician mode.
				for(Serializable v : s.getReportList() )
					_reportContainer.add((Widget) new ReportAgentItem((User)v));
			}
			else
				_reportContainer.add((Widget) new ReportAgentItem(null));
		}	
	}
	
	/**
	 * Returns null in two cases: when the base checkFields fails, or when no row holds a value.
	 * Only the second case alerts here, with a message matching the mode.
	 */
	protected TimeSpentReportSetting getReportSetting()
	{
		if( !checkFields() )
			return null;
		
		List<Serializable> l = getReportList();
		if( l == null || l.size() == 0 )
		{
			if( _comboReportBy.getSimpleValue() == 0 )
			{
				AppGlobal.alert(AppGlobal.getAppConstants().organizationRequired());
			}
			else
			if( _comboReportBy.getSimpleValue() == 1 )
			{
				AppGlobal.alert(AppGlobal.getAppConstants().agentRequired());
			}
			
			return null;
		}
		
		// This local shadows the inherited setting field, so a fresh object is built and the field
		// stays untouched.
		TimeSpentReportSetting setting = new TimeSpentReportSetting();
		initReportSetting(setting);
		setting.setCloseTicketOnly(_checkClosed.getValue());
		setting.setReportBy(_comboReportBy.getSimpleValue());
		setting.setDisplayUnit(_comboDisplayUnit.getSimpleValue());
		setting.setReportList(l);
		
		return setting;
	}
	
	public void doSubmit()
	{
		// Declared final so the success callback can hand this same object to submitCallback.
		final TimeSpentReportSetting setting = getReportSetting();
		if( setting == null )
			return;
		
		ServiceProvider.getInstance().getReportService().saveReportSetting(setting, new LogoutCallback<Void>(){

			@Override
			public void onFailure(Throwable caught)
			{
				AppGlobal.handleRequestException(caught);
				
			}

			@Override
			public void doSuccess(Void result)
			{
				// Runs only after the server confirms the save; on failure the exception handler
				// is called and the hook is skipped.
				submitCallback(setting);
			}});
	}

	/**
	 * Empty hook; subclasses override it to react to a completed save.
	 */
	protected void submitCallback(TimeSpentReportSetting setting)
	{
		
	}

	// Collects the distinct organizations or agents selected in the report items
	private List<Serializable> getReportList()
	{
		List<Serializable> l = new ArrayList<Serializable>();
		List<Component> items = _reportContainer.getItems();
		// Rows with nothing selected are skipped, and repeats are dropped through List.contains,
		// which uses equals. For example, rows holding A, A and nothing yield [A].
		for(Component item : items)
		{
			if( item instanceof ReportOrganizationItem )
			{
				Organization organization = ((ReportOrganizationItem)item).getOrganization();
				if( organization != null && !l.contains(organization) )
					l.add(organization);
			}
			else
			if( item instanceof ReportAgentItem )
			{
				User agent = ((ReportAgentItem)item).getAgent();
				if( agent != null && !l.contains(agent) )
					l.add(agent);
			}
		}
		
		return l;
	}

	public class ReportAgentItem extends HorizontalPanel
	{
		private User _agent;
		private BeanModelComboBox<BeanModelTag> _comboAgent;
		
		public ReportAgentItem(User agent)
		{
			setSpacing(2);
			
			_agent = agent;
			
			// The factory builds the same combo used for the ticket assigned-to condition, so the
			// agents offered are the possible assignees.
			_comboAgent = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.ASSIGNED_TO);
			_comboAgent.setMinListWidth(380);
			add(_comboAgent);
			
			IconButton iconButton = new IconButton("icon-btn-delete", new SelectionListener<IconButtonEvent>() {

				@Override
				public void componentSelected(IconButtonEvent ce) 
				{
					// Removing the row from its container takes it out of what getReportList scans
					// on the next submit.
					removeFromParent();
				}
			});	
			
			iconButton.setWidth("24px");
			add(iconButton);
			
			initData();
		}

		private void initData()
		{
			if( _agent != null )
			{
				// The bean combo works with ModelUser wrappers, so the plain User is wrapped
				// before preselecting it.
				ModelUser md = new ModelUser();
				md.setUser(_agent);
				
				_comboAgent.setBeanValue(md);
			}
		}
		
		public User getAgent()
		{
			// The cast assumes the factory combo holds ModelUser beans; an empty selection gives a
			// null agent.
			ModelUser md = (ModelUser)_comboAgent.getBeanValue();
			
			return md == null ? null : md.getUser();
		}
	}
	
	public class ReportOrganizationItem extends HorizontalPanel
	{
		private SimpleComboBox2<Organization> _comboOrganization;
		
		public ReportOrganizationItem(final Organization organization)
		{
			setSpacing(2);
			
			_comboOrganization = new SimpleComboBox2<Organization>();
			_comboOrganization.setDisplayField("organization");
			final ListStore<SimpleComboStore<Organization>> store = new ListStore<SimpleComboStore<Organization>>();
			
			// Organizations are fetched asynchronously and added to the store after it is bound
			// below. The list stays empty until the reply arrives, and the preselected
			// organization is applied only then, and only if the reply holds at least one
			// organization.
			ServiceProvider.getInstance().getMainService().getOrganizations(new LogoutCallback<ArrayList<ModelOrganization>>(){

				@Override
				public void onFailure(Throwable caught)
				{
					AppGlobal.handleRequestException(caught);
				}

				@Override
				public void doSuccess(ArrayList<ModelOrganization> result)
				{
					if( result != null && result.size() > 0 )
					{
						for(ModelOrganization md : result)
						{
							store.add(new SimpleComboStore<Organization>(md.getName(), md.getOrganization(), "organization"));
						}
						
						if( organization != null )
						{
							_comboOrganization.setSimpleValue(organization);
						}
					}
					
				}});
			_comboOrganization.setStore(store);
			add(_comboOrganization);
			
			IconButton iconButton = new IconButton("icon-btn-delete", new SelectionListener<IconButtonEvent>() {

				@Override
				public void componentSelected(IconButtonEvent ce) 
				{
					removeFromParent();
				}
			});	
			
			iconButton.setWidth("24px");
			add(iconButton);
		}
		
		public Organization getOrganization()
		{
			// Returns whatever organization the combo holds. Before the fetch completes and
			// applies a preselection, that is nothing the row was built with.
			return _comboOrganization.getSimpleValue();
		}
	}


}
