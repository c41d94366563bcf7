/*
 * Builds the read-only detail view for a deployment task, choosing the widget by the task's
 * runtime type. createTaskDetailInfoPanel is the only public entry, and it hands the task to one
 * private builder per task kind. The permission, service, registry, environment variable and
 * custom script builders wrap a GXT grid in a fixed-height panel from createGridPanel and fill its
 * ListStore with one model per item. The IE, power scheme and env path builders instead stack
 * label fields from DeploymentDetailPanel in a plain container. Grid column ids must equal the
 * property names the row models expose, because GXT reads each cell by that id.
 */
package com.allarel.web.client.task;

import com.allarel.task.CustomScript;
import com.allarel.task.Task;
import com.allarel.task.TaskCustomScript;
import com.allarel.task.TaskEnvPath;
import com.allarel.task.TaskEnvVariable;
import com.allarel.task.TaskIEConfig;
import com.allarel.task.TaskPermission;
import com.allarel.task.TaskPowerScheme;
import com.allarel.task.TaskRegistry;
import com.allarel.task.TaskService;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.EnvModel;
import com.allarel.web.client.PermissionModel;
import com.allarel.web.client.RegModel;
import com.allarel.web.client.inventory.model.ServiceModel;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.EnvVariable;
import com.allarel.web.common.IEConfig;
import com.allarel.web.common.PermissionConfig;
import com.allarel.web.common.PowerScheme;
import com.allarel.web.common.Reg;
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to create the task detail panel for display. Every kind of
 * task has own detail panel, if you want to add one task, you should modify
 * <code>createTaskDetailInfoPanel</code> method to return your custom panel.
 * 
 */
public class TaskDetailInfoCreator {

	/**
	 * Tests the task against each known type in turn and returns the first match's panel. A null
	 * task, or a task of any other type, fails every instanceof check and yields null, so callers
	 * must handle a null component.
	 */
	public static Component createTaskDetailInfoPanel(Task task){
		//if you have a new kind of task, create the component in the below
		if(task instanceof TaskCustomScript)
			return createCustomScriptTaskInfoPanel((TaskCustomScript) task);
		else if(task instanceof TaskEnvPath)
			return createEnvPathTaskInfoPanel((TaskEnvPath) task);
		else if(task instanceof TaskEnvVariable)
			return createEnvVariableTaskInfoPanel((TaskEnvVariable) task);
		else if(task instanceof TaskPowerScheme)
			return createPowerSchemeTaskInfoPanel((TaskPowerScheme) task);
		else if (task instanceof TaskRegistry)
			return createRegistryTaskInfoPanel((TaskRegistry) task);
		else if (task instanceof TaskService)
			return createServiceTaskInfoPanel((TaskService) task);
		else if(task instanceof TaskIEConfig)
			return createIETaskInfoPanel((TaskIEConfig) task);
		else if(task instanceof TaskPermission)
			return createPermissionTaskInfoPanel((TaskPermission) task);
		return null;
	}
	
	/**
	 * Shows one grid row per PermissionConfig. PermissionModel must provide the keys fileName,
	 * user_group, action and setting, which are the column ids used here.
	 */
	private static LayoutContainer createPermissionTaskInfoPanel(TaskPermission task) {

		ContentPanel gridPanel = createGridPanel(AppGlobal
				.getConstants().add_file_permission());
		
		List<ColumnConfig> configs=new ArrayList<ColumnConfig>();
		
		ColumnConfig fileName=new ColumnConfig("fileName", AppGlobal
				.getConstants().file_name(), 100);
		configs.add(fileName);
		
		ColumnConfig userGroup=new ColumnConfig("user_group", "User/Group", 100);
		configs.add(userGroup);
		
		ColumnConfig action=new ColumnConfig("action", AppGlobal.getConstants().action(), 100);
		configs.add(action);
		
		ColumnConfig setting=new ColumnConfig("setting", AppGlobal
				.getConstants().settings(), 330);
		configs.add(setting);
		
		ColumnModel cm=new ColumnModel(configs);
		
		Grid<PermissionModel> grid=new Grid<PermissionModel>(new ListStore<PermissionModel>(), cm);
		grid.setLoadMask(true);
		grid.setStripeRows(true);
		// The setting column stretches to fill whatever width the other three columns leave.
		grid.setAutoExpandColumn("setting");
		
		gridPanel.add((Widget) grid);

		
		// Rows are added after the grid is attached to the panel. An empty config list leaves the
		// grid empty; it does not hide the panel.
		for(PermissionConfig pc:task.getPermissionConfigs()){
			grid.getStore().add(new PermissionModel(pc));
		}
		
		return gridPanel;		
	}


	/**
	 * Adds up to two collapsible field sets, so the container ends up empty when the task has
	 * neither a home page nor an enabled proxy.
	 */
	private static LayoutContainer createIETaskInfoPanel(TaskIEConfig task) {
		LayoutContainer container=new LayoutContainer();
		
		if(task.getConfig().getHomePage()!=null){
			final FieldSet normalSettingField = new FieldSet();
			normalSettingField.setHeadingHtml(AppGlobal
	    			.getConstants().general_settings());
			normalSettingField.setCollapsible(true);
			
			normalSettingField.add(DeploymentDetailPanel.getLabelField(
					AppGlobal.getConstants().home_page(), 
					task.getConfig().getHomePage()));
	    	
	    	container.add((Widget) normalSettingField);
		}
		
		
		// A proxy that exists but is disabled is skipped just like a missing one, so none of its
		// address, port or bypass fields show.
		IEConfig.IEProxy proxy=task.getConfig().getProxy();
		if(proxy!=null && proxy.enableProxy()){
			final FieldSet proxyField = new FieldSet();
			proxyField.setHeadingHtml(AppGlobal
	    			.getConstants().proxy_setting());
			proxyField.setCollapsible(true);
			
			proxyField.add(DeploymentDetailPanel.getLabelField(
					AppGlobal.getConstants().address(), 
					proxy.getProxyServer()));
	    	// The numeric port is appended to an empty string to make the label text, so 8080
	    	// gives "8080".
	    	proxyField.add(DeploymentDetailPanel.getLabelField(
					AppGlobal.getConstants().port(), 
					proxy.getProxyPort()+""));
	    	proxyField.add(DeploymentDetailPanel.getLabelField(
					AppGlobal.getConstants().bypass_for_local_addresses(), 
					IEConfig.IEProxy.getDisplayTextByPassStatus(proxy.getByPassStatus())));
	    	proxyField.add(DeploymentDetailPanel.getLabelField(
					AppGlobal.getConstants().bypass_for_addresses_beginning_with(), 
					proxy.getProxyOverride()));
	    	
	    	container.add((Widget) proxyField);
		}
    	
		return container;
	}
	
    /**
     * Lists each service with its action and start mode. ServiceModel must expose the three column
     * ids, and displayName stretches to fill spare width.
     */
    private static LayoutContainer createServiceTaskInfoPanel(TaskService task) {

    	ContentPanel gridPanel = createGridPanel(AppGlobal
    			.getConstants().added_services());
    	
    	List<ColumnConfig> configs=new ArrayList<ColumnConfig>();
    	
    	ColumnConfig displayName=new ColumnConfig("displayName", AppGlobal.getConstants().service_name(), 200);
    	configs.add(displayName);
    	
    	ColumnConfig action=new ColumnConfig("action", AppGlobal.getConstants().action(), 100);
    	configs.add(action);
    	
    	ColumnConfig startMode=new ColumnConfig("startMode", AppGlobal.getConstants().start_mode(), 100);
    	configs.add(startMode);
    	
    	ColumnModel cm=new ColumnModel(configs);
		Grid<ServiceModel> servicesGrid = new Grid<ServiceModel>(new ListStore<ServiceModel>(), cm);
		servicesGrid.setLoadMask(true);
		servicesGrid.setStripeRows(true);
		servicesGrid.setAutoExpandColumn("displayName");
		
		 for(Service service:task.getServices()){
			 servicesGrid.getStore().add(new ServiceModel(service));
		 }
		 gridPanel.add((Widget) servicesGrid);
		return gridPanel;
	}

	/**
     * @param heading the panel heading, or null for none
     * @return a fit-layout panel to hold a grid
     */
    private static ContentPanel createGridPanel(String heading) {
    	ContentPanel gridPanel = new ContentPanel();
    	if(heading!=null)
    			gridPanel.setHeadingHtml(heading);
		// The height is fixed at 100 pixels whatever the row count, so the panel does not grow as
		// items are added.
		gridPanel.setHeight(100);
		gridPanel.setWidth("100%");
		gridPanel.getHeader().setStyleAttribute("background","rgb(217, 225, 237)");
		// FitLayout makes the single child grid fill the panel, and each caller adds exactly one
		// grid.
		gridPanel.setLayout(new FitLayout());
		return gridPanel;
    }

    /**
     * Column ids are made by lowercasing each header, so "HKey" becomes "hkey". The converted
     * RegModel rows must offer properties under those same lowercased names, which means a change
     * to a localized label also changes the id its column reads.
     */
    private static LayoutContainer createRegistryTaskInfoPanel(TaskRegistry task) {
    	String[] columns = { "HKey", AppGlobal.getConstants().subkey(),
				AppGlobal.getConstants().action(), 
				AppGlobal.getConstants().value(), AppGlobal.getConstants().type(),
				AppGlobal.getConstants().data() };
    	List<ColumnConfig> configs=new ArrayList<ColumnConfig>();
    	for(String s:columns){
    		// The first (HKey) column is 180 pixels wide and every other column is 80.
    		ColumnConfig config=new ColumnConfig(s.toLowerCase(),s, s.equals(columns[0])?180:80);
    		configs.add(config);
    	}
    	
    	ListStore<BeanModel> gstore=new ListStore<BeanModel>();
    	Grid<BeanModel> regGrid=new Grid<BeanModel>(gstore, new ColumnModel(configs));
    	regGrid.setLoadMask(true);
    	// The subkey column, at index 1, stretches to take up the spare width.
    	regGrid.setAutoExpandColumn(columns[1].toLowerCase());
    	
    	ContentPanel gridPanel = createGridPanel(AppGlobal
    			.getConstants().added_registry_values());
    	gridPanel.setLayout(new FitLayout());
    	gridPanel.add((Widget) regGrid);
    	
    	// Each Reg is wrapped in a RegModel, and the whole list is then converted in one batch
    	// before being added to the store.
    	List<RegModel> modelList=new ArrayList<RegModel>();
    	for(Reg reg:task.getRegs()){
    		modelList.add(new RegModel(reg));
    	}
    	
    	regGrid.getStore().add(PagingReader.convertToModelDataList(modelList));
    	
    	return gridPanel;
    }

    /**
     * Shows the three power timeouts as one label each, inside a single collapsible field set.
     */
    private static LayoutContainer createPowerSchemeTaskInfoPanel(
            final TaskPowerScheme taskPowerScheme) {
    	LayoutContainer container=new LayoutContainer();
    	
    	final FieldSet settingField = new FieldSet();
    	settingField.setHeadingHtml(AppGlobal
    			.getConstants().settings());
    	settingField.setCollapsible(true);
    	RowLayout rlay=new RowLayout();
    	settingField.setLayout(rlay);
    	
    	PowerScheme ps=taskPowerScheme.getScheme();
    	// A timeout of 0 means never and is shown with the localized word. Any other value is
    	// shown in minutes, so 15 gives "15 mins". The two lines below follow the same rule.
    	settingField.add(DeploymentDetailPanel.getLabelField(AppGlobal.getConstants().turn_off_monitor(),
    			ps.getCloseMonitorTimeout()==0?AppGlobal.getConstants().never():ps.getCloseMonitorTimeout()+" mins"));
    	settingField.add(DeploymentDetailPanel.getLabelField(AppGlobal.getConstants().turn_off_harddisk(),
    			ps.getCloseHardDiskTimeout()==0?AppGlobal.getConstants().never():ps.getCloseHardDiskTimeout()+" mins"));
    	settingField.add(DeploymentDetailPanel.getLabelField(AppGlobal.getConstants().system_standby(),
    			ps.getStandByTimeout()==0?AppGlobal.getConstants().never():ps.getStandByTimeout()+" mins"));
    	
    	container.add((Widget) settingField);
		return container;
    }
	
    /**
     * Columns come from EnvModel's parallel columnNames and displayNames arrays, matched by index.
     * displayNames must therefore be at least as long as columnNames, and columnNames needs at
     * least two entries for the auto-expand column.
     */
    private static ContentPanel createEnvVariableTaskInfoPanel(TaskEnvVariable task) {

    	ContentPanel gridPanel = createGridPanel(AppGlobal
    			.getConstants().added_environment_variables());
    	
    	List<ColumnConfig> configs=new ArrayList<ColumnConfig>();
    	for(int i=0;i<EnvModel.columnNames.length;i++){
    		ColumnConfig config=new ColumnConfig(EnvModel.columnNames[i],  EnvModel.displayNames[i], 150);
    		configs.add(config);	
    	}
    	
    	Grid<BeanModel> envGrid=new Grid<BeanModel>(new ListStore<BeanModel>(), new ColumnModel(configs));
    	envGrid.setAutoExpandColumn(EnvModel.columnNames[1]);
    	envGrid.setStripeRows(true);
    	gridPanel.add((Widget) envGrid);
    	
    	
    	List<EnvModel> modelList=new ArrayList<EnvModel>();
    	
    	// Each variable gets its own EnvModel, filled through setEnvVariable, and the whole list
    	// is then converted and added to the store at once.
    	for(EnvVariable ev:task.getEnvVarable()){
        	EnvModel model=new EnvModel();
        	model.setEnvVariable(ev);
        	modelList.add(model);
        }

        envGrid.getStore().add(PagingReader.convertToModelDataList(modelList));
    	
    	return gridPanel;
	}

	/**
     * For env path tasks, the panel that contains the environment path and
     * scope is returned.
     * 
     * @param task
     * @return
     */
    private static LayoutContainer createEnvPathTaskInfoPanel(
            final TaskEnvPath task) {
    	// Shows only two label rows: the path, and its scope taken from getType. No grid is needed
    	// because the task carries a single env path.
    	LayoutContainer container=new LayoutContainer();
    	container.add(DeploymentDetailPanel.getLabelField(AppGlobal.getConstants().path(),
    			task.getEnvPath().getPath()));
    	
    	container.add(DeploymentDetailPanel.getLabelField(AppGlobal.getConstants().scope(),
    			task.getEnvPath().getType()));
    	
		return container;
    }    
   
    /**
     * For custom task, the panel that holds the commands and files is returned.
     * 
     * @param task
     * @return
     */
    private static ContentPanel createCustomScriptTaskInfoPanel(final TaskCustomScript task) {
    	// Each script becomes one row showing its command and its remote files.
    	ContentPanel gridPanel = createGridPanel(AppGlobal
    			.getConstants().script_details());
    	gridPanel.setLayout(new FitLayout());
    	
    	List<ColumnConfig> configs=new ArrayList<ColumnConfig>();
    	configs.add(new ColumnConfig("command", AppGlobal
    			.getConstants().command(), 180));
    	configs.add(new ColumnConfig("remoteFiles",AppGlobal
    			.getConstants().files(), 300));
    	
    	ListStore<BeanModel> store=new ListStore<BeanModel>();
    	Grid<BeanModel> grid = new Grid<BeanModel>(store,new ColumnModel(configs));
    	grid.setStripeRows(true);
    	grid.setLoadMask(true);
    	gridPanel.add((Widget) grid);
    	
    	
    	for(CustomScript script:task.getScripts()){
    		// BeanModelLookup wraps each CustomScript bean, so the command and remoteFiles columns
    		// read the bean properties of those names. A factory is looked up again for every row.
    		grid.getStore().add(BeanModelLookup.get().getFactory(CustomScript.class).createModel(script));
    	}
		return gridPanel;
	}

}
