/*
 * Runs customer-scoped inventory searches and returns one page of results together with a total
 * row count. The component searches hand a table name and a filter to NormalSearchSQLMaker, which
 * builds both the page query and the count query. The other searches write their own joins with
 * uppercase LIKE or exact-match filters and wrap them in SQL.getInstance().getPagingSQL. Every
 * method maps rows to inventory objects, closes the page statement, then runs count(*) over the
 * unpaged query on the same connection with the same bindings. The connection comes from the
 * inherited getConnection and is closed in finally through DBUtils.close.
 */
package com.allarel.server;

import com.common.client.data.Customer;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.allarel.inventory.BIOS;
import com.allarel.inventory.CDRom;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.Monitor;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.Patch;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.Processor;
import com.allarel.inventory.SerialPort;
import com.allarel.inventory.Software;
import com.allarel.inventory.Sound;
import com.allarel.inventory.USBController;
import com.allarel.inventory.USBHub;
import com.allarel.inventory.Video;
import com.allarel.server.sql.NormalSearchSQLMaker;
import com.allarel.server.sql.SearchSQLMaker;
import com.allarel.user.User;
import com.allarel.web.client.PagingList;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Data Access Object Class
 */
public class SearchDao extends Dao4Customer {

	/**
	 * Map from String keys to TableObject entries, fetched from DBConstruction.getInstance() each
	 * time a DAO instance is created.
	 */
	protected HashMap<String, TableObject> _tbConstruction = DBConstruction.getInstance().getTableConstruction();

	/**
	 * Shared logger for the class; only the two software searches and the two patch searches write
	 * to it, when they catch an exception.
	 */
	static Log _logger = LogFactory.getLog(SearchDao.class);
	
	/**
	 * The customer ID given here scopes every query below, read back through the inherited
	 * getCustomerID; searchCustomersOfUserByCustomerName is the one method that does not use it.
	 */
	public SearchDao(long customerID) {
		super(customerID);
	}

	/**
	 * Pages through the NETWORK_ADAPTER table for this customer, filtered by propertyField and
	 * propertyValue through NormalSearchSQLMaker. Each row becomes a NetworkAdapter, and the
	 * result carries the page rows plus the total across all pages. The other getAll...Info
	 * methods follow exactly this sequence, differing only in table name and row mapping.
	 */
	public PagingList getAllNetworkAdapterInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<NetworkAdapter> ipl = new PagingList<NetworkAdapter>();
		// The maker receives the table name, the filter column and value, and the customer ID; how
		// it turns them into SQL is defined in the maker.
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("NETWORK_ADAPTER",
				propertyField, propertyValue, getCustomerID());
		// The limit becomes the page size and the offset is passed as the current page index, both
		// set before getQueryStatement asks the maker for a statement.
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				NetworkAdapter networkAdapter = new NetworkAdapter();
				// cmpCount is a column produced by the maker's query and fills the component's
				// count.
				networkAdapter.setCount(rs.getLong("cmpCount"));
				networkAdapter.setName(rs.getString("name_c"));
				networkAdapter.setManufacturer(rs.getString("manufacturer_c"));
				networkAdapter.setMac(rs.getString("mac_c"));
				networkAdapter.setDnsDomain(rs.getString("dns_domain_c"));
				networkAdapter.setDnsHostname(rs.getString("dns_host_name_c"));
				// dhcp_enabled_c is stored as a number, and any value above zero means enabled. So
				// 1 gives true, while 0, a negative, or SQL NULL (which getInt reads as 0) gives
				// false.
				networkAdapter.setDhcpEnabled(rs.getInt("dhcp_enabled_c") > 0);
				// Both DHCP lease dates are read with getDate; a NULL column yields null.
				networkAdapter.setDhcpLeaseExpires(rs
						.getDate("dhcp_lease_expires_c"));
				networkAdapter.setDhcpLeaseObtained(rs
						.getDate("dhcp_lease_obtained_c"));
				networkAdapter.setDhcpServer(rs.getString("dhcp_server_c"));
				// The default gateway is read from the dhcp_default_gateway_c column.
				networkAdapter.setDefaultIPGateway(rs
						.getString("dhcp_default_gateway_c"));
				// The owning device's display_name_c is stored under the generic property key
				// computerName; every getAll...Info method does the same.
				networkAdapter.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(networkAdapter);
			}
			// The page statement is closed here because ps is reassigned next. The finally block
			// only sees the last statement, so without this the first one would stay open.
			ps.close();
			// The count statement comes from the same maker, so it uses the same table, filter and
			// customer; getRecordCount runs it to get the total across all pages.
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			// Closes the connection, the current statement and the page ResultSet whether or not
			// an exception occurred; any of them may still be null if the failure came early.
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence as getAllNetworkAdapterInfo over USB_CONTROLLERS; each row maps to a
	 * USBController with name, manufacturer and status.
	 */
	public PagingList getAllUSBControllerInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<USBController> ipl = new PagingList<USBController>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("USB_CONTROLLERS",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				USBController usbController = new USBController();
				usbController.setCount(rs.getLong("cmpCount"));
				usbController.setName(rs.getString("name_c"));
				usbController.setManufacturer(rs.getString("manufacturer_c"));
				usbController.setStatus(rs.getString("status_c"));
				usbController.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(usbController);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over the SOUND table, mapping name, manufacturer and status into Sound
	 * objects.
	 */
	public PagingList getAllSoundInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<Sound> ipl = new PagingList<Sound>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("SOUND",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				Sound sound = new Sound();
				sound.setCount(rs.getLong("cmpCount"));
				sound.setName(rs.getString("name_c"));
				sound.setManufacturer(rs.getString("manufacturer_c"));
				sound.setStatus(rs.getString("status_c"));
				sound.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(sound);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over POINTING_DEVICE, adding interface, button count and pointing type to the
	 * common name, manufacturer and status.
	 */
	public PagingList getAllPointingDeviceInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<PointingDevice> ipl = new PagingList<PointingDevice>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("POINTING_DEVICE",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				PointingDevice pd = new PointingDevice();
				pd.setCount(rs.getLong("cmpCount"));
				pd.setName(rs.getString("name_c"));
				pd.setManufacturer(rs.getString("manufacturer_c"));
				pd.setDeviceInterface(rs.getString("device_interface_c"));
				// A NULL button count reads as 0 through getInt.
				pd.setNumberOfButtons(rs.getInt("number_of_buttons_c"));
				pd.setPointingType(rs.getString("pointing_type_c"));
				pd.setStatus(rs.getString("status_c"));
				pd.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(pd);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over PROCESSORS, with the widest row mapping of the component searches.
	 */
	public PagingList getAllProcessorInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<Processor> ipl = new PagingList<Processor>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("PROCESSORS",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				Processor processor = new Processor();
				processor.setCount(rs.getLong("cmpCount"));
				processor.setName(rs.getString("name_c"));
				processor.setManufacturer(rs.getString("manufacturer_c"));
				processor.setDescription(rs.getString("description_c"));
				processor.setFamily(rs.getString("family_c"));
				processor.setVersion(rs.getString("version_c"));
				processor.setSocketDesignation(rs
						.getString("socket_designation_c"));
				processor.setProcessorType(rs.getString("processor_type_c"));
				// speed_c is read as a long and voltage_c as a float; a NULL in either reads as 0,
				// not null.
				processor.setSpeed(rs.getLong("speed_c"));
				processor.setStepping(rs.getString("stepping_c"));
				processor.setVoltage(rs.getFloat("voltage_c"));
				processor.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(processor);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over MOTHERBOARD, adding product, serial number and version.
	 */
	public PagingList getAllMotherboardInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<Motherboard> ipl = new PagingList<Motherboard>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("MOTHERBOARD",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				Motherboard motherBoard = new Motherboard();
				motherBoard.setCount(rs.getLong("cmpCount"));
				motherBoard.setName(rs.getString("name_c"));
				motherBoard.setManufacturer(rs.getString("manufacturer_c"));
				motherBoard.setProduct(rs.getString("product_c"));
				motherBoard.setSerialNumber(rs.getString("serial_number_c"));
				motherBoard.setVersion(rs.getString("version_c"));
				motherBoard.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(motherBoard);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over MONITOR; height and width are ints, so a NULL dimension becomes 0.
	 */
	public PagingList getAllMonitorInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<Monitor> ipl = new PagingList<Monitor>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("MONITOR",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				Monitor monitor = new Monitor();
				monitor.setCount(rs.getLong("cmpCount"));
				monitor.setName(rs.getString("name_c"));
				monitor.setManufacturer(rs.getString("manufacturer_c"));
				monitor.setHeight(rs.getInt("height_c"));
				monitor.setWidth(rs.getInt("width_c"));
				monitor.setMonitorType(rs.getString("monitor_type_c"));
				monitor.setStatus(rs.getString("status_c"));
				monitor.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(monitor);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over HARDDISK, with only name, manufacturer and status mapped.
	 */
	public PagingList getAllHardDiskInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<HardDisk> ipl = new PagingList<HardDisk>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("HARDDISK",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				HardDisk hardDisk = new HardDisk();
				hardDisk.setCount(rs.getLong("cmpCount"));
				hardDisk.setName(rs.getString("name_c"));
				hardDisk.setManufacturer(rs.getString("manufacturer_c"));
				hardDisk.setStatus(rs.getString("status_c"));
				hardDisk.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(hardDisk);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over BIOS, adding version, release date and install date.
	 */
	public PagingList getAllBiosInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<BIOS> ipl = new PagingList<BIOS>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("BIOS",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				BIOS bios = new BIOS();
				bios.setCount(rs.getLong("cmpCount"));
				bios.setName(rs.getString("name_c"));
				bios.setManufacturer(rs.getString("manufacturer_c"));
				bios.setVersion(rs.getString("version_c"));
				bios.setReleaseDate(rs.getDate("release_date_c"));
				// The install date is read from the installation_year_c column with getDate.
				bios.setInstallDate(rs.getDate("installation_year_c"));
				bios.setStatus(rs.getString("status_c"));
				bios.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(bios);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over CD_ROM, adding a description to name, manufacturer and status.
	 */
	public PagingList getAllCDRomInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<CDRom> ipl = new PagingList<CDRom>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("CD_ROM",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				CDRom cdRom = new CDRom();
				cdRom.setCount(rs.getLong("cmpCount"));
				cdRom.setName(rs.getString("name_c"));
				cdRom.setManufacturer(rs.getString("manufacturer_c"));
				cdRom.setStatus(rs.getString("status_c"));
				cdRom.setDescription(rs.getString("description_c"));
				cdRom.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(cdRom);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over VIDEO, adding driver version, adapter RAM, compatibility, install date
	 * and resolution.
	 */
	public PagingList getAllVideoInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<Video> ipl = new PagingList<Video>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("VIDEO",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				Video video = new Video();
				video.setCount(rs.getLong("cmpCount"));
				video.setName(rs.getString("name_c"));
				video.setManufacturer(rs.getString("manufacturer_c"));
				video.setStatus(rs.getString("status_c"));
				video.setDriverVersion(rs.getString("driver_version_c"));
				// adapter_ram_c is read as a long and the resolutions as ints; a NULL in any of
				// them becomes 0.
				video.setAdapterRam(rs.getLong("adapter_ram_c"));
				video.setAdapterCompatibility(rs
						.getString("adapter_compatibility_c"));
				video.setInstallDate(rs.getDate("install_date_c"));
				video.setHorizontalResolution(rs
						.getInt("horizontal_resolution_c"));
				video.setVerticalResolution(rs.getInt("vertical_resolution_c"));
				video.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(video);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over KEYBOARD, adding a description.
	 */
	public PagingList getAllKeyboardInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<Keyboard> ipl = new PagingList<Keyboard>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("KEYBOARD",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				Keyboard keyboard = new Keyboard();
				keyboard.setCount(rs.getLong("cmpCount"));
				keyboard.setName(rs.getString("name_c"));
				keyboard.setManufacturer(rs.getString("manufacturer_c"));
				keyboard.setStatus(rs.getString("status_c"));
				keyboard.setDescription(rs.getString("description_c"));
				keyboard.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(keyboard);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over USB_HUBS, with only name, manufacturer and status mapped.
	 */
	public PagingList getAllUSBHubInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<USBHub> ipl = new PagingList<USBHub>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("USB_HUBS",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				USBHub usbHub = new USBHub();
				usbHub.setCount(rs.getLong("cmpCount"));
				usbHub.setName(rs.getString("name_c"));
				usbHub.setManufacturer(rs.getString("manufacturer_c"));
				usbHub.setStatus(rs.getString("status_c"));
				usbHub.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(usbHub);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Same sequence over SERIAL_PORT, adding maximum baud rate and the binary transfer flag.
	 */
	public PagingList getAllSerialPortInfo(PagingLoadConfig config,
			String propertyField, Serializable propertyValue)
			throws SQLException, NamingException {
		PagingList<SerialPort> ipl = new PagingList<SerialPort>();
		SearchSQLMaker sqlMaker = new NormalSearchSQLMaker("SERIAL_PORT",
				propertyField, propertyValue, getCustomerID());
		sqlMaker.setPageSize(config.getLimit());
		sqlMaker.setCurrentPageIndex(config.getOffset());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = sqlMaker.getQueryStatement(conn);
			rs = ps.executeQuery();
			while (rs.next()) {
				SerialPort serialPort = new SerialPort();
				serialPort.setCount(rs.getLong("cmpCount"));
				serialPort.setName(rs.getString("name_c"));
				serialPort.setManufacturer(rs.getString("manufacturer_c"));
				serialPort.setStatus(rs.getString("status_c"));
				serialPort.setMaxBaudRate(rs.getLong("max_baud_rate_c"));
				// Same numeric-to-boolean rule as the DHCP flag: values above zero mean true, and
				// zero or NULL means false.
				serialPort.setBinaryDataTransfered(rs
						.getInt("binary_data_transfered_c") > 0);
				serialPort.setProperty("computerName", rs
						.getString("display_name_c"));
				ipl.getData().add(serialPort);
			}
			ps.close();
			ps = sqlMaker.getRecordsTotalStatement(conn);
			ipl.setRecordTotal(getRecordCount(ps));
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return ipl;
	}

	/**
	 * Lists hardware components on this customer's devices whose manufacturer contains the given
	 * text, ignoring case. Results are grouped into one row per distinct name, manufacturer and
	 * hardware type, with a count of matching components. A null config skips paging and returns
	 * every group with offset 0. manufacturer must be non-null because toUpperCase is called on
	 * it.
	 */
	public PagingLoadResult<Component> getHardwaresByManufacturer(
			PagingLoadConfig config, String manufacturer)
			throws NamingException, SQLException {

		List<Component> list = new ArrayList<Component>();

		// Both sides of the LIKE are uppercased, which makes the match case-insensitive: "intel"
		// becomes %INTEL% and matches a stored "Genuine Intel", since UPPER turns that into
		// GENUINE INTEL.
		String pattern = "%" + manufacturer.toUpperCase() + "%";
		StringBuffer sql = new StringBuffer();
		// Grouping by name, manufacturer and hardware type means three devices carrying the same
		// card produce one row with componentCount 3. The join to device_t is what ties components
		// to the customer.
		sql.append(
				"SELECT b.name_c, b.manufacturer_c, b.hardware_type_c, count(component_id_c) as componentCount ")
				.append(
						"FROM device_t a, component_t b WHERE a.device_id_c=b.device_id_c AND a.customer_id_c=? And ")
				.append("upper(b.manufacturer_c) like ? ").append(
						"GROUP BY b.name_c, b.manufacturer_c, b.hardware_type_c");
		// The unpaged text stays in sql for the count query; only pagingSQL gets the offset and
		// limit applied by getPagingSQL.
		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			long customerID = getCustomerID();
			// Parameters follow the placeholder order: the customer ID first, then the LIKE
			// pattern.
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			rs = statement.executeQuery();

			while (rs.next()) {
				Component component = new Component();
				// Columns are read by position in SELECT order: name, manufacturer, hardware type,
				// count.
				component.setName(rs.getString(1));
				component.setManufacturer(rs.getString(2));
				component.setHardwareType(rs.getString(3));
				component.setCount(rs.getLong(4));
				list.add(component);
			}
			// Closed before reassignment so the finally block, which only sees the last statement,
			// does not leave the page statement open.
			statement.close();

			// Wrapping the grouped query in count(*) counts groups rather than raw components, so
			// the total matches the kind of rows each page returns. The same two parameters are
			// bound again in the same order.
			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			// getRecordCount executes the count statement while the constructor arguments are
			// evaluated, before the finally block closes it.
			return new BasePagingLoadResult<Component>(list,
					config == null ? 0 : config.getOffset(),
					getRecordCount(statement));
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Same as getHardwaresByManufacturer, but the case-insensitive substring filter applies to the
	 * component name instead of the manufacturer.
	 */
	public PagingLoadResult<Component> getHardwaresByName(
			PagingLoadConfig config, String name) throws NamingException,
			SQLException {
		List<Component> list = new ArrayList<Component>();

		String pattern = "%" + name.toUpperCase() + "%";
		StringBuffer sql = new StringBuffer();
		sql.append(
				"SELECT b.name_c, b.manufacturer_c, b.hardware_type_c, count(component_id_c) as componentCount ")
				.append(
						"FROM device_t a, component_t b WHERE a.device_id_c=b.device_id_c AND a.customer_id_c=? AND ")
				.append("upper(b.name_c) like ? ").append(
						"GROUP BY b.name_c, b.manufacturer_c, b.hardware_type_c");
		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			long customerID = getCustomerID();
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			rs = statement.executeQuery();

			while (rs.next()) {
				Component component = new Component();
				component.setName(rs.getString(1));
				component.setManufacturer(rs.getString(2));
				component.setHardwareType(rs.getString(3));
				component.setCount(rs.getLong(4));
				list.add(component);
			}
			statement.close();

			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			return new BasePagingLoadResult<Component>(list,
					config == null ? 0 : config.getOffset(),
					getRecordCount(statement));
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Lists software installed on this customer's devices whose publisher contains the given text,
	 * ignoring case, with license details and a device count per group. Each row becomes a
	 * Software wrapped in a CustomerSoftwareInfo. Any exception inside the try is logged and null
	 * is returned, so callers get null rather than an exception; a null manufacturer still throws,
	 * because the pattern is built before the try.
	 */
	public PagingList<CustomerSoftwareInfo> getSoftwaresByManufacturer(
			PagingLoadConfig config, String manufacturer)
			throws NamingException, SQLException {
		PagingList<CustomerSoftwareInfo> pagingList = new PagingList<CustomerSoftwareInfo>();

		String pattern = "%" + manufacturer.toUpperCase() + "%";
		StringBuffer sql = new StringBuffer();
		// software_t gives the identity, software_license_t the license terms for the same
		// software and customer, installed_software_t links software to devices, and device_t
		// restricts results to the customer. count(c.device_id_c) counts matching devices for each
		// software and license combination.
		sql
				.append(
						"SELECT a.SOFTWARE_ID_C, a.NAME_C, a.VERSION_C, a.PUBLISHER_C, ")
				.append(
						"b.type_c, b.license_count_c, b.purchased_date_c, b.expiry_date_c, count(c.device_id_c) as deviceCount ")
				.append(
						"FROM software_t a, software_license_t b, installed_software_t c, device_t d ")
				.append(
						"WHERE a.SOFTWARE_ID_C=c.software_id_c AND a.software_id_c=b.software_id_c AND b.customer_id_c=d.customer_id_c AND c.device_id_c=d.device_id_c AND d.customer_id_c=? And ")
				.append("upper(a.PUBLISHER_C) like ? ").append(
						"GROUP BY a.SOFTWARE_ID_C, a.NAME_C, a.VERSION_C, a.PUBLISHER_C, b.type_c, b.license_count_c, b.purchased_date_c, b.expiry_date_c ");

		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			// The customer ID is fetched once and reused for both the page statement and the count
			// statement.
			long customerID = getCustomerID();
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			rs = statement.executeQuery();

			while (rs.next()) {
				Software software = new Software();
				// The first four columns describe the software itself, with the publisher stored
				// as its manufacturer.
				software.setId(rs.getLong(1));
				software.setName(rs.getString(2));
				software.setVersion(rs.getString(3));
				software.setManufacturer(rs.getString(4));

				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				// Columns 5 to 9 describe this customer's license: type as an int, licensed count,
				// purchase and expiry dates, then the device count from the grouping.
				info.setType(rs.getInt(5));
				info.setLicenseCount(rs.getLong(6));
				info.setPurchasDate(rs.getDate(7));
				info.setExpiryDate(rs.getDate(8));
				info.setCount(rs.getLong(9));
				info.setSoftware(software);
				pagingList.getData().add(info);
			}
			statement.close();

			// Counting over the grouped query gives the number of software and license groups,
			// matching what each page lists.
			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			pagingList.setRecordTotal(getRecordCount(statement));
			return pagingList;
		} catch (Exception exc) {
			_logger.error("error", exc);
			return null;
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Same as getSoftwaresByManufacturer, with the case-insensitive substring filter on the
	 * software name instead of the publisher.
	 */
	public PagingList<CustomerSoftwareInfo> getSoftwaresByName(
			PagingLoadConfig config, String name) throws NamingException,
			SQLException {
		PagingList<CustomerSoftwareInfo> pagingList = new PagingList<CustomerSoftwareInfo>();

		String pattern = "%" + name.toUpperCase() + "%";
		StringBuffer sql = new StringBuffer();
		sql
				.append(
						"SELECT a.SOFTWARE_ID_C, a.NAME_C, a.VERSION_C, a.PUBLISHER_C, ")
				.append(
						"b.type_c, b.license_count_c, b.purchased_date_c, b.expiry_date_c, count(c.device_id_c) as deviceCount ")
				.append(
						"FROM software_t a, software_license_t b, installed_software_t c, device_t d ")
				.append(
						"WHERE a.SOFTWARE_ID_C=c.software_id_c AND a.software_id_c=b.software_id_c AND b.customer_id_c=d.customer_id_c AND c.device_id_c=d.device_id_c AND d.customer_id_c=? And ")
				.append("upper(a.NAME_C) like ? ").append(
						"GROUP BY a.SOFTWARE_ID_C, a.NAME_C, a.VERSION_C, a.PUBLISHER_C, b.type_c, b.license_count_c, b.purchased_date_c, b.expiry_date_c ");
		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			long customerID = getCustomerID();
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			rs = statement.executeQuery();

			while (rs.next()) {
				Software software = new Software();
				software.setId(rs.getLong(1));
				software.setName(rs.getString(2));
				software.setVersion(rs.getString(3));
				software.setManufacturer(rs.getString(4));

				CustomerSoftwareInfo info = new CustomerSoftwareInfo();
				info.setType(rs.getInt(5));
				info.setLicenseCount(rs.getLong(6));
				info.setPurchasDate(rs.getDate(7));
				info.setExpiryDate(rs.getDate(8));
				info.setCount(rs.getLong(9));
				info.setSoftware(software);
				pagingList.getData().add(info);
			}
			statement.close();

			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			pagingList.setRecordTotal(getRecordCount(statement));
			return pagingList;
		} catch (Exception exc) {
			_logger.error("error", exc);
			return null;
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Lists patches installed on this customer's devices whose NAME_C contains the given text,
	 * ignoring case, each with the number of devices that have it. As in the software searches,
	 * failures inside the try are logged and answered with null.
	 */
	public PagingList<CustomerPatchInfo> getPatchesByName(
			PagingLoadConfig config, String name) throws NamingException,
			SQLException {
		PagingList<CustomerPatchInfo> pagingList = new PagingList<CustomerPatchInfo>();

		String pattern = "%" + name.toUpperCase() + "%";
		StringBuffer sql = new StringBuffer();
		// count(b.device_id_c) counts installed_patch_t rows per patch on the customer's devices;
		// grouping by every selected patch column gives one row per patch.
		sql
				.append(
						"SELECT a.patch_ID_C, a.hotfix_id_c, a.description_c, a.details_c, a.service_pack_c, count(b.device_id_c) as n ")
				.append(
						"FROM patch_t a, installed_patch_t b, device_t c ")
				.append(
						"WHERE a.patch_ID_C=b.patch_id_c AND b.device_id_c=c.device_id_c AND c.customer_id_c=? AND ")
				.append("upper(a.NAME_C) like ? ")
				.append(
						"GROUP BY a.patch_ID_C, a.hotfix_id_c, a.description_c, a.details_c, a.service_pack_c ");
		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			long customerID = getCustomerID();
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			rs = statement.executeQuery();

			while (rs.next()) {
				Patch patch = new Patch();
				// The ID is read by position and the other patch fields by column name; both work
				// because the SELECT lists each column explicitly.
				patch.setId(rs.getLong(1));
				patch.setHotfixID(rs.getString("hotfix_id_c"));
				patch.setDescription(rs.getString("description_c"));
				patch.setDetails(rs.getString("details_c"));
				patch.setServicePack(rs.getString("service_pack_c"));

				CustomerPatchInfo info = new CustomerPatchInfo();
				info.setPatch(patch);
				// Column 6 is the per-patch device count, aliased n.
				info.setCount(rs.getLong(6));
				pagingList.getData().add(info);
			}
			statement.close();

			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			pagingList.setRecordTotal(getRecordCount(statement));
			return pagingList;
		} catch (Exception exc) {
			_logger.error("error", exc);
			return null;
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Same as getPatchesByName, but the filter applies to the patch's PUBLISHER_C column.
	 */
	public PagingList<CustomerPatchInfo> getPatchesByManufacturer(
			PagingLoadConfig config, String manufacturer)
			throws NamingException, SQLException {
		PagingList<CustomerPatchInfo> pagingList = new PagingList<CustomerPatchInfo>();

		String pattern = "%" + manufacturer.toUpperCase() + "%";
		StringBuffer sql = new StringBuffer();
		sql
				.append(
						"SELECT a.patch_ID_C, a.hotfix_id_c, a.description_c, a.details_c, a.service_pack_c, count(b.device_id_c) as n ")
				.append(
						"FROM patch_t a, installed_patch_t b, device_t c ")
				.append(
						"WHERE a.patch_ID_C=b.patch_id_c AND b.device_id_c=c.device_id_c AND c.customer_id_c=? AND ")
				.append("upper(a.PUBLISHER_C) like ? ")
				.append(
						"GROUP BY a.patch_id_c, a.hotfix_id_c, a.description_c, a.details_c, a.service_pack_c ");
		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			long customerID = getCustomerID();
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			rs = statement.executeQuery();

			while (rs.next()) {
				Patch patch = new Patch();
				patch.setId(rs.getLong(1));
				patch.setHotfixID(rs.getString("hotfix_id_c"));
				patch.setDescription(rs.getString("description_c"));
				patch.setDetails(rs.getString("details_c"));
				patch.setServicePack(rs.getString("service_pack_c"));

				CustomerPatchInfo info = new CustomerPatchInfo();
				info.setPatch(patch);
				info.setCount(rs.getLong(6));
				pagingList.getData().add(info);
			}
			statement.close();

			String totalSQL = "select count(*) from ( " + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, pattern);
			pagingList.setRecordTotal(getRecordCount(statement));
			return pagingList;
		} catch (Exception exc) {
			_logger.error("error", exc);
			return null;
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Lists this customer's devices with type, IPs, manual flag and last scan time, optionally
	 * narrowed to those whose manufacturer contains the given text, ignoring case. A null
	 * manufacturer drops the LIKE clause and its parameter, so every device of the customer is
	 * listed. A null config returns all rows with offset 0.
	 */
	public PagingLoadResult<Device> getDevicesByManufacturer(
			PagingLoadConfig config, String manufacturer) throws SQLException {

		StringBuffer sql = new StringBuffer();
		// aType is the device's numeric type code and bType the type name from device_type_t,
		// joined on code_c; both feed the DeviceType built below.
		sql
				.append(
						"select a.device_id_c, a.name_c, a.manufacturer_c, a.type_c as aType, b.type_c as bType, a.manual_c, last_scan_c from device_t a, device_type_t b ").append(
						"WHERE a.customer_id_c=? AND ").append(
						"a.type_c=b.code_c");
		// The second placeholder exists only when manufacturer is non-null, and both binding
		// blocks below test the same condition, so the parameter count always matches the SQL.
		if (manufacturer != null) {
			sql.append(" and upper(a.manufacturer_c) like ?");
		}
		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}

		List<Device> list = new ArrayList<Device>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			long customerID = getCustomerID();
			statement.setLong(1, customerID);
			if (manufacturer != null) {
				statement.setString(2, "%" + manufacturer.toUpperCase() + "%");
			}
			rs = statement.executeQuery();

			while (rs.next()) {
				Device device = new Device();
				device.setId(rs.getLong(1));
				device.setName(rs.getString(2));
				device.setManufacturer(rs.getString(3));
				// Column 4 is the code and column 5 the name: a row with aType 3 and bType
				// "Printer" gives new DeviceType(3, "Printer").
				int code = rs.getInt(4);
				String name = rs.getString(5);
				device.setType(new DeviceType(code, name));

				// The static InventoryDao.getComputerIPs is called once per row, reusing the open
				// connection.
				device.setIp(InventoryDao.getComputerIPs(device.getId(), conn));
				device.setManual(rs.getBoolean(6));
				// Only devices flagged manual get their extra properties, filled through the
				// customer's InventoryDao from DaoManager, again on this connection.
				if (device.isManual()) {
					DaoManager.getInstance().getInventoryDao(getCustomerID())
							.setDeviceProperties(device, conn);
				}
				// last_scan_c is read by name as a full timestamp, which keeps the time of day.
				device.setScanTime(rs.getTimestamp("last_scan_c"));
				list.add(device);
			}
			statement.close();

			// The count reuses the unpaged SQL and rebinds the same one or two parameters.
			String totalSQL = "select count(*) from (" + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			if (manufacturer != null) {
				statement.setString(2, "%" + manufacturer.toUpperCase() + "%");
			}
			return new BasePagingLoadResult<Device>(list,
					config == null ? 0 : config.getOffset(),
					getRecordCount(statement));
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Lists this customer's devices whose type name contains searchKeyword, ignoring case; a null
	 * keyword lists all of them. config must be non-null, because its offset and limit are read
	 * directly. IPs and scan time are not set on these devices.
	 */
	public PagingLoadResult<Device> getDevicesByDeviceType(PagingLoadConfig config, String searchKeyword) throws SQLException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rst = null;
		try {
			List<Device> list = new ArrayList<Device>();
			
			conn = getConnection();
			StringBuilder sqlBuilder = new StringBuilder();
			// The column order differs from the other device searches: 4 is the manual flag, 5 the
			// type name, 6 the type code.
			sqlBuilder.append("SELECT d.device_id_c, d.NAME_C, d.MANUFACTURER_C, d.MANUAL_C, dt.TYPE_C, dt.CODE_C FROM device_t d");
			sqlBuilder.append(" INNER JOIN device_type_t dt ON d.TYPE_C=dt.CODE_C");
			// The customer ID is a long appended as literal digits, so the optional keyword is the
			// only placeholder, bound at index 1.
			sqlBuilder.append(" WHERE d.CUSTOMER_ID_C=").append(getCustomerID());
			if (searchKeyword != null) {
				sqlBuilder.append(" AND UPPER(dt.TYPE_C) LIKE ?");
			}
			String sql = sqlBuilder.toString();
			// Paging is applied unconditionally; sqlBuilder still holds the unpaged text used for
			// the count below.
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			System.out.println(">>>>>>>>>>>>> sql : " + sql);
			statement = conn.prepareStatement(sql);
			if (searchKeyword != null) {
				statement.setString(1, "%" + searchKeyword.toUpperCase() + "%");
			}
			rst = statement.executeQuery();
			
			while(rst.next()) {
				Device device = new Device();
				device.setId(rst.getLong(1));
				device.setName(rst.getString(2));
				device.setManufacturer(rst.getString(3));
				// The code comes from dt.CODE_C, which equals d.TYPE_C through the join, and the
				// name comes from dt.TYPE_C.
				int code = rst.getInt(6);
				String name = rst.getString(5);
				device.setType(new DeviceType(code, name));
				device.setManual(rst.getBoolean(4));
				if(device.isManual()) {
					DaoManager.getInstance().getInventoryDao(getCustomerID())
							.setDeviceProperties(device, conn);
				}
				list.add(device);
			}
			statement.close();
			
			// count over the unpaged query so the total covers all pages
			String totalSql = "select count(*) from (" + sqlBuilder + " ) t";
			statement = conn.prepareStatement(totalSql);
			if (searchKeyword != null) {
				statement.setString(1, "%" + searchKeyword.toUpperCase() + "%");
			}
			
			return new BasePagingLoadResult<Device>(list, config.getOffset(), getRecordCount(statement));
			
		} finally {
			DBUtils.close(conn, statement, rst);
		}
	}
	
	/**
	 * Same as getDevicesByManufacturer, but the optional case-insensitive substring filter applies
	 * to the device name; a null deviceName lists every device of the customer.
	 */
	public PagingLoadResult<Device> getDevicesByDeviceName(
			PagingLoadConfig config, String deviceName) throws NamingException,
			SQLException {
		StringBuffer sql = new StringBuffer();
		sql
				.append(
						"select a.device_id_c, a.name_c, a.manufacturer_c, a.type_c as aType, b.type_c as bType, a.manual_c, a.last_scan_c from device_t a, device_type_t b ").append(
						"WHERE a.customer_id_c=? AND ").append(
						"a.type_c=b.code_c");
		if (deviceName != null) {
			sql.append(" and upper(a.name_c) like ?");
		}
		String pagingSQL = sql.toString();
		if (config != null) {
			pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
					config.getOffset(), config.getLimit());
		}

		List<Device> list = new ArrayList<Device>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(pagingSQL);
			long customerID = getCustomerID();
			statement.setLong(1, customerID);
			if (deviceName != null) {
				statement.setString(2, "%" + deviceName.toUpperCase() + "%");
			}
			rs = statement.executeQuery();

			while (rs.next()) {
				Device device = new Device();
				device.setId(rs.getLong(1));
				device.setName(rs.getString(2));
				device.setManufacturer(rs.getString(3));
				int code = rs.getInt(4);
				String name = rs.getString(5);
				device.setType(new DeviceType(code, name));

				device.setIp(InventoryDao.getComputerIPs(device.getId(), conn));
				device.setManual(rs.getBoolean(6));
				if (device.isManual()) {
					DaoManager.getInstance().getInventoryDao(getCustomerID())
							.setDeviceProperties(device, conn);
				}
				device.setScanTime(rs.getTimestamp("last_scan_c"));
				list.add(device);
			}
			statement.close();

			String totalSQL = "select count(*) from (" + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			if (deviceName != null) {
				statement.setString(2, "%" + deviceName.toUpperCase() + "%");
			}
			return new BasePagingLoadResult<Device>(list,
					config == null ? 0 : config.getOffset(),
					getRecordCount(statement));
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Pages through customers whose name contains customerName, ignoring case, sorted by name.
	 * Root users see every matching customer, while any other role sees only customers linked to
	 * the user's name in user_customer_t. The DAO's own customer ID plays no part here.
	 * customerName and user must be non-null.
	 */
	public PagingLoadResult<Customer> searchCustomersOfUserByCustomerName(
			User user, String customerName, PagingLoadConfig config)
			throws NamingException, SQLException {
		List<Customer> customers = new ArrayList<Customer>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			String pattern = "%" + customerName.toUpperCase() + "%";
			StringBuffer sql = new StringBuffer();
			sql.append(
					"select customer_id_c, customer_name_c from customer_t where ").append(
					"UPPER(customer_name_c) like ?");
			// This role test and the two below must agree, because together they decide whether
			// the second placeholder exists and gets bound.
			if (User.ROLE_ROOT != user.getRole()) {
				sql.append(" and customer_id_c in (select customer_id_c from user_customer_t where user_name_c = ?)");
			}

			// ORDER BY is appended before paging, so pages are cut from a consistent name order;
			// it also ends up inside the count subquery.
			sql.append(" order by customer_name_c ASC ");

			String pagingSQL = sql.toString();
			if (config != null) {
				pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(),
						config.getOffset(), config.getLimit());
			}

			statement = conn.prepareStatement(pagingSQL);
			// Parameter 1 is always the name pattern; parameter 2, the user name, is bound only
			// for non-root users.
			statement.setString(1, pattern);
			if (User.ROLE_ROOT != user.getRole()) {
				statement.setString(2, user.getName());
			}

			rs = statement.executeQuery();
			while (rs.next()) {
				Long customerID = rs.getLong(1);
				String name = rs.getString(2);
				Customer customer = new Customer();
				customer.setId(customerID);
				customer.setName(name);
				customers.add(customer);
			}
			statement.close();

			// The count wraps the full ordered query and rebinds the same parameters in the same
			// order.
			String totalSQL = "select count(*) from (" + sql.toString()
					+ ") t";
			statement = conn.prepareStatement(totalSQL);
			statement.setString(1, pattern);
			if (User.ROLE_ROOT != user.getRole()) {
				statement.setString(2, user.getName());
			}
			int total = getRecordCount(statement);

			return new BasePagingLoadResult<Customer>(customers,
					config == null ? 0 : config.getOffset(), total);
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}

	/**
	 * Collects the property names used on this customer's devices and on their components,
	 * optionally limited to names containing searchStr, ignoring case. UNION removes duplicates
	 * across both sources, so a name used on a device and on a component appears once. A null
	 * config returns every name with offset 0.
	 */
	public PagingLoadResult<String> searchPropertyNames(PagingLoadConfig config, String searchStr)
			throws NamingException, SQLException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> list = new ArrayList<String>();
		try {
			conn = getConnection();
			
			StringBuffer sql = new StringBuffer();
			
			// Device properties reach the customer through device_t directly.
			sql.append("select distinct( dp.name_c ) from device_property_t dp, device_t d where ")
			.append(" dp.device_id_c = d.device_id_c AND d.customer_id_c = ? ");
			
			if (searchStr != null) {
				sql.append(" AND UPPER(dp.name_c) like ?");
			}
			
			// Component properties need two hops, from component to device to customer. The union
			// places a second customer placeholder, and optionally a second pattern, after the
			// first branch's parameters.
			sql.append(" union ") 
				.append("select (cp.name_c ) from component_property_t cp , component_t c, device_t d where  ")
				.append(" cp.component_id_c = c.component_id_c AND c.device_id_c = d.device_id_c AND d.customer_id_c = ? ");
			if (searchStr != null) {
				sql.append(" AND UPPER(cp.name_c) like ?");
			}
			
			String pagingSQL = sql.toString();
			if(config != null) {
				pagingSQL = SQL.getInstance().getPagingSQL(sql.toString(), config.getOffset(), config.getLimit());
			}
			
			stmt = conn.prepareStatement(pagingSQL);
			// index tracks the next placeholder. With searchStr set: customer at 1, pattern at 2,
			// customer at 3, pattern at 4. Without it: customer at 1 and customer at 2, and the
			// pattern lines are skipped.
			int index = 1;
			stmt.setLong(index++, getCustomerID());
			if (searchStr != null) {
				stmt.setString(index++, "%" + searchStr.toUpperCase() + "%");
			}
			// index is not incremented here, so the second pattern goes to index + 1; with
			// searchStr set, index is 3 here and the pattern lands at 4.
			stmt.setLong(index, getCustomerID());

			if (searchStr != null) {
				stmt.setString(index + 1, "%" + searchStr.toUpperCase() + "%");
			}
			rs = stmt.executeQuery();
			while(rs.next()) {
				list.add(rs.getString(1));
			}
			stmt.close();
			
			StringBuffer totalSQL = new StringBuffer();
			totalSQL.append("select count(*) from ( ").append(sql).append(") t");
			stmt = conn.prepareStatement(totalSQL.toString());
			// The count statement repeats the same binding sequence, starting again from index 1.
			index = 1;
			stmt.setLong(index++, getCustomerID());
			if (searchStr != null) {
				stmt.setString(index++, "%" + searchStr.toUpperCase() + "%");
			}
			stmt.setLong(index, getCustomerID());
			
			if (searchStr != null) {
				stmt.setString(index + 1, "%" + searchStr.toUpperCase() + "%");
			}
			int total = getRecordCount(stmt);
			return new BasePagingLoadResult<String>(list, config == null ? 0 : config.getOffset(), total);
		} finally {
			DBUtils.close(conn, stmt, rs);
		}
	}

	/**
	 * Lists this customer's computers whose model_c equals model exactly. There is no uppercasing
	 * and no wildcards, so both case and the full text must match. config must be non-null,
	 * because its offset and limit are read unconditionally.
	 */
	public PagingList<Computer> searchComputersByModel(String model,
			PagingLoadConfig config) throws SQLException {
		// The join to computer_t limits results to devices that have a computer row, and it
		// supplies the model column.
		String sql = "select a.device_id_c, a.name_c, a.manufacturer_c, a.type_c as aType, b.type_c as bType, a.manual_c, last_scan_c from device_t a, device_type_t b, computer_t c WHERE a.customer_id_c=? AND a.type_c=b.code_c AND a.device_id_c=c.device_id_c AND c.model_c=?";
		String pagingSql = SQL.getInstance().getPagingSQL(sql,
				config.getOffset(), config.getLimit());

		PagingList<Computer> list = new PagingList<Computer>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(pagingSql);
			long customerID = getCustomerID();
			statement.setLong(1, customerID);
			statement.setString(2, model);
			rs = statement.executeQuery();

			while (rs.next()) {
				Computer computer = new Computer();
				computer.setId(rs.getLong(1));
				computer.setName(rs.getString(2));
				computer.setManufacturer(rs.getString(3));
				int code = rs.getInt(4);
				String name = rs.getString(5);
				computer.setType(new DeviceType(code, name));

				// IPs are not loaded here; only manual computers get their extra properties.
				computer.setManual(rs.getBoolean(6));
				if (computer.isManual()) {
					DaoManager.getInstance().getInventoryDao(getCustomerID())
							.setDeviceProperties(computer, conn);
				}
				computer.setScanTime(rs.getTimestamp("last_scan_c"));
				list.getData().add(computer);
			}
			statement.close();

			// The count uses the unpaged sql string with the same two parameters.
			String totalSQL = "select count(*) from (" + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, model);
			list.setRecordTotal(getRecordCount(statement));
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return list;
	}

	/**
	 * Lists this customer's computers that have a component whose name equals processor exactly.
	 * The join does not filter by component type, so any component with that name matches. A
	 * computer with two such components appears twice and is counted twice in the total.
	 */
	public PagingList<Computer> searchComputersByProcessor(String processor,
			PagingLoadConfig config) throws SQLException {
		String sql = "select a.device_id_c, a.name_c, a.manufacturer_c, a.type_c as aType, b.type_c as bType, a.manual_c, last_scan_c from device_t a, device_type_t b, computer_t c, component_t d WHERE a.customer_id_c=? AND a.type_c=b.code_c AND a.device_id_c=c.device_id_c AND a.device_id_c=d.device_id_c AND d.name_c=?";
		String pagingSql = SQL.getInstance().getPagingSQL(sql,
				config.getOffset(), config.getLimit());

		PagingList<Computer> list = new PagingList<Computer>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(pagingSql);
			long customerID = getCustomerID();
			statement.setLong(1, customerID);
			statement.setString(2, processor);
			rs = statement.executeQuery();

			while (rs.next()) {
				Computer computer = new Computer();
				computer.setId(rs.getLong(1));
				computer.setName(rs.getString(2));
				computer.setManufacturer(rs.getString(3));
				int code = rs.getInt(4);
				String name = rs.getString(5);
				computer.setType(new DeviceType(code, name));
				computer.setManual(rs.getBoolean(6));
				if (computer.isManual()) {
					DaoManager.getInstance().getInventoryDao(getCustomerID())
							.setDeviceProperties(computer, conn);
				}
				computer.setScanTime(rs.getTimestamp("last_scan_c"));
				list.getData().add(computer);
			}
			statement.close();

			String totalSQL = "select count(*) from (" + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, processor);
			list.setRecordTotal(getRecordCount(statement));
		} finally {
			DBUtils.close(conn, statement, rs);
		}
		return list;
	}

	/**
	 * Lists this customer's computers that have a component carrying exactly the given IP in ip_t;
	 * devices without a computer_t row cannot match. Rows are built as Computer objects but
	 * returned as Devices. A null config returns all matches with offset 0.
	 */
	public PagingLoadResult<Device> getDevicesByIP(PagingLoadConfig config,
			String ip) throws SQLException {
		// The join runs from device to computer, device to component, and component to IP; a
		// computer with the IP on two components appears twice.
		String sql = "select a.device_id_c, a.name_c, a.manufacturer_c, a.type_c as aType, b.type_c as bType, a.manual_c, last_scan_c from device_t a, device_type_t b, computer_t c, component_t d, ip_t e WHERE a.customer_id_c=? AND a.type_c=b.code_c AND a.device_id_c=c.device_id_c AND a.device_id_c=d.device_id_c AND d.component_id_c=e.component_id_c AND e.ip_c=?";
		String pagingSql = sql;
		if (config != null) {
			pagingSql = SQL.getInstance().getPagingSQL(sql, config.getOffset(),
					config.getLimit());
		}

		List<Device> list = new ArrayList<Device>();
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			statement = conn.prepareStatement(pagingSql);
			long customerID = getCustomerID();
			statement.setLong(1, customerID);
			statement.setString(2, ip);
			rs = statement.executeQuery();

			while (rs.next()) {
				Computer computer = new Computer();
				computer.setId(rs.getLong(1));
				computer.setName(rs.getString(2));
				computer.setManufacturer(rs.getString(3));
				int code = rs.getInt(4);
				String name = rs.getString(5);
				computer.setType(new DeviceType(code, name));
				// Although the match was on a single IP, the computer's full IP list is loaded
				// through getComputerIPs.
				computer.setIp(InventoryDao.getComputerIPs(
						computer.getId(), conn));
				computer.setManual(rs.getBoolean(6));
				if (computer.isManual()) {
					DaoManager.getInstance().getInventoryDao(getCustomerID())
							.setDeviceProperties(computer, conn);
				}

				computer.setScanTime(rs.getTimestamp("last_scan_c"));
				list.add(computer);
			}
			statement.close();

			String totalSQL = "select count(*) from (" + sql + " ) t";
			statement = conn.prepareStatement(totalSQL);
			statement.setLong(1, customerID);
			statement.setString(2, ip);
			// A null config is reported as offset 0, and the total counts every joined row of the
			// unpaged query.
			return new BasePagingLoadResult<Device>(list,
					config == null ? 0 : config.getOffset(),
					getRecordCount(statement));
		} finally {
			DBUtils.close(conn, statement, rs);
		}
	}
}
