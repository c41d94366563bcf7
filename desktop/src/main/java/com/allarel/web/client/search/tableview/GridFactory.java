/*
 * Builds GXT Grid widgets that show inventory search results, with one column layout per object
 * type. Callers pass either a ready ListStore or a list of InventoryObject values; list values are
 * first wrapped into BaseModel rows by getSearchTableModelByInventoryObject. makeGrid(String,
 * ListStore) picks a column builder from the type string. Each builder lists one ColumnConfig per
 * row property, wraps the list in a ColumnModel and hands it to getGrid, which creates the striped
 * grid. The class keeps no state, so every call builds fresh configs and a fresh grid.
 */
package com.allarel.web.client.search.tableview;

import com.allarel.inventory.BIOS;
import com.allarel.inventory.CDRom;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerBySoftware;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.Monitor;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.Processor;
import com.allarel.inventory.SerialPort;
import com.allarel.inventory.Sound;
import com.allarel.inventory.USBController;
import com.allarel.inventory.USBHub;
import com.allarel.inventory.Video;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.inventory.model.ComputerBySoftwareModel;
import com.allarel.web.client.inventory.model.DeviceModel;
import com.allarel.web.client.inventory.model.HardwareModel;
import com.allarel.web.client.inventory.model.SoftwareModel;
import com.allarel.web.client.search.tablemodel.BiosModel;
import com.allarel.web.client.search.tablemodel.CDRomModel;
import com.allarel.web.client.search.tablemodel.ComputerModel;
import com.allarel.web.client.search.tablemodel.HardDiskModel;
import com.allarel.web.client.search.tablemodel.KeyboardModel;
import com.allarel.web.client.search.tablemodel.MonitorModel;
import com.allarel.web.client.search.tablemodel.MotherboardModel;
import com.allarel.web.client.search.tablemodel.NetworkAdapterModel;
import com.allarel.web.client.search.tablemodel.PointingDeviceModel;
import com.allarel.web.client.search.tablemodel.ProcessorModel;
import com.allarel.web.client.search.tablemodel.SerialPortModel;
import com.allarel.web.client.search.tablemodel.SoundModel;
import com.allarel.web.client.search.tablemodel.USBControllerModel;
import com.allarel.web.client.search.tablemodel.USBHubModel;
import com.allarel.web.client.search.tablemodel.VideoModel;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and no fields, so nothing is shared or cached between calls.
 */
public class GridFactory {
	
	
	/**
	 * Converts each object into a row model, then picks the layout from objectType. The two
	 * choices are independent and are never checked against each other: a list of Monitor objects
	 * passed with "VIDEO" gets the video columns. An empty list gives an empty store, so a known
	 * type still returns a grid with headers only.
	 */
	public static Grid makeGrid(String objectType,List<InventoryObject> inventories){
		ListStore store = new ListStore();
		for (InventoryObject obj: inventories) {
			// Rows enter the store in the order of the input list.
			store.add(getSearchTableModelByInventoryObject(obj));
		}
		// Returns null when objectType matches no layout, even though the store has already been
		// filled.
		return makeGrid(objectType,store);
	}
	
	
	/**
	 * Tests objectType against fixed strings in order and returns the first layout that fits, or
	 * null for anything else. Each test calls equals on the literal, so a null type is never
	 * dereferenced; it simply falls through to null. Computers use the lowercase key "computer"
	 * and every other layout uses an uppercase key with underscores.
	 */
	public static Grid makeGrid(String objectType,ListStore store){
		if("computer".equals(objectType)) return (makeComputersGrid(store));
		else if("MOTHERBOARD".equals(objectType)) return (makeMotherboardGrid(store));
		else if("PROCESSORS".equals(objectType)) return (makeProcessorGrid(store));
		else if("BIOS".equalsIgnoreCase(objectType)) return (makeBIOSGrid(store));
		else if("MONITOR".equals(objectType)) return (makeMonitorGird(store));
		else if("HARDDISK".equals(objectType)) return (makeHardDiskGrid(store));
		else if("CD_ROM".equals(objectType)) return (makeCDRomGrid(store));
		else if("POINTING_DEVICE".equals(objectType)) return (makePointingDeviceGrid(store));
		else if("SOUND".equals(objectType)) return (makeSoundGrid(store));
		else if("USB_CONTROLLERS".equals(objectType)) return (makeUSBControllerGrid(store));
		else if("NETWORK_ADAPTER".equals(objectType)) return (makeNetworkAdapterGrid(store));
		else if("VIDEO".equals(objectType)) return (makeVideoGrid(store));
		else if("KEYBOARD".equals(objectType)) return (makeKeyboardGrid(store));
		else if("USB_HUBS".equals(objectType)) return (makeUSBHubsGrid(store));
		else if("SERIAL_PORT".equals(objectType)) return (makeSerialPortGrid(store));
		
		else return null;
		
	}
	
	/**
	 * Shared last step of every builder: it binds the store to the column model and turns on
	 * alternate row striping. Grid-wide styling therefore belongs here rather than in each
	 * builder.
	 */
	private static Grid getGrid(ListStore store,ColumnModel cm) {
		// The type parameter is BaseModel, matching the row models the mapper returns, while the
		// store passed in is raw.
		Grid grid = new Grid<BaseModel>(store, cm);
		grid.setStripeRows(true);
		return grid;
	}

	
	/**
	 * Wraps a domain object in the BaseModel class whose property keys the matching grid's column
	 * ids read. The first instanceof test that passes wins, so branch order decides the result for
	 * an object that matches more than one test. The broad Device and Component tests come after
	 * all the specific hardware types, so they only catch objects none of those matched. A null
	 * obj fails every instanceof test and gets null.
	 */
	public static BaseModel getSearchTableModelByInventoryObject(InventoryObject obj) {
		if(obj instanceof Computer)
			return new ComputerModel(obj);
		else if(obj instanceof BIOS)
			return new BiosModel(obj);
		else if(obj instanceof CDRom)
			return new CDRomModel(obj);
		else if(obj instanceof HardDisk)
			return new HardDiskModel(obj);
		else if(obj instanceof Keyboard)
			return new KeyboardModel(obj);
		else if(obj instanceof Monitor)
			return new MonitorModel(obj);
		else if(obj instanceof Motherboard)
			return new MotherboardModel(obj);
		else if(obj instanceof NetworkAdapter)
			return new NetworkAdapterModel(obj);
		else if(obj instanceof PointingDevice)
			return new PointingDeviceModel(obj);
		else if(obj instanceof Processor)
			return new ProcessorModel(obj);
		else if(obj instanceof SerialPort)
			return new SerialPortModel(obj);
		else if(obj instanceof Sound)
			return new SoundModel(obj);
		else if(obj instanceof USBController)
			return new USBControllerModel(obj);
		else if(obj instanceof USBHub)
			return new USBHubModel(obj);
		else if(obj instanceof Video)
			return new VideoModel(obj);
		else if(obj instanceof Device)
			return new DeviceModel((Device)obj);
		else if(obj instanceof Component)
			return new HardwareModel((Component)obj);
		else if(obj instanceof CustomerSoftwareInfo){
			// The two software branches build models from the inventory model package, and those
			// constructors take the cast type rather than InventoryObject.
			return new SoftwareModel((CustomerSoftwareInfo)obj);
		}
		else if(obj instanceof ComputerBySoftware)
			return new ComputerBySoftwareModel((ComputerBySoftware)obj);
		
		
		// Reached for null or for any type not tested above.
		return null;
	}
	
	
	
	/**
	 * Column layout for computers. Unlike the component layouts, it has no computerName or count
	 * column. Each ColumnConfig takes an id, a header and a width in pixels. The id is the
	 * property key read from every row model, so it must stay equal to the key ComputerModel sets.
	 */
	private static List<ColumnConfig> getComputerColumnConfig(){
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		// RowNumberer goes first, so every grid starts with a running row number. It is itself a
		// ColumnConfig, which is why it fits in the same list.
		configs.add(new RowNumberer());
		// Header text comes from AppGlobal.getConstants() here. Some other layouts use literal
		// strings as headers for values that have no constant.
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("domain", AppGlobal.getConstants().domain(), 120);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("memory", AppGlobal.getConstants().memory(), 120);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("model", AppGlobal.getConstants().model(), 120);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("type", AppGlobal.getConstants().type(), 120);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 120);
		configs.add(columnCfg);
		
		return configs;
		
	}
	
	/**
	 * Public, so callers can build the computer layout directly; makeGrid also reaches it through
	 * the key "computer".
	 */
	public static Grid makeComputersGrid(ListStore store) {
		List<ColumnConfig> configs = getComputerColumnConfig();
		
		ColumnModel cm = new ColumnModel(configs);
		
		Grid grid =  getGrid(store, cm);;
		// Only the computer grid sets an auto-expand column: the manufacturer column stretches to
		// take the width left over. The argument must equal a column id from
		// getComputerColumnConfig. The other data columns are fixed at 200 + 4 × 120 = 680 pixels,
		// plus the row number column.
		grid.setAutoExpandColumn("manufacturer");
		
		return grid;
    }


	/**
	 * Network adapter layout. Besides the common name, computer, manufacturer and count columns,
	 * it shows gateway, DHCP, DNS and MAC details; the gateway, DHCP and DNS headers are literal
	 * strings.
	 */
	private static Grid makeNetworkAdapterGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		// The computer column is 100 pixels here, against 160 in most other component layouts.
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 100);
		configs.add(columnCfg);
		// The id keeps the mixed case defaultGateWay and must equal the key NetworkAdapterModel
		// uses for this value.
		columnCfg = new ColumnConfig("defaultGateWay", "DefaultGateWay", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("dhcpLeaseExpires", "DHCPLeaseExpires", 95);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("dhcpLeaseObtained", "DHCPLeaseObtained", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("dhcpServer", "DHCPServer", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("dnsDomain", "DNSDomain", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("dnsHostname", "DNSHostname", 80);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("mac", AppGlobal.getConstants().mac(), 80);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 200);
		configs.add(columnCfg);
		// The count column closes this layout, as it does in every component grid except the
		// serial port one.
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}


	/**
	 * USB controller layout, with a 320 pixel name column and a 60 pixel status column; no other
	 * layout gives these two columns those widths.
	 */
	private static Grid makeUSBControllerGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 320);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 60);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		
		ColumnModel cm = new ColumnModel(configs);

		return getGrid(store, cm);
	}


	/**
	 * Sound layout. It matches the hard disk grid column for column, in ids and widths, so a
	 * change meant for both must be made in each.
	 */
	private static Grid makeSoundGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}


	/**
	 * Pointing device layout. Its three device-specific columns use literal headers and sit
	 * between the computer and status columns.
	 */
	private static Grid makePointingDeviceGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("deviceInterface", "DeviceInterface", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("numberOfButtons", "NumberOfButtons", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("pointingType", "PointingType", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}


	/**
	 * CD-ROM layout, identical in ids and widths to the keyboard grid: description follows status,
	 * and manufacturer gets a wide 260 pixel column.
	 */
	private static Grid makeCDRomGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("description", AppGlobal.getConstants().description(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 260);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		
		return getGrid(store, cm);
	}
	
	
	/**
	 * Hard disk layout with only the common columns; it matches the sound grid column for column.
	 */
	private static Grid makeHardDiskGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}


	/**
	 * Monitor layout, reached under the key "MONITOR". Height and width get narrow 50 pixel
	 * columns, while type and manufacturer get 180 pixels each.
	 */
	private static Grid makeMonitorGird(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("type", AppGlobal.getConstants().type(), 180);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("height", AppGlobal.getConstants().height(), 50);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("width", AppGlobal.getConstants().width(), 50);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 180);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		
		return getGrid(store, cm);
	}


	/**
	 * BIOS layout, reached from makeGrid by a case-insensitive match. The releaseDate and
	 * installDate columns use literal headers.
	 */
	private static Grid makeBIOSGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("version", AppGlobal.getConstants().version(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("releaseDate", "ReleaseDate", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("installDate", "InstallDate", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}


	/**
	 * Processor layout with eleven data columns after the row number. Socket designation, speed
	 * and the setpping column use literal headers.
	 */
	private static Grid makeProcessorGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("description", AppGlobal.getConstants().description(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("family", AppGlobal.getConstants().family(), 50);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("socketDesignation", "SocketDesignation", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("version", AppGlobal.getConstants().version(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("speed", "Speed", 50);
		configs.add(columnCfg);
		// The id setpping is kept as written; it must equal the key ProcessorModel sets for this
		// value.
		columnCfg = new ColumnConfig("setpping", "Setpping", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("type", AppGlobal.getConstants().type(), 50);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}

	/**
	 * Motherboard layout, reached under the key "MOTHERBOARD". Product, serial number and version
	 * columns sit between computer and manufacturer.
	 */
	private static Grid makeMotherboardGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("product", AppGlobal.getConstants().product(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("serialNumber", "SerialNumber", 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("version", AppGlobal.getConstants().version(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		
		return getGrid(store, cm);
	}
	
	
	/**
	 * Video layout. Manufacturer comes fourth here, before the driver and adapter columns, and
	 * count stays last. The data columns add up to 200+160+100+260+100+120+160+120+120+100+100 =
	 * 1540 pixels, the widest of the layouts in this class.
	 */
	private static Grid makeVideoGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 260);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("driverVersion", "DriverVersion", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("adapterRam", "AdapterRam", 120);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("adapterCompatibility", "AdapterCompatibility", 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("horizontalResolution", "HorizontalResolution", 120);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("verticalResolution", "VerticalResolution", 120);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("installDate", "InstallDate", 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}


	/**
	 * Keyboard layout, the same as the CD-ROM grid column for column.
	 */
	private static Grid makeKeyboardGrid(ListStore store) {

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("description", AppGlobal.getConstants().description(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 260);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		
		return getGrid(store, cm);
	}


	/**
	 * USB hub layout with the common columns and a 260 pixel manufacturer column. The serial port
	 * grid starts with these same five columns.
	 */
	private static Grid makeUSBHubsGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 260);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}


	/**
	 * Serial port layout. It begins like the USB hub grid but adds two columns after count.
	 */
	private static Grid makeSerialPortGrid(ListStore store) {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new RowNumberer());
		ColumnConfig columnCfg = new ColumnConfig("name", AppGlobal.getConstants().name(), 200);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("computerName", AppGlobal.getConstants().computer(), 160);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("status", AppGlobal.getConstants().status(), 100);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("manufacturer", AppGlobal.getConstants().manufacturer(), 260);
		configs.add(columnCfg);
		columnCfg = new ColumnConfig("count", AppGlobal.getConstants().number_of_items(), 100);
		configs.add(columnCfg);

		// These two columns follow count, unlike the other component layouts, where count is last.
		columnCfg = new ColumnConfig("maxBaudRate", "MaxBaudRate", 100);
		configs.add(columnCfg);
		
		// At 30 pixels, this is the narrowest column in any layout here.
		columnCfg = new ColumnConfig("binaryDataTransfered", "BinaryDataTransfered", 30);
		configs.add(columnCfg);
		
		
		ColumnModel cm = new ColumnModel(configs);
		return getGrid(store, cm);
	}

}
