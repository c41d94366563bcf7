/*
 * Writes the full inventory of one scanned computer into per-type JDBC tables, and reads devices,
 * computers and their components back for the customer this DAO is bound to. store sends each
 * component first through storeInComponentTable, which draws a new id, and then through a
 * type-specific insert keyed by that id. The get methods reverse this by joining component_t with
 * the same type tables on component_id_c and filtering on device_id_c. Listing methods build paged
 * SQL and reuse the unpaged text inside a count query to get the total. Scan history, hardware and
 * software change rows, change alerts, manual-device properties and ticket links use the same
 * customer id.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;
import com.allarel.inventory.BIOS;
import com.allarel.inventory.CDRom;
import com.allarel.inventory.Component;
import com.allarel.inventory.ComponentProperty;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerChanges;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.IP;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.MBCache;
import com.allarel.inventory.MBSlot;
import com.allarel.inventory.Monitor;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.OperatingSystem;
import com.allarel.inventory.Partition;
import com.allarel.inventory.PatchItem;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.Printer;
import com.allarel.inventory.Processor;
import com.allarel.inventory.SerialPort;
import com.allarel.inventory.Software;
import com.allarel.inventory.SoftwareItem;
import com.allarel.inventory.Sound;
import com.allarel.inventory.USBController;
import com.allarel.inventory.USBHub;
import com.allarel.inventory.Video;
import com.allarel.inventory.WindowsOS;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Ticket;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Data access object scoped to the customer id held by Dao4Customer. Queries that list devices,
 * hardware summaries or manufacturers filter on customer_id_c = getCustomerID(). Lookups that
 * start from a device, component or history id filter only by that id. Write helpers take the
 * caller's connection and close only their own statement, so one call to store runs on a single
 * connection from start to finish.
 */
public class InventoryDao extends Dao4Customer{
  
  static Log _logger = LogFactory.getLog(InventoryDao.class);
  
  /**
   * Divisor of 2^20 bytes. Computer memory and video adapter RAM are divided by it and rounded
   * before storage, so those columns hold whole units of 1048576 bytes rather than bytes. For
   * example, 8589934592 / 1048576 = 8192.
   */
  private static final double mega = 1048576d;
  /**
   * Divisor of 2^30 bytes, used only for partition size and free space. For example, 500107862016
   * / 1073741824 = 465.76, which Math.round stores as 466.
   */
  private static final double giga = 1073741824d;
  
  /**
   * Field initializers run after super(customerID) has returned, so getCustomerID() is called once
   * the superclass constructor has run. store writes software, license and patch rows through this
   * DAO on its own open connection.
   */
  private SoftwareDao _softwareDao = DaoManager.getInstance().getSoftwareDao(getCustomerID());
  /**
   * The ticket and asset methods at the end of this class forward their arguments unchanged to
   * this DAO, which is built for the same customer id.
   */
  private InventoryTicketDao _ticketDao = new InventoryTicketDao(getCustomerID());
  
  /**
   * Only passes the customer id to Dao4Customer. The two fields above are initialised right after
   * that call, in declaration order.
   */
  public InventoryDao(long customerID) {
    super(customerID);
  }
  
  /**
   * Persists one scan of a computer on a single connection, which the finally block closes. The
   * computer must already carry its device id, because no id is drawn for the device itself. A
   * failure while writing the device, computer or OS rows propagates to the caller and stops the
   * rest. Each processor, other component, software item and patch has its own try, so a bad entry
   * is logged and skipped while later entries are still written.
   */
  public void store(Computer computer) throws NamingException, SQLException{
    _logger.info("storing inventory of computer: " + computer.getName() + ", device id: " + computer.getId());
    Connection conn = null;
    try {
      conn = getConnection();
      // The id is read once and stamped on every component and item below, so all child rows point
      // at the same device row.
      long deviceID = computer.getId();
      // The device row is written first and the computer row second, because the computer row and
      // every component row carry this device id.
      storeInDeviceTable(computer, conn);
      storeInComputerTable(computer, conn);
      
      OperatingSystem os = computer.getOperatingSystem();
      // Only the device id is set here, since it fills device_id_c. storeOperatingSystem draws the
      // OS id itself and sets it on the object.
      os.setDeviceID(computer.getId());
      storeOperatingSystem(os, conn);
      
      // Components are looked up by a string key. The same string is written into hardware_type_c,
      // and addComponents and getComponentsByDevice use the same keys to put components back, so
      // the keys here and in the readers must match.
      List<Component> processors = computer.getComponents("PROCESSORS");
      for (Component c : processors) {
        try {
          Processor p = (Processor) c;
          p.setDeviceID(deviceID);
          p.setHardwareType("PROCESSORS");
          // storeInComponentTable returns the id it drew. That id must be set on the object before
          // the type-specific insert, because storeProcessor binds getId() as component_id_c.
          long componentID = storeInComponentTable(p, conn);
          p.setId(componentID);
          storeProcessor(p, conn);
        } catch (Exception e) {
          _logger.error("", e);
        }
      }
      
      try {
        // A single-valued component is fetched with getComponent and skipped when it is null.
        // Storing a motherboard also writes its caches and slots under the id set here.
        Motherboard motherboard = (Motherboard) computer.getComponent("MOTHERBOARD");
        if (motherboard != null) {
          motherboard.setDeviceID(deviceID);
          motherboard.setHardwareType("MOTHERBOARD");
          long motherboardID = storeInComponentTable(motherboard, conn);
          motherboard.setId(motherboardID);
          storeMotherboard(motherboard, conn);
        }
      } catch (Exception e) {
        _logger.error("", e);
      }
      
      try {
      // The BIOS follows the motherboard pattern. Its cast is inside the try, so an object of
      // another class under this key is logged rather than thrown.
      BIOS bios = (BIOS) computer.getComponent("BIOS");
        if (bios != null) {
          bios.setDeviceID(deviceID);
          bios.setHardwareType("BIOS");
          long biosID = storeInComponentTable(bios, conn);
          bios.setId(biosID);
          storeBIOS(bios, conn);
        }
      } catch (Exception e) {
        _logger.error("", e);
      }
      
      // From here on, list-valued types share one pattern with a null check on the list: set the
      // device id and type key, draw a component id, set it, then insert the type row.
      List<Component> hardDisks = computer.getComponents("HARDDISK");
      if (hardDisks != null) {
        for (Component c : hardDisks) {
          try {
            HardDisk disk = (HardDisk) c;
            disk.setDeviceID(deviceID);
            disk.setHardwareType("HARDDISK");
            long diskID = storeInComponentTable(disk, conn);
            disk.setId(diskID);
            storeHardDisk(disk, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      List<Component> cdRoms = computer.getComponents("CD_ROM");
      if (cdRoms != null) {
        for (Component c : cdRoms) {
          try {
            CDRom cdRom = (CDRom) c;
            cdRom.setDeviceID(deviceID);
            cdRom.setHardwareType("CD_ROM");
            long cdRomID = storeInComponentTable(cdRom, conn);
            cdRom.setId(cdRomID);
            storeCDRom(cdRom, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      } 
      
      List<Component> monitors = computer.getComponents("MONITOR");
      if (monitors != null) {
        for (Component c : monitors) {
          try {
            Monitor monitor = (Monitor) c;
            monitor.setDeviceID(deviceID);
            monitor.setHardwareType("MONITOR");
            long monitorID = storeInComponentTable(monitor, conn);
            monitor.setId(monitorID);
            storeMonitor(monitor, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      // Here the cast runs before the try. A ClassCastException for this key therefore leaves
      // store directly, and every later section, software and patches included, is not written.
      Keyboard keyboard = (Keyboard) computer.getComponent("KEYBOARD");
      if (keyboard != null) {
        try {
          keyboard.setDeviceID(deviceID);
          keyboard.setHardwareType("KEYBOARD");
          long keyboardID = storeInComponentTable(keyboard, conn);
          keyboard.setId(keyboardID);
          storeKeyboard(keyboard, conn);
        } catch (Exception e) {
          _logger.error("", e);
        }
      }
      
      // Same layout as the keyboard. The cast is outside the try, and only the inserts are
      // guarded.
      PointingDevice pointingDevice = (PointingDevice) computer.getComponent("POINTING_DEVICE");
      if (pointingDevice != null) {
        try {
          pointingDevice.setDeviceID(deviceID);
          pointingDevice.setHardwareType("POINTING_DEVICE");
          long pointingDeviceID = storeInComponentTable(pointingDevice, conn);
          pointingDevice.setId(pointingDeviceID);
          storePointingDevice(pointingDevice, conn);
        } catch (Exception e) {
          _logger.error("", e);
        }
      }
      
      // storeNetworkAdapter also writes the adapter's IP rows. An exception in either step skips
      // the rest of that adapter only.
      List<Component> networkAdapters = computer.getComponents("NETWORK_ADAPTER");
      if (networkAdapters != null) {
        for (Component c : networkAdapters) {
          try {
            NetworkAdapter adapter = (NetworkAdapter) c;
            adapter.setDeviceID(deviceID);
            adapter.setHardwareType("NETWORK_ADAPTER");
            long adapterID = storeInComponentTable(adapter, conn);
            adapter.setId(adapterID);
            storeNetworkAdapter(adapter, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      List<Component> sounds = computer.getComponents("SOUND");
      if (sounds != null) {
        for (Component c : sounds) {
          try {
            Sound sound = (Sound) c;
            sound.setDeviceID(deviceID);
            sound.setHardwareType("SOUND");
            long soundID = storeInComponentTable(sound, conn);
            sound.setId(soundID);
            storeSound(sound, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      List<Component> videos = computer.getComponents("VIDEO");
      if (videos != null) {
        for (Component c : videos) {
          try {
            Video video = (Video) c;
            video.setDeviceID(deviceID);
            video.setHardwareType("VIDEO");
            long videoID = storeInComponentTable(video, conn);
            video.setId(videoID);
            storeVideo(video, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      List<Component> serialPorts = computer.getComponents("SERIAL_PORT");
      if (serialPorts != null) {
        for (Component c : serialPorts) {
          try {
            SerialPort port = (SerialPort) c;
            port.setDeviceID(deviceID);
            port.setHardwareType("SERIAL_PORT");
            long portID = storeInComponentTable(port, conn);
            port.setId(portID);
            storeSerialPort(port, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      List<Component> usbControllers = computer.getComponents("USB_CONTROLLERS");
      if (usbControllers != null) {
        for (Component c : usbControllers) {
          try {
            USBController controller = (USBController) c;
            controller.setDeviceID(deviceID);
            controller.setHardwareType("USB_CONTROLLERS");
            long controllerID = storeInComponentTable(controller, conn);
            controller.setId(controllerID);
            storeUSBController(controller, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      List<Component> usbHubs = computer.getComponents("USB_HUBS");
      if (usbHubs != null) {
        for (Component c : usbHubs) {
          try {
            USBHub usbHub = (USBHub) c;
            usbHub.setDeviceID(deviceID);
            usbHub.setHardwareType("USB_HUBS");
            long usbHubID = storeInComponentTable(usbHub, conn);
            usbHub.setId(usbHubID);
            storeUSBHub(usbHub, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      List<Component> printers = computer.getComponents("PRINTER");
      if (printers != null) {
        for (Component c : printers) {
          try {
            Printer printer = (Printer) c;
            printer.setDeviceID(deviceID);
            printer.setHardwareType("PRINTER");
            long printerID = storeInComponentTable(printer, conn);
            printer.setId(printerID);
            storePrinter(printer, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      // Each software item is written through the software DAO on this connection. The software
      // row comes first, and the id it returns is set on the Software so the item row can
      // reference it. The license info and then the item row follow.
      List<SoftwareItem> softwares = computer.getSoftwares();
      if (softwares != null) {
        for (SoftwareItem item : softwares) {
          try {
            item.setDeviceID(deviceID);
            // The id returned here replaces whatever id the Software object carried.
            // storeSoftwareItem runs after this, so it sees the new value.
            long softwareID = _softwareDao.storeInSoftwareTable(item.getSoftware(), conn);
            item.getSoftware().setId(softwareID);
            _softwareDao.storeLicenseInfo(item.getCustomerSoftwareInfo(), conn);
            _softwareDao.storeSoftwareItem(item, conn);
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
      // Patches use the same two-step pattern as software: the patch row, its id set on the patch,
      // then the patch item row.
      List<PatchItem> patches = computer.getPatches();
      if (patches != null) {
        for (PatchItem item : patches) {
          try {
            item.setDeviceID(deviceID);
            long softwareID = _softwareDao.storeInPatchTable(item.getPatch(), conn);
            item.getPatch().setId(softwareID);
            _softwareDao.storePatchItem(item, conn);
          } catch (SQLException fe) {
            // duplicate key error code
            if (fe.getErrorCode() == 335544665L) {
              // The error-code check only changes the log level. A matching SQLException is logged
              // as a warning with the item, and any other one as an error. In both cases the loop
              // continues with the next patch.
              _logger.warn("Duplicate key. PatchItem:" + item);
            } else {
              _logger.error("", fe);
            }
          } catch (Exception e) {
            _logger.error("", e);
          }
        }
      }
      
    } finally {
      // Only the connection is closed here. Each helper called above closes its own statement
      // before returning.
      DBUtils.close(conn, null, null);
    }
    
  }
  
  /**
   * Inserts the device row. The type is stored by its numeric code, which getDevices joins to
   * device_type_t.code_c. The scan time becomes a Timestamp so the time of day is kept, and
   * getScanTime() must not be null.
   */
  private void storeInDeviceTable(Device device, Connection conn) throws SQLException{
    String sql = "INSERT INTO device_t (device_id_c, name_c, customer_id_c, manufacturer_c, type_c, last_scan_c, manual_c) values(?,?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, device.getId());
      statement.setString(2, device.getName());
      statement.setLong(3, device.getCustomerID());
      statement.setString(4, device.getManufacturer());
      statement.setInt(5, device.getType().getCode());
      statement.setTimestamp(6, new Timestamp(device.getScanTime().getTime()));
      statement.setBoolean(7, device.isManual());
      statement.executeUpdate();
      
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Inserts the computer row that shares the device id. getComputer sets total_memory_c back as it
   * is, without multiplying, so a computer read from the database holds memory in units of 1048576
   * bytes, not bytes.
   */
  private void storeInComputerTable(Computer computer, Connection conn) throws SQLException{
    String sql = "INSERT INTO computer_t (device_id_c, display_name_c, system_type_c, model_c, total_memory_c, domain_c, identifying_number_c) values(?,?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, computer.getId());
      statement.setString(2, computer.getDisplayName());
      statement.setString(3, computer.getSystemType());
      statement.setString(4, computer.getModel());
      // Math.round on the quotient keeps the nearest whole unit. For example, 4294967296 bytes /
      // 1048576 = 4096, and 1073741824 + 524288 bytes rounds up to 1025.
      statement.setLong(5, Math.round(computer.getMemory()/mega));
      statement.setString(6, computer.getDomain());
      statement.setString(7, computer.getIdentifyingNumber());
      statement.execute();      
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Draws a new id from Dao.nextID() before preparing the insert and returns it, since the insert
   * reports no key back. The caller keys the type-specific row on that id. The component's device
   * id and hardware type must be set beforehand, because both are bound from the object.
   */
  private long storeInComponentTable(Component comp, Connection conn) throws SQLException{
    String sql = "INSERT INTO component_t (component_id_c, device_id_c, name_c, manufacturer_c, hardware_type_c ) values(?,?,?,?,?)";
    PreparedStatement statement = null;
    long id = Dao.nextID();
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, id);
      statement.setLong(2, comp.getDeviceID());
      statement.setString(3, comp.getName());
      statement.setString(4, comp.getManufacturer());
      statement.setString(5, comp.getHardwareType());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
    return id;
  }
  
  /**
   * Inserts the generic OS row and, for a WindowsOS, a second row in os_windows_t. The id is set
   * on the object before storeWindows runs, because that insert binds os.getId(). Moving setId
   * below the instanceof branch would bind whatever id the object held before.
   */
  private long storeOperatingSystem(OperatingSystem os, Connection conn) throws SQLException{
    String sql = "INSERT INTO os_t(os_id_c, device_id_c, name_c, version_c) values(?,?,?,?)";
    PreparedStatement statement = null;
    long id = Dao.nextID();
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, id);
      statement.setLong(2, os.getDeviceID());
      statement.setString(3, os.getName());
      statement.setString(4, os.getVersion());
      statement.execute();
      os.setId(id);
      if(os instanceof WindowsOS){
        storeWindows((WindowsOS)os, conn);
      }
    }finally{
      DBUtils.close(null, statement, null);
    }
    return id;
  }
  
  /**
   * Writes the row that extends os_t, keyed by os_id_c. getOperatingSystemByDeviceID inner-joins
   * on this table, so an OS stored without this row is not found there.
   */
  private void storeWindows(WindowsOS os, Connection conn) throws SQLException{
    String sql = "INSERT INTO os_windows_t(os_id_c, service_pack_c, registered_user_c, serial_number_c, cd_key_c) values(?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, os.getId());
      statement.setString(2, os.getServicePack());
      statement.setString(3, os.getRegisteredUser());
      statement.setString(4, os.getSerialNumber());
      statement.setString(5, os.getCDKey());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Inserts processor details keyed by the component id. Speed is bound as a long and voltage as a
   * float, taken straight from the getters.
   */
  private void storeProcessor(Processor processor, Connection conn) throws SQLException{
    String sql = "INSERT INTO processor_t(component_id_c, processor_type_c, speed_c, stepping_c, family_c, socket_designation_c," +
    		" voltage_c, description_c, version_c, status_c, number_of_cores_c) values(?,?,?,?,?,?,?,?,?,?,?)";
    
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, processor.getId());
      statement.setString(2, processor.getProcessorType());
      statement.setLong(3, processor.getSpeed());
      statement.setString(4, processor.getStepping());
      statement.setString(5, processor.getFamily());
      statement.setString(6, processor.getSocketDesignation());
      statement.setFloat(7, processor.getVoltage());
      statement.setString(8, processor.getDescription());
      statement.setString(9, processor.getVersion());
      statement.setString(10, processor.getStatus());
      // A core count of 0 is stored as 1, and getProcessors applies the same rule when reading. A
      // processor that reported 0 cores therefore reads back as 1.
      statement.setInt(11, processor.getNumberOfCores() == 0 ? 1 : processor.getNumberOfCores());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * After the board row, caches and slots are written only when their lists are non-null and
   * non-empty, which avoids executing an empty batch. Both use the board's component id as
   * board_id_c.
   */
  private void storeMotherboard(Motherboard motherboard, Connection conn) throws SQLException{
    String sql = "INSERT INTO motherboard_t(component_id_c, version_c, product_c, serial_number_c) values(?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, motherboard.getId());
      statement.setString(2, motherboard.getVersion());
      statement.setString(3, motherboard.getProduct());
      statement.setString(4, motherboard.getSerialNumber());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
    
    List<MBCache> caches = motherboard.getCaches();
    if(caches != null && caches.size() > 0){
      storeMBCaches(caches, motherboard.getId(), conn);
    }
    List<MBSlot> slots = motherboard.getSlots();
    if(slots != null && slots.size() > 0){
      storeMBSlots(slots, motherboard.getId(), conn);
    }
  }
  
  /**
   * Batches one insert per cache on a single statement and sends them in one executeBatch. Each
   * cache's board id is overwritten with boardID. Error-correct type, level, cache type and write
   * policy are stored as String.valueOf text. addCaches parses them back with Integer.valueOf, so
   * these columns must keep numeric text.
   */
  private void storeMBCaches(List<MBCache> caches, long boardID, Connection conn) throws SQLException{
    String sql = "INSERT INTO mbcache_t(board_id_c, device_id_c, error_correct_type_c, installed_size_c, level_c, cache_type_c, write_policy_c) values(?,?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      for(MBCache cache : caches){
        cache.setBoardID(boardID);
        statement.setLong(1, cache.getBoardID());
        // device_id_c here receives the WMI device id string of the cache, not the numeric id of
        // the device that owns the board.
        statement.setString(2, cache.getWMIDeviceID());
        statement.setString(3, String.valueOf(cache.getErrorCorrectType()));
        statement.setLong(4, cache.getInstalledSize());
        statement.setString(5, String.valueOf(cache.getLevel()));
        statement.setString(6, String.valueOf(cache.getCacheType()));
        statement.setString(7, String.valueOf(cache.getWritePolicy()));
        statement.addBatch();
      }
      statement.executeBatch();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Same batch pattern for slots: the board id is overwritten per slot, and all rows go in one
   * executeBatch. addSlots parses number and current usage from text with Integer.valueOf, so
   * those columns must stay numeric.
   */
  private void storeMBSlots(List<MBSlot> slots, long boardID, Connection conn) throws SQLException{
    String sql = "INSERT INTO mbslot_t(board_id_c, number_c, slot_designation_c, max_data_width_c, connector_type_c, current_usage_c, description_c) values(?,?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      for(MBSlot slot: slots){
        slot.setBoardID(boardID);
        statement.setLong(1, slot.getBoardID());
        statement.setLong(2, slot.getNumber());
        statement.setString(3, slot.getSlotDesignation());
        statement.setLong(4, slot.getMaxDataWidth());
        statement.setString(5, slot.getConnectorType());
        statement.setLong(6, slot.getCurrentUsage());
        statement.setString(7, slot.getDescription());
        statement.addBatch();
      }
      statement.executeBatch();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Release and install dates are converted to java.sql.Date, which keeps only the date, and a
   * null date is bound as SQL null. service_tag_c is bound to null on every insert.
   */
  private void storeBIOS(BIOS bios, Connection conn) throws SQLException{
    String sql = "INSERT INTO bios_t(component_id_c, version_c, release_date_c, installation_year_c, service_tag_c, status_c) values(?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, bios.getId());
      statement.setString(2, bios.getVersion());
      statement.setDate(3, bios.getReleaseDate()==null ? null : new Date(bios.getReleaseDate().getTime()));
      java.util.Date date = bios.getInstallDate();
      statement.setDate(4, date==null ? null : new Date(date.getTime()));
      statement.setString(5, null);
      statement.setString(6, bios.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * The disk row holds only its status. Partitions follow under the disk's component id when the
   * list is non-empty.
   */
  private void storeHardDisk(HardDisk disk, Connection conn) throws SQLException{
    String sql = "INSERT INTO hard_disk_t(component_id_c, status_c) values(?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, disk.getId());
      statement.setString(2, disk.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
    
    List<Partition> partitions = disk.getPartitions();
    if(partitions != null && partitions.size() > 0){
      storePartitions(partitions, disk.getId(), conn);
    }
  }
  
  /**
   * Batches one row per partition on one statement. The disk id is overwritten with diskID, which
   * addPartitions later matches against hard_disk_id_c.
   */
  private void storePartitions(List<Partition> partitions, long diskID, Connection conn) throws SQLException{
    String sql = "INSERT INTO partitions_t(hard_disk_id_c, name_c, file_system_c, size_c, free_c) values(?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      for(Partition partition : partitions){
        partition.setDiskID(diskID);
        statement.setLong(1, partition.getDiskID());
        statement.setString(2, partition.getName());
        statement.setString(3, partition.getFileSystem());
        // Sizes are stored as rounded whole units of 1073741824 bytes. For example, 500107862016
        // becomes 466, and 314572800 of free space gives 0.29, which rounds to 0. addPartitions
        // sets these stored figures back without scaling.
        statement.setLong(4, Math.round(partition.getSize()/giga));
        statement.setLong(5, Math.round(partition.getFreeSpace()/giga));
        statement.addBatch();
      }
      statement.executeBatch();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  private void storeCDRom(CDRom cdRom, Connection conn) throws SQLException{
    String sql = "INSERT INTO cd_rom_t(component_id_c, status_c, description_c) values(?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, cdRom.getId());
      statement.setString(2, cdRom.getStatus());
      statement.setString(3, cdRom.getDescription());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Height and width are bound as longs from the getters. getMonitors reads width_c as an int and
   * height_c as a string into the property map.
   */
  private void storeMonitor(Monitor monitor, Connection conn) throws SQLException{
    String sql = "INSERT INTO monitor_t(component_id_c, monitor_type_c, height_c, width_c, status_c) values(?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, monitor.getId());
      statement.setString(2, monitor.getMonitorType());
      statement.setLong(3, monitor.getHeight());
      statement.setLong(4, monitor.getWidth());
      statement.setString(5, monitor.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  private void storeKeyboard(Keyboard keyboard, Connection conn) throws SQLException{
    String sql = "INSERT INTO keyboard_t(component_id_c, status_c, description_c) values(?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, keyboard.getId());
      statement.setString(2, keyboard.getStatus());
      statement.setString(3, keyboard.getDescription());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Handedness is passed through String.valueOf, so it is stored as the text form of whatever
   * getHandedness() returns.
   */
  private void storePointingDevice(PointingDevice pointingDevice, Connection conn) throws SQLException{
    String sql = "INSERT INTO pointing_device_t(component_id_c, number_of_buttons_c, handedness_c, " +
    		"device_interface_c, pointing_type_c, status_c) values(?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, pointingDevice.getId());
      statement.setInt(2, pointingDevice.getNumberOfButtons());
      statement.setString(3, String.valueOf(pointingDevice.getHandedness()));
      statement.setString(4, pointingDevice.getDeviceInterface());
      statement.setString(5, pointingDevice.getPointingType());
      statement.setString(6, pointingDevice.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Writes the adapter row, then its addresses through storeIPs on the same connection. Lease
   * dates are reduced to java.sql.Date, which drops the time of day, and null dates become SQL
   * null.
   */
  private void storeNetworkAdapter(NetworkAdapter adapter, Connection conn) throws SQLException{
    String sql = "INSERT INTO network_adapter_t(component_id_c, mac_c, dns_domain_c, dns_host_name_c," +
    		" dhcp_enabled_c, dhcp_lease_obtained_c, dhcp_lease_expires_c, dhcp_server_c, dhcp_default_gateway_c) " +
    		"values(?,?,?,?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, adapter.getId());
      statement.setString(2, adapter.getMac());
      statement.setString(3, adapter.getDnsDomain());
      statement.setString(4, adapter.getDnsHostname());
      statement.setBoolean(5, adapter.isDhcpEnabled());
      java.util.Date obtained = adapter.getDhcpLeaseObtained();
      statement.setDate(6, obtained == null ? null : new Date(obtained.getTime()));
      java.util.Date expires = adapter.getDhcpLeaseExpires();
      statement.setDate(7, expires == null ? null : new Date(expires.getTime()));
      statement.setString(8, adapter.getDhcpServer());
      statement.setString(9, adapter.getDefaultIPGateway());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
    storeIPs(adapter, conn);
  }
  
  /**
   * Batches one insert per address, each keyed by the adapter's component id rather than the
   * device id. getIps() must not be null, and an empty list sends an empty batch.
   */
  private void storeIPs(NetworkAdapter adapter, Connection conn) throws SQLException{
    List<IP> ips = adapter.getIps();
    String sql = "INSERT INTO ip_t(ip_c, mask_c, component_id_c) values(?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      for(IP ip : ips){
        statement.setString(1, ip.getIp());
        statement.setString(2, ip.getMask());
        statement.setLong(3, adapter.getId());
        statement.addBatch();
      }
      statement.executeBatch();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  private void storeSound(Sound sound, Connection conn) throws SQLException{
    String sql = "INSERT INTO sound_t(component_id_c, status_c) values(?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, sound.getId());
      statement.setString(2, sound.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Stores the video adapter details keyed by the component id. Resolutions go in as ints, and the
   * install date is reduced to a date, or null.
   */
  private void storeVideo(Video video, Connection conn) throws SQLException{
    String sql = "INSERT INTO video_t(component_id_c, adapter_compatibility_c, adapter_ram_c, horizontal_resolution_c, " +
    		"vertical_resolution_c, driver_version_c, install_date_c, status_c) values(?,?,?,?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, video.getId());
      statement.setString(2, video.getAdapterCompatibility());
      // Adapter RAM is stored rounded in units of 1048576 bytes. For example, 268435456 / 1048576
      // = 256. getVideos puts the stored figure back as ADAPTER_RAM without scaling.
      statement.setLong(3, Math.round(video.getAdapterRam()/mega));
      statement.setInt(4, video.getHorizontalResolution());
      statement.setInt(5, video.getVerticalResolution());
      statement.setString(6, video.getDriverVersion());
      java.util.Date install = video.getInstallDate();
      statement.setDate(7, install == null ? null : new Date(install.getTime()));
      statement.setString(8, video.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * device_id_c in this table receives the port's WMI device id string, not the numeric device id
   * that component_t carries. getSerialPorts exposes that string as the DEVICE_ID property.
   */
  private void storeSerialPort(SerialPort port, Connection conn) throws SQLException{
    String sql = "INSERT INTO serial_port_t(component_id_c, device_id_c, binary_data_transfered_c, max_baud_rate_c, status_c) " +
    		"values(?,?,?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, port.getId());
      statement.setString(2, port.getWMIDeviceID());
      statement.setBoolean(3, port.isBinaryDataTransfered());
      statement.setLong(4, port.getMaxBaudRate());
      statement.setString(5, port.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Status-only row keyed by the component id. getUSBControllers joins it back with component_t.
   */
  private void storeUSBController(USBController controller, Connection conn) throws SQLException{
    String sql = "INSERT INTO usb_controllers_t(component_id_c, status_c) values(?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, controller.getId());
      statement.setString(2, controller.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Status-only row keyed by the component id. getUSBHubs reads it back with name and status only.
   */
  private void storeUSBHub(USBHub usbHub, Connection conn) throws SQLException{
    String sql = "INSERT INTO usb_hubs_t(component_id_c, status_c) values(?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, usbHub.getId());
      statement.setString(2, usbHub.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Stores the port name and status keyed by the component id. getPrinters puts both into the
   * property map.
   */
  private void storePrinter(Printer printer, Connection conn) throws SQLException{
    String sql = "INSERT INTO printer_t(component_id_c, port_name_c, status_c) values(?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, printer.getId());
      statement.setString(2, printer.getPortName());
      statement.setString(3, printer.getStatus());
      statement.execute();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /*
   * Query
   */
  
  public List<Device> getDevices() throws NamingException, SQLException{
    // Unpaged list of all the customer's devices. With a null config no ORDER BY and no paging are
    // applied.
    return getDevices(null).getData();
  }
  
  /**
   * Unpaged hardware summary. Unlike the paged overload, any failure is logged and turned into a
   * null return instead of being thrown.
   */
  public List<Component> getHardwares(){
    try {
      return getHardwares(null).getData();
    } catch (Exception exc) {
      _logger.error("error", exc);
      return null;
    }
  }
  
  /**
   * Lists one page of the customer's devices of a single type. A null type returns an empty result
   * with offset and total 0 before any connection is opened, and a null config runs the plain
   * query unpaged. Only manual devices get their extra properties loaded. A row that fails to map
   * is logged and left out of the page, but it still counts in the total.
   */
  public PagingLoadResult<Device> getDeviceByType(DeviceType deviceType, PagingLoadConfig config) throws NamingException, SQLException{
    String sql = "select a.device_id_c, a.name_c, a.manufacturer_c, a.manual_c, last_scan_c" +
        " from device_t a WHERE a.customer_id_c=? AND a.type_c = ? ";
    String pagingSQL = sql;
    // The paged text comes from getPagingSQL with the config's offset and limit. The unpaged sql
    // is kept for the count query further down.
    if (config != null)
       pagingSQL  = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
    
    List<Device> list = new ArrayList<Device>();
    if (deviceType == null) {
       return new BasePagingLoadResult<Device>(list, 0, 0);
    }
    
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(pagingSQL);
      long customerID = getCustomerID();
      statement.setLong(1, customerID);
      statement.setInt(2, deviceType.getCode());
      rs = statement.executeQuery();
      while(rs.next()){
        try {
          Device device = new Device();
          device.setId(rs.getLong(1));
          device.setName(rs.getString(2));
          device.setManufacturer(rs.getString(3));
          // last_scan_c is read with getDate here, while getDevices reads the same column with
          // getTimestamp.
          device.setScanTime(rs.getDate("last_scan_c"));
          // The query filters on the type code but selects no type name, so the DeviceType passed
          // in is set on each device as it is.
          device.setType(deviceType);
          device.setManual(rs.getBoolean(4));
          // Extra name/value properties exist for manually added devices, so the property query
          // runs only for those devices, on the same connection.
          if(device.isManual()) {
            setDeviceProperties(device, conn);
          }
          list.add(device);
        } catch (Exception e) {
          _logger.error("device error", e);
        }
      }
      // The count wraps the unpaged sql, so the total covers every matching row and not only this
      // page. Both parameters are bound again in the same order.
      sql = "select count(*) from (" + sql + " ) t";
      statement = conn.prepareStatement(sql);
      statement.setLong(1, customerID);
      statement.setInt(2, deviceType.getCode());
      int total = getRecordCount(statement);
      return new BasePagingLoadResult<Device>(list, config == null ? 0 : config.getOffset(), total);
    } finally {
      DBUtils.close(conn, statement, rs);
    }
  }
  
  /**
   * Counts the customer's devices with the given type code. If the query returns no row the result
   * is 0. type must not be null, because its code is bound directly.
   */
  public int getDeviceCountByType(DeviceType type) throws SQLException {
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    try {
      conn = getConnection();
      String sql = "select count(a.device_id_c) from device_t a WHERE a.customer_id_c=? AND a.type_c = ? ";
      statement = conn.prepareStatement(sql);
      long customerID = getCustomerID();
      statement.setLong(1, customerID);
      statement.setInt(2, type.getCode());
      rs = statement.executeQuery();
      if (!rs.next()) {
        return 0;
      }
      return rs.getInt(1);
    } finally {
      DBUtils.close(conn, statement, rs);
    }
  }
  
  /**
   * Lists a page of the customer's devices joined to device_type_t for the type name. Sorting is
   * recognised only for the fields "name", "manufacturer", "type" and "last_scan". Any other
   * field, null included, adds no ORDER BY. For example, "name" with DESC appends " order by
   * a.name_c  desc ".
   */
  public PagingLoadResult<Device> getDevices(PagingLoadConfig config) throws NamingException, SQLException{
    String sql = "select a.device_id_c, a.name_c, a.manufacturer_c, a.type_c as aType, b.type_c as bType, a.manual_c, last_scan_c" +
    " from device_t a, device_type_t b WHERE a.customer_id_c=? AND a.type_c=b.code_c ";
    String pagingSQL = sql;
    if (config != null) {
      // The ORDER BY is appended to sql itself, before paging. The same sorted text is later
      // wrapped in the count query, where the ordering has no effect on the number.
      if ("name".equals(config.getSortField())) {
        sql += " order by a.name_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      else if ("manufacturer".equals(config.getSortField())) {
        sql += " order by a.manufacturer_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      else if ("type".equals(config.getSortField())) {
        sql += " order by a.type_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      else if ("last_scan".equals(config.getSortField())) {
        sql += " order by last_scan_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      // Paging is applied only when a config is present, so the unpaged overload gets every row in
      // database order.
      pagingSQL = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
    }
    
    List<Device> list = new ArrayList<Device>();
    
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(pagingSQL);
      long customerID = getCustomerID();
      statement.setLong(1, customerID);
      
      rs = statement.executeQuery();
      
      while(rs.next()){
        try {
          Device device = new Device();
          device.setId(rs.getLong(1));
          device.setName(rs.getString(2));
          device.setManufacturer(rs.getString(3));
          int code = rs.getInt(4);
          String name = rs.getString(5);
          device.setType(new DeviceType(code, name));
          device.setManual(rs.getBoolean(6));
          device.setScanTime(rs.getTimestamp("last_scan_c"));
          // Each device costs an extra IP query through getComputerIPs, plus a property query when
          // it is manual, all on this one connection. A device with no computer_t row gets an
          // empty IP list.
          device.setIp(getComputerIPs(device.getId(), conn));
          if(device.isManual()) {
            setDeviceProperties(device, conn);
          }
          list.add(device);
        } catch(Exception e){
          _logger.error("Device error", e);
        }
      }
      // The paged statement is closed before the variable is reused for the count, because the
      // finally block closes only the statement last assigned.
      statement.close();
      
      sql = "select count(*) from (" + sql + " ) t";
      statement = conn.prepareStatement(sql);
      statement.setLong(1, customerID);
      // The result reports offset 0 when config is null. getRecordCount binds nothing itself, so
      // the customer id is set on the count statement first.
      return new BasePagingLoadResult<Device>(list, config == null ? 0 : config.getOffset(), getRecordCount(statement));
    } finally {
      DBUtils.close(conn, statement, rs);
    }
  }
  
  /**
   * Collects every IP of every network adapter of one computer by joining computer_t, component_t,
   * network_adapter_t and ip_t on device and component ids. A device without a computer_t row, or
   * with no adapters, gives an empty list. The method is static and keyed only by device id, so no
   * customer filter applies, and the caller's connection stays open.
   */
  public static List<String> getComputerIPs(long deviceID, Connection conn) throws SQLException {
    String sql = "select d.ip_c from computer_t a, component_t b, network_adapter_t c, ip_t d WHERE a.device_id_c=? " +
    		"AND a.device_id_c=b.device_id_c AND b.component_id_c=c.component_id_c AND c.component_id_c=d.component_id_c";
    List<String> ips = new ArrayList<String>();
    PreparedStatement statement = null;
    ResultSet rs = null;
    try {
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()) {
        ips.add(rs.getString("ip_c"));
      }
    } finally {
      DBUtils.close(null, statement, rs);
    }
    return ips;
  }
  
  /**
   * Copies every name/value row from device_property_t into the device's additional properties,
   * keyed by device id. A device without rows is left unchanged. The caller keeps ownership of the
   * connection.
   */
  public void setDeviceProperties(Device device, Connection conn) throws SQLException {
    String sql = "SELECT NAME_C, value_c FROM device_property_t where device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try {
      statement = conn.prepareStatement(sql);
      statement.setLong(1, device.getId());
      rs = statement.executeQuery();
      while(rs.next()) {
        String name = rs.getString(1);
        String value = rs.getString(2);
        device.setAdditionalProperty(name, value);
      }
    } finally {
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Summarises the customer's hardware as one row per distinct name, manufacturer and type, with
   * the number of components that share them. For example, three disks of one model spread over
   * two machines form a single row with count 3. The total is the number of such groups.
   */
  public PagingLoadResult<Component> getHardwares(PagingLoadConfig config) throws NamingException, SQLException{
    List<Component> list = new ArrayList<Component>();
    String sql = "SELECT b.name_c, b.manufacturer_c, b.hardware_type_c, count(component_id_c) as componentCount " +
    		"FROM component_t b WHERE b.device_id_c IN  (SELECT device_id_c FROM device_t WHERE customer_id_c=?) " +
    		" GROUP BY name_c, manufacturer_c, hardware_type_c";
    String pagingSQL = sql;
    if (config != null) {
      if ("name".equals(config.getSortField())) {
        sql += " order by b.name_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      else if ("manufacturer".equals(config.getSortField())) {
        sql += " order by b.manufacturer_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      else if ("type".equals(config.getSortField())) {
        sql += " order by b.hardware_type_c " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      else if ("count".equals(config.getSortField())) {
        sql += " order by componentCount " + (config.getSortDir() == Style.SortDir.DESC ? " desc " : "");
      }
      // The sort field "count" maps to the componentCount alias. An unknown field leaves the
      // groups unsorted before paging.
      pagingSQL = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
    }
    
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(pagingSQL);
      long customerID = getCustomerID();
      statement.setLong(1, customerID);
      rs = statement.executeQuery();
      
      while(rs.next()){
        Component component = new Component();
        component.setName(rs.getString(1));
        component.setManufacturer(rs.getString(2));
        component.setHardwareType(rs.getString(3));
        component.setCount(rs.getLong(4));
        list.add(component);
      }
      statement.close();
      
      // The total counts the rows of the grouped query, so it is the number of groups, not the
      // number of components.
      String totalSQL = "select count(*) from ( " + sql + " ) t";
      statement = conn.prepareStatement(totalSQL);
      statement.setLong(1, customerID);
      return new BasePagingLoadResult<Component>(list, config == null ? 0 : config.getOffset(), getRecordCount(statement));
    } finally {
      DBUtils.close(conn, statement, rs);
    }
  }
  
  /**
   * Returns every computer of the customer fully loaded. The id query holds one connection open
   * while each getComputer call opens its own, so n computers use n + 1 connections over the call.
   * A null returned by getComputer is added to the list as it is.
   */
  public List<Computer> getComputers() throws NamingException, SQLException{
    List<Computer> computers = new ArrayList<Computer>();
    Connection conn = null;
    String sql = "select device_t.device_id_c from device_t, computer_t where device_t.device_id_c=computer_t.device_id_c AND device_t.customer_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setLong(1, getCustomerID());
      rs = statement.executeQuery();
      while(rs.next()){
        long id = rs.getLong(1);
        Computer computer = getComputer(id);
        computers.add(computer);
      }
    }finally{
      DBUtils.close(conn, statement, rs);
    }
    
    return computers;
  }
  
  /**
   * Builds a computer with its OS and all components from one device id. It returns null when no
   * device_t and computer_t pair exists. It also returns null after logging when anything below
   * throws, including a component reader. No customer filter is applied.
   */
  public Computer getComputer(long id) throws SQLException, NamingException{
    Connection conn = null;
    String sql = "select device_t.device_id_c, device_t.name_c, computer_t.display_name_c, device_t.manufacturer_c, computer_t.SYSTEM_TYPE_C, computer_t.MODEL_C, computer_t.TOTAL_MEMORY_C, computer_t.domain_c, identifying_number_c, device_t.last_scan_c from device_t, computer_t where device_t.device_id_c=computer_t.device_id_c AND device_t.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setLong(1, id);
      rs = statement.executeQuery();
      if(!rs.next())
        return null;
          
      Computer computer = new Computer();
      
      computer.setId(id);
      computer.setName(rs.getString("name_c"));
      computer.setDisplayName(rs.getString("display_name_c"));
      computer.setManufacturer(rs.getString("manufacturer_c"));
      computer.setSystemType(rs.getString("system_type_c"));
      computer.setModel(rs.getString("model_c"));
      // total_memory_c holds the rounded figure written by storeInComputerTable, so the memory set
      // here is in units of 1048576 bytes.
      computer.setMemory(rs.getLong("total_memory_c"));
      computer.setDomain(rs.getString("domain_c"));
      computer.setIdentifyingNumber(rs.getString("identifying_number_c"));
      computer.setScanTime(rs.getTimestamp("last_scan_c"));
      // Only an OS with an os_windows_t row is found, so other devices get a null operating
      // system.
      computer.setOperatingSystem(getOperatingSystemByDeviceID(id, conn));
      addComponents(computer, conn);
      return computer;
    } catch(Exception e) {
      _logger.error("error", e);
    } finally{
      DBUtils.close(conn, statement, rs);
    }
    
    return null;
  }
  
  
  /**
   * Reads the OS by inner-joining os_t with os_windows_t, so only OS rows that have a Windows row
   * are found. The first row is returned as a WindowsOS, and any further rows are ignored. The
   * device id is not set on the result, and a device with no row gives null.
   */
  public OperatingSystem getOperatingSystemByDeviceID(long deviceID, Connection conn) throws SQLException{
    String sql = "select a.os_id_c, a.name_c, a.version_c, " +
    		"b.service_pack_c, b.registered_user_c, b.serial_number_c, b.cd_key_c " +
    		"from os_t a, os_windows_t b " +
    		"where a.os_id_c=b.os_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      if(!rs.next())
        return null;
      
      WindowsOS windowsOS = new WindowsOS();
      windowsOS.setId(rs.getLong(1));
      windowsOS.setName(rs.getString(2));
      windowsOS.setVersion(rs.getString(3));
      windowsOS.setServicePack(rs.getString(4));
      windowsOS.setRegisteredUser(rs.getString(5));
      windowsOS.setSerialNumber(rs.getString(6));
      windowsOS.setCDKey(rs.getString(7));
      return windowsOS;
    }finally{
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Fills each hardware key from its reader. Single-valued keys receive the object or null, and
   * list keys receive a list that may be empty. The keys are the same strings store filtered on,
   * so a stored computer reads back under the keys it was written with.
   */
  private void addComponents(Computer computer, Connection conn) throws SQLException{
    long deviceID = computer.getId();
    computer.addComponent("BIOS", getBIOS(deviceID, conn));
    computer.setComponents("CD_ROM", getCDRoms(deviceID, conn));
    computer.setComponents("HARDDISK", getHardDisks(deviceID, conn));
    computer.addComponent("KEYBOARD", getKeyboard(deviceID, conn));
    computer.setComponents("MONITOR", getMonitors(deviceID, conn));
    computer.addComponent("MOTHERBOARD", getMotherboard(deviceID, conn));
    computer.setComponents("NETWORK_ADAPTER", getNetworkAdapters(deviceID, conn));
    computer.addComponent("POINTING_DEVICE", getPointingDevice(deviceID, conn));
    computer.setComponents("PRINTER", getPrinters(deviceID, conn));
    computer.setComponents("PROCESSORS", getProcessors(deviceID, conn));
    computer.setComponents("SERIAL_PORT", getSerialPorts(deviceID, conn));
    computer.setComponents("SOUND", getSounds(deviceID, conn));
    computer.setComponents("USB_CONTROLLERS", getUSBControllers(deviceID, conn));
    computer.setComponents("USB_HUBS", getUSBHubs(deviceID, conn));
    computer.setComponents("VIDEO", getVideos(deviceID, conn));
  }
  
  /**
   * Adds every name/value row for the component from component_property_t. These rows are managed
   * by addComponentProperty, editAdditionalProperties and removeAdditionalProperties.
   */
  private void setAdditionalProperties(Component component, Connection conn) throws SQLException {
    String sql = "SELECT NAME_C, value_c FROM component_property_t where COMPONENT_ID_C=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try {
      statement = conn.prepareStatement(sql);
      statement.setLong(1, component.getId());
      rs = statement.executeQuery();
      while(rs.next()) {
        String name = rs.getString(1);
        String value = rs.getString(2);
        component.setAdditionalProperty(name, value);
      }
    } finally {
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Deletes one property matched by component id and name. It returns true whether or not a row
   * matched. The connection is obtained before the try, so a failure there throws with nothing to
   * close.
   */
  public boolean removeAdditionalProperties(ComponentProperty property) throws SQLException, NamingException {
    String sql = "DELETE FROM component_property_t where COMPONENT_ID_C=? AND name_c=?";
    PreparedStatement statement = null;
    Connection conn = getConnection();
    try {
      statement = conn.prepareStatement(sql);
      statement.setLong(1, property.getComponentID());
      statement.setString(2, property.getName());
      statement.executeUpdate();
    } finally {
      DBUtils.close(conn, statement, null);
    }
    return true;
  }
  
  /**
   * Overwrites the value of an existing property matched by component id and name. No row is
   * created when none matches, and true is returned either way.
   */
  public boolean editAdditionalProperties(ComponentProperty property) throws SQLException, NamingException {
    String sql = "UPDATE component_property_t SET value_c=? where COMPONENT_ID_C=? AND name_c=?";
    PreparedStatement statement = null;
    Connection conn = getConnection();
    try {
      statement = conn.prepareStatement(sql);
      statement.setString(1, property.getValue());
      statement.setLong(2, property.getComponentID());
      statement.setString(3, property.getName());
      statement.executeUpdate();
    } finally {
      DBUtils.close(conn, statement, null);
    }
    return true;
  }
  
  /**
   * Loads the first BIOS of the device, or null. Apart from id, device id and name, the values go
   * into the generic property map under fixed keys such as "VERSION" and "RELEASE_DATE", not into
   * typed fields. Code that reads a loaded component must use these keys, and the dates come back
   * as java.sql.Date.
   */
  public BIOS getBIOS(long deviceID, Connection conn) throws SQLException{
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.version_c, b.release_date_c, b.installation_year_c, b.status_c " +
    		"FROM component_t a, bios_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      if(!rs.next())
        return null;
      
      BIOS bios = new BIOS();
      bios.setId(rs.getLong(1));
      bios.setDeviceID(rs.getLong(2));
      bios.setName(rs.getString(3));
      bios.setProperty("MANUFACTURER", rs.getString(4));
      bios.setProperty("VERSION", rs.getString(5));
      bios.setProperty("RELEASE_DATE", rs.getDate(6));
      bios.setProperty("INSTALL_DATE", rs.getDate(7));
      bios.setProperty("STATUS", rs.getString(8));
      // Additional properties are loaded after the fixed keys, through the same
      // setAdditionalProperty path.
      setAdditionalProperties(bios, conn);
      return bios;
    }finally{
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Loads all CD-ROM drives of the device with status and description. Each drive costs one extra
   * property query on this connection.
   */
  public List<Component> getCDRoms(long deviceID, Connection conn) throws SQLException{
    List<Component> cdRoms = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.status_c, b.description_c " +
    		"FROM component_t a, cd_rom_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        CDRom cdRom = new CDRom();
        cdRom.setId(rs.getLong(1));
        cdRom.setDeviceID(rs.getLong(2));
        cdRom.setName(rs.getString(3));
        cdRom.setProperty("MANUFACTURER", rs.getString(4));
        cdRom.setProperty("STATUS", rs.getString(5));
        cdRom.setProperty("DESCRIPTION", rs.getString(6));
        setAdditionalProperties(cdRom, conn);
        cdRoms.add(cdRom);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return cdRoms;
  }
  
  /**
   * Loads the device's disks, each with its partitions and additional properties. That means two
   * extra queries per disk, all on the caller's connection.
   */
  public List<Component> getHardDisks(long deviceID, Connection conn) throws SQLException{
    List<Component> harddisks = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.status_c " +
    		"FROM component_t a, hard_disk_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        HardDisk harddisk = new HardDisk();
        harddisk.setId(rs.getLong(1));
        harddisk.setDeviceID(rs.getLong(2));
        harddisk.setName(rs.getString(3));
        harddisk.setProperty("MANUFACTURER", rs.getString(4));
        harddisk.setProperty("STATUS", rs.getString(5));
        // Partitions must be added after setId, because addPartitions looks them up by the disk's
        // component id.
        addPartitions(harddisk, conn);
        setAdditionalProperties(harddisk, conn);
        harddisks.add(harddisk);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    
    return harddisks;
  }
  
  /**
   * The join with hard_disk_t only keeps partitions whose disk row exists. Size and free space
   * come back in the rounded units that storePartitions wrote.
   */
  private void addPartitions(HardDisk hd, Connection conn) throws SQLException{
    String sql = "SELECT b.hard_disk_id_c, b.name_c, b.file_system_c, b.size_c, b.free_c " +
    		"FROM hard_disk_t a, partitions_t b " +
    		"where a.COMPONENT_ID_C=b.hard_disk_id_c and b.hard_disk_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, hd.getId());
      rs = statement.executeQuery();
      while(rs.next()){
        Partition partition = new Partition();
        partition.setDiskID(rs.getLong(1));
        partition.setName(rs.getString(2));
        partition.setFileSystem(rs.getString(3));
        partition.setSize(rs.getLong(4));
        partition.setFreeSpace(rs.getLong(5));
        hd.addPartition(partition);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Returns the first keyboard of the device, or null. Only status and description go into the
   * property map.
   */
  public Keyboard getKeyboard(long deviceID, Connection conn) throws SQLException{
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, b.status_c, b.description_c " +
    		"FROM component_t a, keyboard_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      if(!rs.next())
        return null;
      
      Keyboard keyboard = new Keyboard();
      keyboard.setId(rs.getLong(1));
      keyboard.setDeviceID(rs.getLong(2));
      keyboard.setName(rs.getString(3));
      keyboard.setProperty("STATUS", rs.getString(4));
      keyboard.setProperty("DESCRIPTION", rs.getString(5));
      setAdditionalProperties(keyboard, conn);
      return keyboard;
    }finally{
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Loads monitors with type, width, height and status as properties. Width is read with getInt
   * and height with getString, so the two map values have different types.
   */
  public List<Component> getMonitors(long deviceID, Connection conn) throws SQLException{
    List<Component> monitors = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.monitor_type_c, b.width_c, b.height_c, b.status_c " +
    		"FROM component_t a, monitor_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        Monitor monitor = new Monitor();
        monitor.setId(rs.getLong(1));
        monitor.setDeviceID(rs.getLong(2));
        monitor.setName(rs.getString(3));
        monitor.setProperty("MANUFACTURER", rs.getString(4));
        monitor.setProperty("MONITOR_TYPE", rs.getString(5));
        monitor.setProperty("WIDTH", rs.getInt(6));
        monitor.setProperty("HEIGHT", rs.getString(7));
        monitor.setProperty("STATUS", rs.getString(8));
        setAdditionalProperties(monitor, conn);
        monitors.add(monitor);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return monitors;
  }
  
  /**
   * Loads the first motherboard, or null, then its caches and slots. Both helpers key on the
   * board's component id, which must be set first.
   */
  public Motherboard getMotherboard(long deviceID, Connection conn) throws SQLException{
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, b.version_c, b.product_c, b.serial_number_c," +
    		" a.manufacturer_c FROM component_t a, motherboard_t b where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      if(!rs.next())
        return null;
      
      Motherboard motherboard = new Motherboard();
      motherboard.setId(rs.getLong(1));
      motherboard.setDeviceID(rs.getLong(2));
      motherboard.setName(rs.getString(3));
      motherboard.setProperty("VERSION", rs.getString(4));
      motherboard.setProperty("PRODUCT", rs.getString(5));
      motherboard.setProperty("SERIAL_NUMBER", rs.getString(6));
      motherboard.setProperty("MANUFACTURER", rs.getString(7));
      setAdditionalProperties(motherboard, conn);
      addCaches(motherboard, conn);
      addSlots(motherboard, conn);
      return motherboard;
    }finally{
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Rebuilds the caches, parsing four text columns with Integer.valueOf. A null or non-numeric
   * value throws NumberFormatException out of getMotherboard. The list is set on the board even
   * when it is empty.
   */
  private void addCaches(Motherboard motherboard, Connection conn) throws NumberFormatException, SQLException{
    List<MBCache> caches = new ArrayList<MBCache>();
    String sql = "SELECT a.component_id_c, b.board_id_c, b.device_id_c, b.error_correct_type_c, b.installed_size_c, b.level_c, b.cache_type_c, b.write_policy_c " +
    		"FROM motherboard_t a, mbcache_t b " +
    		"where a.COMPONENT_ID_C=b.board_id_c and b.board_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, motherboard.getId());
      rs = statement.executeQuery();
      while(rs.next()){
        MBCache cache = new MBCache();
        cache.setBoardID(rs.getLong(2));
        cache.setWMIDeviceID(rs.getString(3));
        cache.setErrorCorrectType(Integer.valueOf(rs.getString(4)));
        cache.setInstalledSize(rs.getLong(5));
        cache.setLevel(Integer.valueOf(rs.getString(6)));
        cache.setCacheType(Integer.valueOf(rs.getString(7)));
        cache.setWritePolicy(Integer.valueOf(rs.getString(8)));
        caches.add(cache);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    motherboard.setCaches(caches);
  }
  
  /**
   * Rebuilds the slots the same way. Number and current usage are parsed from text, and max data
   * width is read as an int, which gives 0 for SQL null.
   */
  private void addSlots(Motherboard motherboard, Connection conn) throws NumberFormatException, SQLException{
    List<MBSlot> slots = new ArrayList<MBSlot>();
    String sql = "SELECT a.component_id_c, b.board_id_c, b.number_c, b.slot_designation_c, b.max_data_width_c, b.connector_type_c, b.current_usage_c, b.description_c " +
    		"FROM motherboard_t a, mbslot_t b " +
    		"where a.COMPONENT_ID_C=b.board_id_c and b.board_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, motherboard.getId());
      rs = statement.executeQuery();
      while(rs.next()){
        MBSlot slot = new MBSlot();
        slot.setBoardID(rs.getLong(2));
        slot.setNumber(Integer.valueOf(rs.getString(3)));
        slot.setSlotDesignation(rs.getString(4));
        slot.setMaxDataWidth(rs.getInt(5));
        slot.setConnectorType(rs.getString(6));
        slot.setCurrentUsage(Integer.valueOf(rs.getString(7)));
        slot.setDescription(rs.getString(8));
        slots.add(slot);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    motherboard.setSlots(slots);
  }
  
  /**
   * Loads adapters with MAC, DNS and DHCP fields in the property map, and IPs as IP objects
   * through getIPs. Lease dates come back as java.sql.Date without a time of day.
   */
  public List<Component> getNetworkAdapters(long deviceID, Connection conn) throws SQLException{
    List<Component> networkAdapters = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.mac_c, b.dns_domain_c, b.dns_host_name_c, b.dhcp_enabled_c, b.dhcp_lease_obtained_c, b.dhcp_lease_expires_c, b.dhcp_server_c, b.dhcp_default_gateway_c " +
    		"FROM component_t a, network_adapter_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        NetworkAdapter adapter = new NetworkAdapter();
        adapter.setId(rs.getLong(1));
        adapter.setDeviceID(rs.getLong(2));
        adapter.setName(rs.getString(3));
        adapter.setProperty("MANUFACTURER", rs.getString(4));
        adapter.setProperty("MAC", rs.getString(5));
        adapter.setProperty("DNS_DOMAIN", rs.getString(6));
        adapter.setProperty("DNS_HOST_NAME", rs.getString(7));
        adapter.setProperty("DHCP_ENABLED", rs.getBoolean(8));
        adapter.setProperty("DHCP_LEASE_OBTAINED", rs.getDate(9));
        adapter.setProperty("DHCP_LEASE_EXPIRES", rs.getDate(10));
        adapter.setProperty("DHCP_SERVER", rs.getString(11));
        adapter.setProperty("DEFAULT_GATEWAY", rs.getString(12));
        adapter.setIps(getIPs(adapter.getId(), conn));
        setAdditionalProperties(adapter, conn);
        networkAdapters.add(adapter);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    
    return networkAdapters;
  }
  
  /**
   * Returns one adapter's addresses. Each IP gets the adapter id set, so it stays linked to its
   * adapter.
   */
  private List<IP> getIPs(long componentID, Connection conn) throws SQLException{
    List<IP> ips = new ArrayList<IP>();
    String sql = "SELECT ip_c, mask_c FROM ip_t where component_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, componentID);
      rs = statement.executeQuery();
      while(rs.next()){
        IP ip = new IP();
        ip.setIp(rs.getString(1));
        ip.setMask(rs.getString(2));
        ip.setAdapterID(componentID);
        ips.add(ip);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    
    return ips;
  }
  
  /**
   * Returns the first pointing device of the device, or null. The number of buttons is read as an
   * int, and handedness as the text storePointingDevice wrote.
   */
  public PointingDevice getPointingDevice(long  deviceID, Connection conn) throws SQLException{
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.number_of_buttons_c, b.handedness_c, b.device_interface_c, b.pointing_type_c, b.status_c " +
    		"FROM component_t a, pointing_device_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      if(!rs.next())
        return null;
      
      PointingDevice pointingDevice = new PointingDevice();
      pointingDevice.setId(rs.getLong(1));
      pointingDevice.setDeviceID(rs.getLong(2));
      pointingDevice.setName(rs.getString(3));
      pointingDevice.setProperty("MANUFACTURER", rs.getString(4));
      pointingDevice.setProperty("NUMBER_OF_BUTTONS", rs.getInt(5));
      pointingDevice.setProperty("HANDEDNESS", rs.getString(6));
      pointingDevice.setProperty("DEVICE_INTERFACE", rs.getString(7));
      pointingDevice.setProperty("POINTING_TYPE", rs.getString(8));
      pointingDevice.setProperty("STATUS", rs.getString(9));
      setAdditionalProperties(pointingDevice, conn);
      return pointingDevice;
    }finally{
      DBUtils.close(null, statement, rs);
    }
  }
  
  /**
   * Loads printers with port name and status placed in the property map.
   */
  public List<Component> getPrinters(long  deviceID, Connection conn) throws SQLException{
    List<Component> printers = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, b.port_name_c, a.manufacturer_c, b.status_c " +
    		"FROM component_t a, printer_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        Printer printer = new Printer();
        printer.setId(rs.getLong(1));
        printer.setDeviceID(rs.getLong(2));
        printer.setName(rs.getString(3));
        printer.setProperty("PORT_NAME", rs.getString(4));
        printer.setProperty("STATUS", rs.getString(6));
        setAdditionalProperties(printer, conn);
        printers.add(printer);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    
   return printers;
  }
  
  /**
   * Loads processors with their details in the property map. NUMBER_OF_CORES holds the String "1"
   * when the stored count is 0 and an Integer otherwise, so readers must accept both types.
   */
  public List<Component> getProcessors(long  deviceID, Connection conn) throws SQLException{
    List<Component> processors = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, b.processor_type_c, b.speed_c, a.manufacturer_c," +
    		" b.stepping_c, b.family_c, b.socket_designation_c, b.voltage_c, b.description_c, b.version_c, b.status_c, b.number_of_cores_c " +
    		"FROM component_t a, processor_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        Processor processor = new Processor();
        processor.setId(rs.getLong(1));
        processor.setDeviceID(rs.getLong(2));
        processor.setName(rs.getString(3));
        processor.setProperty("PROCESSOR_TYPE", rs.getString(4));
        processor.setProperty("SPEED", rs.getLong(5));
        processor.setProperty("MANUFACTURER", rs.getString(6));
        processor.setProperty("STEPPING", rs.getString(7));
        processor.setProperty("FAMILY", rs.getString(8));
        processor.setProperty("SOCKET_DESIGNATION", rs.getString(9));
        processor.setProperty("VOLTAGE", rs.getFloat(10));
        processor.setProperty("DESCRIPTION", rs.getString(11));
        processor.setProperty("VERSION", rs.getString(12));
        processor.setProperty("STATUS", rs.getString(13));
        int numberOfCores = rs.getInt("number_of_cores_c");
        processor.setProperty("NUMBER_OF_CORES", numberOfCores == 0 ? "1" : Integer.valueOf(numberOfCores));
        setAdditionalProperties(processor, conn);
        processors.add(processor);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    
    return processors;
  }
  
  /**
   * Loads serial ports. DEVICE_ID carries the WMI device id string stored in serial_port_t, while
   * setDeviceID gets the numeric device id from component_t.
   */
  public List<Component> getSerialPorts(long  deviceID, Connection conn) throws SQLException{
    List<Component> serialPorts = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, b.device_id_c, b.binary_data_transfered_c, b.max_baud_rate_c, b.status_c " +
    		"FROM component_t a, serial_port_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        SerialPort serialPort = new SerialPort();
        serialPort.setId(rs.getLong(1));
        serialPort.setDeviceID(rs.getLong(2));
        serialPort.setName(rs.getString(3));
        serialPort.setProperty("DEVICE_ID", rs.getString(4));
        serialPort.setProperty("BINARY_DATA_TRANSFERED", rs.getBoolean(5));
        serialPort.setProperty("MAX_BAUD_RATE", rs.getLong(6));
        serialPort.setProperty("STATUS", rs.getString(7));
        setAdditionalProperties(serialPort, conn);
        serialPorts.add(serialPort);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return serialPorts;
  }
  
  /**
   * Loads sound devices with manufacturer and status, plus additional properties.
   */
  public List<Component> getSounds(long deviceID, Connection conn) throws SQLException{
    List<Component> sounds = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.status_c " +
    		"FROM component_t a, sound_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        Sound sound = new Sound();
        sound.setId(rs.getLong(1));
        sound.setDeviceID(rs.getLong(2));
        sound.setName(rs.getString(3));
        sound.setProperty("MANUFACTURER", rs.getString(4));
        sound.setProperty("STATUS", rs.getString(5));
        setAdditionalProperties(sound, conn);
        sounds.add(sound);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return sounds;
  }
  
  /**
   * Loads USB controllers with manufacturer and status, plus additional properties.
   */
  public List<Component> getUSBControllers(long  deviceID, Connection conn) throws SQLException{
    List<Component> usbControllers = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, a.manufacturer_c, b.status_c " +
    		"FROM component_t a, usb_controllers_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        USBController controller = new USBController();
        controller.setId(rs.getLong(1));
        controller.setDeviceID(rs.getLong(2));
        controller.setName(rs.getString(3));
        controller.setProperty("MANUFACTURER", rs.getString(4));
        controller.setProperty("STATUS", rs.getString(5));
        setAdditionalProperties(controller, conn);
        usbControllers.add(controller);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return usbControllers;
  }
  
  /**
   * Loads USB hubs with status only; no manufacturer column is selected.
   */
  public List<Component> getUSBHubs(long  deviceID, Connection conn) throws SQLException{
    List<Component> usbHubs = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, b.status_c " +
    		"FROM component_t a, usb_hubs_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        USBHub usbHub = new USBHub();
        usbHub.setId(rs.getLong(1));
        usbHub.setDeviceID(rs.getLong(2));
        usbHub.setName(rs.getString(3));
        usbHub.setProperty("STATUS", rs.getString(4));
        setAdditionalProperties(usbHub, conn);
        usbHubs.add(usbHub);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return usbHubs;
  }
  
  /**
   * Loads video adapters. ADAPTER_RAM is the rounded stored figure, and INSTALL_DATE is a
   * java.sql.Date.
   */
  public List<Component> getVideos(long  deviceID, Connection conn) throws SQLException{
    List<Component> videos = new ArrayList<Component>();
    String sql = "SELECT a.COMPONENT_ID_C, a.device_id_c, a.NAME_C, b.adapter_compatibility_c, b.adapter_ram_c, b.horizontal_resolution_c, b.vertical_resolution_c, b.driver_version_c, b.install_date_c, b.status_c " +
    		"FROM component_t a, video_t b " +
    		"where a.COMPONENT_ID_C=b.component_id_c and a.device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        Video video = new Video();
        video.setId(rs.getLong(1));
        video.setDeviceID(rs.getLong(2));
        video.setName(rs.getString(3));
        video.setProperty("ADAPTER_COMPATIBILITY", rs.getString(4));
        video.setProperty("ADAPTER_RAM", rs.getLong(5));
        video.setProperty("HORIZONTAL_RESOLUTION", rs.getInt(6));
        video.setProperty("VERTICAL_RESOLUTION", rs.getInt(7));
        video.setProperty("DRIVER_VERSION", rs.getString(8));
        video.setProperty("INSTALL_DATE", rs.getDate(9));
        video.setProperty("STATUS", rs.getString(10));
        setAdditionalProperties(video, conn);
        videos.add(video);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return videos;
  }
  
  /**
   * Pages the customer's computers that hold at least one component with exactly this name, each
   * with the number of such components. For example, a machine with two memory modules of the same
   * name gets count 2. config must not be null, since its offset and limit are read without a
   * check.
   */
  public PagingLoadResult<Computer> getComputersByHardware(String hardwareName, PagingLoadConfig config) throws SQLException, NamingException{
    List<Computer> computers = new ArrayList<Computer>();
    String sql = "SELECT a.device_id_c, a.display_name_c, a.domain_c, count(b.name_c) " +
    		"FROM computer_t a, component_t b, device_t c " +
    		"WHERE a.device_id_c=b.device_id_c AND b.name_c=? AND a.device_id_c=c.device_id_c " +
    		"AND c.customer_id_c=? " +
    		"GROUP BY a.device_id_c, a.display_name_c, a.domain_c";
    // The variable is overwritten with the paged text, so the total below needs its own query
    // rather than wrapping this one.
    sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
    
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setString(1, hardwareName);
      statement.setLong(2, getCustomerID());
      rs = statement.executeQuery();
      while(rs.next()){
        Computer computer = new Computer();
        computer.setId(rs.getLong(1));
        computer.setDisplayName(rs.getString(2));
        computer.setDomain(rs.getString(3));
        computer.setCount(rs.getLong(4));
        computers.add(computer);
      }
      
      // The total counts distinct devices with a matching component and customer. That equals the
      // number of grouped rows, as long as each such device also has a computer_t row.
      String totalSql = "SELECT count(distinct a.device_id_c) FROM device_t a, component_t b " +
      		"WHERE a.device_id_c=b.device_id_c AND b.name_c=? AND a.customer_id_c=? ";
      statement = conn.prepareStatement(totalSql);
      statement.setString(1, hardwareName);
      statement.setLong(2, getCustomerID());
      int total = getRecordCount(statement);
      return new BasePagingLoadResult<Computer>(computers, config.getOffset(), total);
    } finally {
      DBUtils.close(conn, statement, rs);
    }
  }
  
  /**
   * Positional insert into component_property_t in component id, name, value order, so the table's
   * column order must match. It returns true once the insert succeeds, and any SQL error is
   * thrown.
   */
  public boolean addComponentProperty(ComponentProperty property) throws NamingException, SQLException {
    String sql = "INSERT INTO component_property_t VALUES(?,?,?)";
    Connection conn = null;
    PreparedStatement statement = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setLong(1, property.getComponentID());
      statement.setString(2, property.getName());
      statement.setString(3, property.getValue());
      statement.executeUpdate();
    } finally {
      DBUtils.close(conn, statement, null);
    }
    return true;
  }
  
  /**
   * Records one scan's hardware and software differences under changes.getHistoryID() and, when
   * enabled, raises change alerts. Any exception is logged and swallowed, so the caller is not
   * told. A failure partway leaves the earlier batches and alerts in place and skips the later
   * ones.
   */
  public void storeComputerChanges(ComputerChanges changes){
    Connection conn = null;
    PreparedStatement statement = null;
    
    try{
      conn = getConnection();
      
      List<Component> addedHardwares = changes.getAddedHardware();
      List<Component> removedHardwares = changes.getRemovedHardware();
      
      List<SoftwareItem> addedSoftwares = changes.getAddedSoftware();
      List<SoftwareItem> removedSoftwares = changes.getRemovedSoftware();
      
      // The alert settings are looked up by the agent DAO for this device. A null result disables
      // both kinds of alert but still lets the history rows be written.
      AlertSettings alsettings = DaoManager.getInstance().getAgentDao(getCustomerID()).getAlertSettings(changes.getDeviceID());
      
      // Hardware alert text is built only when settings exist, the hardware-change flag is on, and
      // the change set is not marked all new.
      boolean alertEnabled = alsettings != null && alsettings.isHardwareChangesAlertEnabled() && ! changes.isAllNew();
      StringBuilder comments = new StringBuilder();
      
      String sql = "INSERT INTO hardware_history_t VALUES(?,?,?,?,?)";
      statement = conn.prepareStatement(sql);
      // Added and removed components share one batch on the same statement. The last column tells
      // them apart, true for added and false for removed, and getChangedComponents filters on that
      // column.
      for(Component c: addedHardwares){
        statement.setLong(1, changes.getHistoryID());
        statement.setString(2, c.getName());
        statement.setString(3, c.getHardwareType());
        statement.setString(4, c.getManufacturer());
        statement.setBoolean(5, true);
        statement.addBatch();
        
        if (alertEnabled) {
          comments.append("Hardware \"").append(c.getName()).append("\" added. \n");
        }
      }
      
      for(Component c: removedHardwares){
        statement.setLong(1, changes.getHistoryID());
        statement.setString(2, c.getName());
        statement.setString(3, c.getHardwareType());
        statement.setString(4, c.getManufacturer());
        statement.setBoolean(5, false);
        statement.addBatch();
        
        if (alertEnabled) {
          comments.append("Hardware \"").append(c.getName()).append("\" removed. \n");
        }
      }
      statement.executeBatch();
      
      // All hardware lines of this scan go into one alert. For example, two added parts and one
      // removed part give a single alert with three lines. No alert is raised when the text is
      // empty.
      if (comments.length() > 0) {
        Alert al = new Alert();
        al.setTimestamp(new java.util.Date());
        al.setType(0);
        al.setAgentID(changes.getDeviceID());
        al.setSeverity(0);
        al.setComments(comments.toString());
        AlertsManager.getInstance().addAlert(al, getCustomerID());
      }
      
      // The builder is reset so the software alert does not repeat the hardware lines.
      comments = new StringBuilder();
      boolean softwareAlertEnabled = alsettings != null && alsettings.isSoftwareChangesAlertEnabled() && ! changes.isAllNew();
      sql = "INSERT INTO software_history_t VALUES(?,?,?,?,?)";
      // A fresh statement is prepared with the same five-column layout: history id, name, version,
      // manufacturer and added flag.
      statement = conn.prepareStatement(sql);
      for(SoftwareItem software: addedSoftwares){
        statement.setLong(1, changes.getHistoryID());
        System.out.println("SoftwareName:"+software.getSoftware().getName()+"; version:"+software.getSoftware().getVersion());
        // Added software names are trimmed before storage, and null names are kept as null.
        // Removed software names below are written untrimmed.
        String name = software.getSoftware().getName();
        if(name != null){
          name = name.trim();
        }
        statement.setString(2, name);
        statement.setString(3, software.getSoftware().getVersion());
        statement.setString(4, software.getSoftware().getManufacturer());
        
        statement.setBoolean(5, true);
        statement.addBatch();
        
        if (softwareAlertEnabled) {
          comments.append("Software \"").append(software.getSoftware().getName()).append("\" added. \n");
        }
      }
      
      for(SoftwareItem software: removedSoftwares){
        statement.setLong(1, changes.getHistoryID());
        statement.setString(2, software.getSoftware().getName());
        statement.setString(3, software.getSoftware().getVersion());
        statement.setString(4, software.getSoftware().getManufacturer());
        
        statement.setBoolean(5, false);
        statement.addBatch();
        
        if (softwareAlertEnabled) {
          comments.append("Software \"").append(software.getSoftware().getName()).append("\" removed. \n");
        }
      }
      statement.executeBatch();
      
      // A second, separate alert is raised for software with the same type, severity and agent id
      // as the hardware one.
      if (comments.length() > 0) {
        Alert al = new Alert();
        al.setType(0);
        al.setAgentID(changes.getDeviceID());
        al.setSeverity(0);
        al.setTimestamp(new java.util.Date());
        al.setComments(comments.toString());
        AlertsManager.getInstance().addAlert(al, getCustomerID());
      }
      
    }catch(Exception e){
      _logger.error(e);
    }finally{
      DBUtils.close(conn, statement, null);
    }
  }
  
  /**
   * Rebuilds a device's change history from history_t, taking column 1 as the history id and
   * column 3 as the scan time. Each entry then runs four queries, for added and removed hardware
   * and software. Entries come in whatever order the database returns them.
   */
  public List<ComputerChanges> getChangesHistory(long deviceID) throws NamingException, SQLException{
    List<ComputerChanges> changes = new ArrayList<ComputerChanges>();
    Connection conn = null;
    String sql = "select * from history_t where device_id_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      rs = statement.executeQuery();
      while(rs.next()){
        long historyID = rs.getLong(1);
        Timestamp time = rs.getTimestamp(3);
        ComputerChanges computerChanges = new ComputerChanges();
        computerChanges.setTimestamp(time);
        List<Component> addedHardwares = getChangedComponents(historyID, true, conn);
        List<Component> removedHardwares = getChangedComponents(historyID, false, conn);
        List<SoftwareItem> addedSoftwares = getChangedSoftwares(historyID, true, conn);
        List<SoftwareItem> removedSoftwares = getChangedSoftwares(historyID, false, conn);
        computerChanges.setAddedHardware(addedHardwares);
        computerChanges.setRemovedHardware(removedHardwares);
        computerChanges.setAddedSoftware(addedSoftwares);
        computerChanges.setRemovedSoftware(removedSoftwares);
        changes.add(computerChanges);
      }
    }finally{
      DBUtils.close(conn, statement, rs);
    }
    
    return changes;
  }
  
  /**
   * Reads software history rows by position: name, version and manufacturer from columns 2 to 4.
   * Each row is wrapped in a Software inside a CustomerSoftwareInfo inside a SoftwareItem.
   */
  private List<SoftwareItem> getChangedSoftwares(long historyID, boolean added, Connection conn) throws SQLException{
    List<SoftwareItem> changes = new ArrayList<SoftwareItem>();
    
    String sql = "select * from software_history_t where history_id_c=? AND added_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, historyID);
      statement.setBoolean(2, added);
      rs = statement.executeQuery();
      while(rs.next()){
        Software software = new Software();
        software.setName(rs.getString(2));
        software.setVersion(rs.getString(3));
        software.setManufacturer(rs.getString(4));
        SoftwareItem item = new SoftwareItem();
        CustomerSoftwareInfo info = new CustomerSoftwareInfo();
        info.setSoftware(software);
        item.setCustomerSoftwareInfo(info);
        changes.add(item);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    return changes;
  }
  
  /**
   * Reads hardware history rows by position into bare Component objects. Only name, type and
   * manufacturer are set, with no ids.
   */
  private List<Component> getChangedComponents(long historyID, boolean added, Connection conn) throws SQLException{
    List<Component> changes = new ArrayList<Component>();
    String sql = "select * from hardware_history_t where history_id_c=? AND added_c=?";
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      statement.setLong(1, historyID);
      statement.setBoolean(2, added);
      rs = statement.executeQuery();
      while(rs.next()){
        Component c = new Component();
        c.setName(rs.getString(2));
        c.setHardwareType(rs.getString(3));
        c.setManufacturer(rs.getString(4));
        changes.add(c);
      }
    }finally{
      DBUtils.close(null, statement, rs);
    }
    
    return changes;
  }
  
  /**
   * Inserts a history_t row made of a new id, the computer's device id and the scan time, and
   * returns the id. getChangesHistory later finds the row by device id and fetches the change rows
   * stored under this id. The scan time must not be null.
   */
  public long storeScanHistory(Computer computer) throws NamingException, SQLException{
    Connection conn = null;
    String sql = "insert into history_t VALUES(?,?,?)";
    PreparedStatement statement = null;
    long historyID = Dao.nextID();
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setLong(1, historyID);
      statement.setLong(2, computer.getId());
      statement.setTimestamp(3, new Timestamp(computer.getScanTime().getTime()));
      statement.executeUpdate();
    }finally{
      DBUtils.close(conn, statement, null);
    }
    return historyID;
  }
  
  /**
   * Deletes only the device_t row. This statement touches no other table.
   */
  public void deleteDevice(long id) throws NamingException, SQLException{
    Connection conn = null;
    String sql = "DELETE FROM device_t WHERE device_id_c=?";
    PreparedStatement statement = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setLong(1, id);
      statement.execute();
    }finally{
      DBUtils.close(conn, statement, null);
    }
  }
  
  /**
   * Returns all device types, reading the code from column 1 and the name from column 2. Device
   * types are not filtered by customer.
   */
  public List<DeviceType> getDeviceTypes() throws NamingException, SQLException{
    List<DeviceType> types = new ArrayList<DeviceType>();
    String sql = "select * from device_type_t";
    Connection conn = getConnection();
    PreparedStatement statement = null;
    ResultSet rs = null;
    try{
      statement = conn.prepareStatement(sql);
      rs = statement.executeQuery();
      while(rs.next()){
        int code = rs.getInt(1);
        String name = rs.getString(2);
        DeviceType type = new DeviceType(code, name);
        types.add(type);
      }
    }finally{
      DBUtils.close(conn, statement, rs);
    }
    return types;
  }
  
  /**
   * Draws a new id and sets it on the device before the insert, so the device carries the id even
   * when the insert then fails. No last scan time is written. The extra properties are written on
   * the same connection, so getAdditionalProperties() must not return null.
   */
  public boolean addDevice(Device device) throws NamingException, SQLException{
    Connection conn = null;
    String sql = "insert into device_t(device_id_c, name_c, customer_id_c, manufacturer_c, type_c, manual_c) VALUES(?,?,?,?,?,?)";
    PreparedStatement statement = null;
    long deviceID = Dao.nextID();
    device.setId(deviceID);
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      statement.setString(2, device.getName());
      statement.setLong(3, device.getCustomerID());
      statement.setString(4, device.getManufacturer());
      statement.setInt(5, device.getType().getCode());
      statement.setBoolean(6, device.isManual());
      statement.executeUpdate();
      storeDeviceOtherProperties(device, conn);
    }finally{
      DBUtils.close(conn, statement, null);
    }
    return true;
  }
  
  /**
   * Updates name, manufacturer and type, then replaces all extra properties. The manual flag,
   * customer and scan time are left unchanged.
   */
  public boolean modifyDevice(Device device) throws NamingException, SQLException {
    Connection conn = null;
    PreparedStatement statement = null;
    try {
      conn = getConnection();
      String sql = "update device_t set name_c=?, manufacturer_c=?, type_c=? where device_id_c=?";
      statement = conn.prepareStatement(sql);
      statement.setString(1, device.getName());
      statement.setString(2, device.getManufacturer());
      statement.setInt(3, device.getType().getCode());
      statement.setLong(4, device.getId());
      statement.executeUpdate();
      
      // Deleting before inserting makes the stored properties equal the current map. A key dropped
      // from the map disappears, and a key kept in the map is not inserted twice.
      clearDeviceOtherProperties(device.getId(), conn);
      storeDeviceOtherProperties(device, conn);
      return true;
    } finally {
      DBUtils.close(conn, statement, null);
    }
  }
  
  /**
   * Removes every extra property of the device. modifyDevice always follows it with
   * storeDeviceOtherProperties.
   */
  private void clearDeviceOtherProperties(long deviceID, Connection conn) throws SQLException {
    String sql = "delete from device_property_t where device_id_c=?";
    PreparedStatement statement = null;
    try {
      statement = conn.prepareStatement(sql);
      statement.setLong(1, deviceID);
      statement.executeUpdate();
    } finally {
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Batches one row per map entry in device id, name, value order. Each value is cast to String,
   * so a non-String value throws ClassCastException before the batch runs. An empty map sends an
   * empty batch.
   */
  private void storeDeviceOtherProperties(Device device, Connection conn) throws SQLException {
    String sql = "INSERT INTO device_property_t VALUES(?,?,?)";
    PreparedStatement statement = null;
    try{
      statement = conn.prepareStatement(sql);
      Map<String, Serializable> properties = device.getAdditionalProperties();
      for (Map.Entry<String,Serializable> entry : properties.entrySet()) {
        String name = entry.getKey();
        String value = (String) entry.getValue();
        statement.setLong(1, device.getId());
        statement.setString(2, name);
        statement.setString(3, value);
        statement.addBatch();
      }
      statement.executeBatch();
    }finally{
      DBUtils.close(null, statement, null);
    }
  }
  
  /**
   * Deletes many devices with one batched statement. An empty list sends an empty batch, and the
   * method returns true once the batch has run.
   */
  public boolean removeDevices(List<Long> deviceIDs) throws NamingException, SQLException{
    String sql = "DELETE FROM device_t WHERE device_id_c=?";
    Connection conn = null;
    PreparedStatement statement = null;
    try{
      conn = getConnection();
      statement = conn.prepareStatement(sql);
      for(Long deviceID: deviceIDs){
        statement.setLong(1, deviceID);
        statement.addBatch();
      }
      statement.executeBatch();
    }finally{
      DBUtils.close(conn, statement, null);
    }
    return true;
  }
  
  /**
   * Pages the customer's distinct manufacturers, optionally filtered by a case-insensitive
   * substring. For example, "dell" is bound as "%dell%" and both sides pass through upper(). A %
   * or _ in the search text acts as a wildcard.
   */
  public PagingLoadResult<String> getDeviceManufacturers(PagingLoadConfig config, String searchManufacturer) throws NamingException, SQLException{
    List<String> list = new ArrayList<String>();
    Connection conn = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    
    try{
      conn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.append("select distinct d.manufacturer_c from device_t d where d.customer_id_c = ? ");
      // The LIKE clause and its second parameter are added only when search text is given. The
      // count query below repeats the same conditional binding over the unpaged text.
      if ( searchManufacturer != null )
          sql.append(" and upper( d.manufacturer_c ) like UPPER(?)");
      String pagingSQL = sql.toString();
      if(config!=null) {
        pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), config.getOffset(), config.getLimit());
      }
      statement = conn.prepareStatement(pagingSQL);
      statement.setLong(1, getCustomerID());
      if ( searchManufacturer != null )
          statement.setString(2, "%" + searchManufacturer + "%");
      rs = statement.executeQuery();
      
      while(rs.next()){
        list.add(rs.getString(1));
      }
      statement.close();
      // sql is a StringBuffer, so the concatenation uses its unpaged contents. The count therefore
      // covers every matching manufacturer.
      String totalSQL = "select count(*) from ( " + sql + " ) t";
      statement = conn.prepareStatement(totalSQL);
      statement.setLong(1, getCustomerID());
      if ( searchManufacturer != null )
          statement.setString(2, "%" + searchManufacturer + "%");
      
      int total = getRecordCount(statement);
      return new BasePagingLoadResult<String>(list, config == null ? 0 : config.getOffset(), total);
    } finally {
      DBUtils.close(conn, statement, rs);
    }
  }
  
  /**
   * Returns the components of one type for a device, dispatching on the same keys that store and
   * addComponents use. "BATTERY" and any unknown type give null, as does any exception, which is
   * logged first. For a single-valued type the result is a one-element list, and that element is
   * null when the device has no such component.
   */
  public List<Component> getComponentsByDevice(long deviceID, String type){
    Connection conn = null;
    try {
      conn = getConnection();
      if("BATTERY".equals(type)){
        return null;
      }
      if("BIOS".equals(type)){
        // Single-valued readers return one object or null, so the object is wrapped in a new list
        // to match the method's return type.
        BIOS bios = getBIOS(deviceID, conn);
        List<Component> list = new ArrayList<Component>();
        list.add(bios);
        return list;
      }
      if("CD_ROM".equals(type)){
        return getCDRoms(deviceID, conn);
      }
      if("HARDDISK".equals(type)){
        return getHardDisks(deviceID, conn);
      }
      if("KEYBOARD".equals(type)){
        Keyboard keyboard = getKeyboard(deviceID, conn);
        List<Component> list = new ArrayList<Component>();
        list.add(keyboard);
        return list;
      }
      if("MONITOR".equals(type)){
        return getMonitors(deviceID, conn);
      }
      if("MOTHERBOARD".equals(type)){
        Motherboard motherboard = getMotherboard(deviceID, conn);
        List<Component> list = new ArrayList<Component>();
        list.add(motherboard);
        return list;
      }
      if("NETWORK_ADAPTER".equals(type)){
        return getNetworkAdapters(deviceID, conn);
      }
      if("POINTING_DEVICE".equals(type)){
        PointingDevice mouse = getPointingDevice(deviceID, conn);
        List<Component> list = new ArrayList<Component>();
        list.add(mouse);
        return list;
      }
      if("PRINTER".equals(type)){
        return getPrinters(deviceID, conn);
      }
      if("PROCESSORS".equals(type)){
        return getProcessors(deviceID, conn);
      }
      if("SERIAL_PORT".equals(type)){
        return getSerialPorts(deviceID, conn);
      }
      if("SOUND".equals(type)){
        return getSounds(deviceID, conn);
      }
      if("USB_CONTROLLERS".equals(type)){
        return getUSBControllers(deviceID, conn);
      }
      if("USB_HUBS".equals(type)){
        return getUSBHubs(deviceID, conn);
      }
      if("VIDEO".equals(type)){
        return getVideos(deviceID, conn);
      }
      return null;
    } catch (Exception exc) {
      _logger.error("error", exc);
      return null;
    } finally {
      DBUtils.close(conn, null, null);
    }
  }
  
  /**
   * Forwards the ticket id and device list unchanged to the ticket DAO, which builds the result.
   */
  public boolean addTicketAssets(long ticketID, List<Device> devices){
    return _ticketDao.addTicketAssets(ticketID, devices);
  }
  
  /**
   * Forwards the ticket id to the ticket DAO and returns its device list as it is.
   */
  public List<Device> getTicketAssets(long ticketID){
    return _ticketDao.getTicketAssets(ticketID);
  }
  
  
  /**
   * Forwards the paging arguments and the output list unchanged. The ticket DAO fills tickets and
   * supplies the returned int.
   */
  public int getAssetTickets(long deviceID, int iOffset, int iLimit, List<Ticket> tickets) {
    return _ticketDao.getAssetTickets(deviceID, iOffset, iLimit, tickets);
  }
  
  /**
   * Forwards the device id and returns the ticket DAO's list of ticket ids without changes.
   */
  public List<Long> getAssetTickets(long deviceID) throws SQLException{
	  return _ticketDao.getAssetTickets(deviceID);
  }
  
  /**
   * Forwards the device id and ticket ids to the ticket DAO, which writes the links. Any
   * SQLException propagates to the caller.
   */
  public void addAssetTickets(long deviceID, List<Long> tickets) throws SQLException{
	  _ticketDao.addAssetTickets(deviceID, tickets);
  }
 
}
