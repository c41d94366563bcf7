/*
 * Holds one lazily created map describing database tables for searches. Each entry maps a logical
 * key to a TableObject naming the table, and each column added to it pairs a logical column key
 * with a column name, a numeric code and a flag that is true for every column here. The map is
 * filled once in the private constructor and then only read through getTableConstruction.
 * Component tables use the same upper-case keys that ComputerFactory uses for components, while
 * the device, computer, component, software and installed_software tables use lower-case keys.
 */
package com.allarel.server;

import com.allarel.web.client.search.ColumnTypes;
import com.allarel.web.client.search.SearchTypes;

import java.util.HashMap;

public class DBConstruction  implements SearchTypes, ColumnTypes
{
    /**
     * Physical table names; each is used by exactly one init method below.
     */
    public static final String DEVICE_TABLE_NAME = "device_t";
    public static final String COMPUTER_TABLE_NAME = "computer_t";
    public static final String COMPONENT_TABLE_NAME = "component_t";
    public static final String MONITOR_TABLE_NAME = "monitor_t";    
    public static final String BIOS_TABLE_NAME = "bios_t";
    public static final String MOTHER_BOARD_TABLE_NAME = "motherboard_t";
    public static final String PROCESSOR_TABLE_NAME = "processor_t";
    public static final String INSTALLED_SOFTWARE_TABLE_NAME = "installed_software_t";
    public static final String SOFTWARE_TABLE_NAME = "software_t";    
    public static final String POINTING_DEVICE_TABLE_NAME = "pointing_device_t";
    public static final String SERIAL_PORT_TABLE_NAME = "serial_port_t";
    public static final String USB_HUBS_TABLE_NAME = "usb_hubs_t";
    public static final String KEYBOARD_TABLE_NAME = "keyboard_t";
    public static final String VIDEO_TABLE_NAME = "video_t";    
    public static final String NETWORK_ADAPTER_TABLE_NAME = "network_adapter_t";
    public static final String USB_CONTROLLERS_TABLE_NAME = "usb_controllers_t";
    public static final String SOUND_TABLE_NAME = "sound_t";
    public static final String CD_ROM_TABLE_NAME = "cd_rom_t";
    public static final String HARD_DISK_TABLE_NAME = "hard_disk_t";
    
    /**
     * Keyed by the same string passed as each TableObject's first constructor argument; never
     * replaced after construction.
     */
    private HashMap<String, TableObject> _tableConstruction;
    /**
     * Set on the first getInstance call and kept for the life of the class.
     */
    private static DBConstruction _instance = null;


    /**
     * Private so instances come only from getInstance; the full map is built before the instance
     * is assigned to the static field.
     */
    private DBConstruction() 
    {
        initTableConstruction();
    }

    /**
     * Returns the live map, not a copy, so a change made by one caller is seen by every user of
     * the singleton, and the map itself is not synchronized.
     */
    public HashMap<String, TableObject> getTableConstruction() 
    {
        return _tableConstruction;
    }
    
    /**
     * Synchronized so concurrent first calls cannot build two instances; every later call takes
     * the same lock just to read the field.
     */
    public static synchronized DBConstruction getInstance()
    {
        if(_instance == null)
        {
            _instance = new DBConstruction();
        }
        
        return _instance;
    }
    
    /**
     * Each init method writes its own distinct key, so reordering the calls does not change the
     * map, and HashMap iteration does not follow this order either. BATTERY and PRINTER, used as
     * component keys by ComputerFactory, get no entry, so a lookup for them returns null.
     */
    private void initTableConstruction(){
        _tableConstruction = new HashMap<String, TableObject>();
        
        initTableDevice();
        
        initTableComputer();
        initTableComponent();
        initTableMonitor();        
        initTableBIOS();
        initTableMotherboard();
        initTableProcessor();
        initTableHarddisk();
        initTableCDROM();
        initTableSound();
        initTableUSBControllers();
        initTableNetworkAdapter();
        initTableVideo();
        initTableKeyboard();
        initTableUSBHubs();
        initTableSerialPort();
        initTablePointingDevice();
        initTableSoftware();
        
        initTableInstalledSoftware();
    }
    
    
    private void initTableDevice() 
    {
        TableObject tableObject = new TableObject("device", DEVICE_TABLE_NAME);
        tableObject.addColumn("name", "name_c", 2, true);    
        tableObject.addColumn("manufacturer", "manufacturer_c", 2, true);
        
        _tableConstruction.put("device", tableObject);
    }
    
    /**
     * Carries only the install date; name, version and publisher are described by the software
     * table.
     */
    private void initTableInstalledSoftware() 
    {
        TableObject tableObject = new TableObject("installed_software", INSTALLED_SOFTWARE_TABLE_NAME);
        tableObject.addColumn("install_date", "installDate_c", 3, true);     
        _tableConstruction.put("installed_software", tableObject);    
    }
    
    
    private void initTableSoftware() 
    {
        TableObject tableObject = new TableObject("software", SOFTWARE_TABLE_NAME);
        tableObject.addColumn("name", "name_c", 2, true);     
        tableObject.addColumn("version", "version_c", 2, true);     
        tableObject.addColumn("publisher", "publisher_c", 2, true);          
        _tableConstruction.put("software", tableObject);
    }
    
    /**
     * Column keys in the upper-case tables are upper-case too, so lookups must match that case
     * exactly.
     */
    private void initTablePointingDevice() 
    {
        TableObject  tableObject = new TableObject("POINTING_DEVICE", POINTING_DEVICE_TABLE_NAME);
        tableObject.addColumn("NUMBER_OF_BUTTONS", "number_of_buttons_c", 5, true);    
        tableObject.addColumn("HANDEDNESS", "handedness_c", 2, true);
        tableObject.addColumn("DEVICE_INTERFACE", "device_interface_c", 2, true);
        tableObject.addColumn("POINTING_TYPE", "pointing_type_c", 2, true);
        tableObject.addColumn("STATUS", "status_c", 2, true);
        
        _tableConstruction.put("POINTING_DEVICE", tableObject);
    }
    
    /**
     * Many tables share the logical key STATUS and the column name status_c, so a column is
     * identified only together with its table entry.
     */
    private void initTableSerialPort() 
    {
        TableObject tableObject = new TableObject("SERIAL_PORT", SERIAL_PORT_TABLE_NAME);
        tableObject.addColumn("BINARY_DATA_TRANSFERED", "binary_data_transfered_c", 4, true);    
        tableObject.addColumn("MAX_BAUD_RATE", "max_baud_rate_c", 6, true);
        tableObject.addColumn("STATUS", "status_c", 2, true);
        
        _tableConstruction.put("SERIAL_PORT", tableObject);
    }
    
    private void initTableUSBHubs() 
    {
        TableObject tableObject = new TableObject("USB_HUBS", USB_HUBS_TABLE_NAME);
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("USB_HUBS", tableObject);
    }

    private void initTableKeyboard() 
    {
        TableObject tableObject = new TableObject("KEYBOARD",
                                                  KEYBOARD_TABLE_NAME);
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        tableObject.addColumn("DESCRIPTION", "description_c", 2, true);     
        _tableConstruction.put("KEYBOARD", tableObject);
    }

    private void initTableVideo() 
    {
        TableObject tableObject = new TableObject("VIDEO", VIDEO_TABLE_NAME);
        tableObject.addColumn("ADAPTER_COMPATIBILITY", "adapter_compatibility_c", 2, true);     
        tableObject.addColumn("ADAPTER_RAM", "adapter_ram_c", 6, true);     
        tableObject.addColumn("HORIZONTAL_RESOLUTION", "horizontal_resolution_c", 5, true);     
        tableObject.addColumn("VERTICAL_RESOLUTION", "vertical_resolution_c", 5, true);     
        tableObject.addColumn("DRIVER_VERSION", "driver_version_c", 2, true);     
        tableObject.addColumn("INSTALL_DATE", "install_date_c", 3, true);     
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("VIDEO", tableObject);
    }
            
    
    /**
     * Logical and column names need not match: DEFAULT_GATEWAY is stored in
     * dhcp_default_gateway_c.
     */
    private void initTableNetworkAdapter() 
    {
        TableObject tableObject = new TableObject("NETWORK_ADAPTER", NETWORK_ADAPTER_TABLE_NAME);
        tableObject.addColumn("MAC", "mac_c", 2, true);     
        tableObject.addColumn("DNS_DOMAIN", "dns_domain_c", 2, true);     
        tableObject.addColumn("DNS_HOST_NAME", "dns_host_name_c", 2, true);     
        tableObject.addColumn("DHCP_ENABLED", "dhcp_enabled_c", 4, true);     
        tableObject.addColumn("DHCP_LEASE_OBTAINED", "dhcp_lease_obtained_c", 3, true);     
        tableObject.addColumn("DHCP_LEASE_EXPIRES", "dhcp_lease_expires_c", 3, true);     
        tableObject.addColumn("DHCP_SERVER", "dhcp_server_c", 2, true);     
        tableObject.addColumn("DEFAULT_GATEWAY", "dhcp_default_gateway_c", 2, true);     
        _tableConstruction.put("NETWORK_ADAPTER", tableObject);
    }
    
    private void initTableUSBControllers() 
    {
        TableObject tableObject = new TableObject("USB_CONTROLLERS", USB_CONTROLLERS_TABLE_NAME);
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("USB_CONTROLLERS", tableObject);
    }
    
    private void initTableSound() 
    {
        TableObject tableObject = new TableObject("SOUND", SOUND_TABLE_NAME);
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("SOUND", tableObject);
    }
    
    private void initTableCDROM() 
    {
        TableObject tableObject = new TableObject("CD_ROM", CD_ROM_TABLE_NAME);
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        tableObject.addColumn("DESCRIPTION", "description_c", 2, true);     
        _tableConstruction.put("CD_ROM", tableObject);
    }
            
    /**
     * Only a status column is described for hard disks; partitions have no table of their own in
     * this map.
     */
    private void initTableHarddisk() 
    {
        TableObject tableObject = new TableObject("HARDDISK", HARD_DISK_TABLE_NAME);
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("HARDDISK", tableObject);
    }

    /**
     * The widest table here, with ten columns.
     */
    private void initTableProcessor() 
    {
        TableObject tableObject = new TableObject("PROCESSORS", PROCESSOR_TABLE_NAME);
        tableObject.addColumn("PROCESSOR_TYPE", "processor_type_c", 2, true);     
        tableObject.addColumn("NUMBER_OF_CORES", "number_of_cores_c", 5, true);     
        tableObject.addColumn("SPEED", "speed_c", 6, true);     
        tableObject.addColumn("STEPPING", "stepping_c", 2, true);     
        tableObject.addColumn("FAMILY", "family_c", 2, true);     
        tableObject.addColumn("SOCKET_DESIGNATION", "socket_designation_c", 2, true);     
        tableObject.addColumn("VOLTAGE", "voltage_c", 7, true);     
        tableObject.addColumn("DESCRIPTION", "description_c", 2, true);     
        tableObject.addColumn("VERSION", "version_c", 2, true);     
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("PROCESSORS", tableObject);
    }

    private void initTableMotherboard() 
    {
        TableObject tableObject = new TableObject("MOTHERBOARD", MOTHER_BOARD_TABLE_NAME);
        tableObject.addColumn("VERSION", "version_c", 2, true);    
        tableObject.addColumn("PRODUCT", "product_c", 2, true);      
        tableObject.addColumn("SERIAL_NUMBER", "serial_number_c", 2, true);      
        _tableConstruction.put("MOTHERBOARD", tableObject);
    }
        
    private void initTableMonitor() 
    {
        TableObject tableObject = new TableObject("MONITOR", MONITOR_TABLE_NAME);
        tableObject.addColumn("MONITOR_TYPE", "monitor_type_c", 2, true);     
        tableObject.addColumn("HEIGHT", "height_c", 5, true);     
        tableObject.addColumn("WIDTH", "width_c", 5, true);      
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("MONITOR", tableObject);
    }
    
    /**
     * Columns shared by components; the name key is lower-case but the manufacturer key is
     * upper-case, unlike the device table, whose keys are both lower-case.
     */
    private void initTableComponent() 
    {
        TableObject tableObject = new TableObject("component", COMPONENT_TABLE_NAME);
        tableObject.addColumn("name", "name_c", 2, true);    
        tableObject.addColumn("MANUFACTURER", "manufacturer_c", 2, true);
        _tableConstruction.put("component", tableObject);
    }
    
    /**
     * Machine-level columns stored under the lower-case key computer.
     */
    private void initTableComputer() 
    {
        TableObject tableObject = new TableObject("computer", COMPUTER_TABLE_NAME);
        tableObject.addColumn("model", "model_c", 2, true);    
        tableObject.addColumn("total_memory", "total_memory_c", 6, true);    
        tableObject.addColumn("domain", "domain_c", 2, true);    
        tableObject.addColumn("identifying_number", "identifying_number_c", 2, true);
        _tableConstruction.put("computer", tableObject);        
    }
    
    /**
     * The INSTALL_DATE key is stored in installation_year_c, another case where the column name
     * does not follow the logical key.
     */
    private void initTableBIOS() 
    {
        TableObject tableObject = new TableObject("BIOS", BIOS_TABLE_NAME);
        tableObject.addColumn("VERSION", "version_c", 2, true);     
        tableObject.addColumn("RELEASE_DATE", "release_date_c", 3, true);     
        tableObject.addColumn("INSTALL_DATE", "installation_year_c", 3, true);     
        tableObject.addColumn("STATUS", "status_c", 2, true);     
        _tableConstruction.put("BIOS", tableObject);
    }
    
}
