package com.allarel.web.server;

import com.common.client.data.Customer;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.IP;
import com.allarel.server.AdvanceSearchDao;
import com.allarel.server.DBConstruction;
import com.allarel.server.DaoManager;
import com.allarel.server.MacInfoSearchDao;
import com.allarel.server.SearchDao;
import com.allarel.user.User;
import com.allarel.web.client.PagingList;
import com.allarel.web.client.SearchService;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.TableColumnObject;
import com.allarel.web.client.task.MacSelectorInfo;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Every query goes through a DAO obtained per call for the current customer ID, so no DAO or
 * connection state is held between requests.
 */
public class SearchServiceImpl extends RemoteServiceBase implements SearchService {

	static Log _logger = LogFactory.getLog(SearchServiceImpl.class);

	@Override
	public PagingList getAllInfoByComponentStyle( PagingLoadConfig config, //分页参数
											          String componentStyle, String propertyField, Serializable propertyValue) {
		try{
			if ( "MOTHERBOARD" .equals(componentStyle)) {
				return getSearchDao().getAllMotherboardInfo(config, propertyField, propertyValue);
			} else if ("PROCESSORS" .equals(componentStyle)) {
				return getSearchDao().getAllProcessorInfo(config, propertyField, propertyValue);
			} else if ("BIOS" .equals(componentStyle)) {
				return getSearchDao().getAllBiosInfo(config, propertyField, propertyValue);
			} else if ("MONITOR" .equals(componentStyle)) {
				return getSearchDao().getAllMonitorInfo(config, propertyField, propertyValue);
			} else if ("HARDDISK" .equals(componentStyle)) {
				return getSearchDao().getAllHardDiskInfo(config, propertyField, propertyValue);
			} else if ("CD_ROM" .equals(componentStyle)) {
				return getSearchDao().getAllCDRomInfo(config, propertyField, propertyValue);
			} else if ("POINTING_DEVICE" .equals(componentStyle)) {
				return getSearchDao().getAllPointingDeviceInfo(config, propertyField, propertyValue);
			} else if ("SOUND" .equals(componentStyle)) {
				return getSearchDao().getAllSoundInfo(config, propertyField, propertyValue);
			} else if ("USB_CONTROLLERS" .equals(componentStyle)) {
				return getSearchDao().getAllUSBControllerInfo(config, propertyField, propertyValue);
			} else if ("NETWORK_ADAPTER" .equals(componentStyle)) {
				return getSearchDao().getAllNetworkAdapterInfo(config, propertyField, propertyValue);
			} else if ("VIDEO" .equals(componentStyle)) {
				return getSearchDao().getAllVideoInfo(config, propertyField, propertyValue);
			} else if ("KEYBOARD" .equals(componentStyle)) {
				return getSearchDao().getAllKeyboardInfo(config, propertyField, propertyValue);
			} else if ("USB_HUBS" .equals(componentStyle)) {
				return getSearchDao().getAllUSBHubInfo(config, propertyField, propertyValue);
			} else if("SERIAL_PORT" .equals(componentStyle)){
				return getSearchDao().getAllSerialPortInfo(config, propertyField, propertyValue);
			}
			else {
				return null;
			}
		}catch(Exception e){
			_logger.error("error", e);
			return null;
		}
	}
	@Override
	public List<TableColumnObject> getModuleSearchFieldsByModuleName(String moduleName) {
		List<TableColumnObject> columnList = new ArrayList<TableColumnObject>();
		if ("computer".equals(moduleName)) {
			columnList.addAll(getAdvanceSearchDao().getTableColumnsByTableAliasName("device", null));
			columnList.addAll(getAdvanceSearchDao().getTableColumnsByTableAliasName(moduleName, null));
			return columnList;
		}else if ("software".equals(moduleName)) {
			columnList.addAll(getAdvanceSearchDao().getTableColumnsByTableAliasName("installed_software", null));
			columnList.addAll(getAdvanceSearchDao().getTableColumnsByTableAliasName(moduleName, null));
			return columnList;
		}
		// Only modules present in the table construction map are component modules; an unknown
		// module name yields null, not an empty list.
		if (DBConstruction.getInstance().getTableConstruction().containsKey(moduleName)) {
			// MANUFACTURER is dropped from the shared component columns for VIDEO, USB_HUBS,
			// KEYBOARD and SERIAL_PORT only; every other component keeps it.
			String[] excludes = {"MANUFACTURER"};
			if ("VIDEO".equals(moduleName) || "USB_HUBS".equals(moduleName) || "KEYBOARD".equals(moduleName) || "SERIAL_PORT".equals(moduleName)) {
				columnList.addAll(getAdvanceSearchDao().getTableColumnsByTableAliasName("component", excludes));
			} else {
				columnList.addAll(getAdvanceSearchDao().getTableColumnsByTableAliasName("component", null));
			}
			columnList.addAll(getAdvanceSearchDao().getTableColumnsByTableAliasName(moduleName, null));
			return columnList;
		} else {
			return null;
		}
	}

	@Override
	public PagingList getSearchResultByAdvanceSearchCondition(PagingLoadConfig config, AdvanceSearchCondition asc) {
		// No try block here, so a DAO exception reaches the caller instead of being turned into
		// null.
		return getAdvanceSearchDao().searchComputers(config, asc);
	}

	@Override
	public PagingLoadResult<Component> getHardwaresByType(PagingLoadConfig config, int searchConditionType, Serializable value) {
		try {
			switch (searchConditionType) {
				case SearchConditionTypes.COMPONENT_NAME:
					return getSearchDao().getHardwaresByName(config, (String) value);
				case SearchConditionTypes.COMPONENT_MANUFACTURER:
					return getSearchDao().getHardwaresByManufacturer(config, (String) value);
				default:
					return null;
			}
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingList<CustomerSoftwareInfo> getSoftwaresByType(PagingLoadConfig config, int searchConditionType, Serializable value) {
		try {
			switch (searchConditionType) {
				case SearchConditionTypes.SOFTWARE_NAME:
					return getSearchDao().getSoftwaresByName(config, (String) value);
				case SearchConditionTypes.SOFTWARE_MANUFACTURER:
					return getSearchDao().getSoftwaresByManufacturer(config, (String) value);
				default:
					return null;
			}
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingList<CustomerPatchInfo> getPatchesByType(PagingLoadConfig config, int searchConditionType, Serializable value) {
		try {
			switch (searchConditionType) {
				case SearchConditionTypes.PATCH_NAME:
					return getSearchDao().getPatchesByName(config, (String) value);
				case SearchConditionTypes.PATCH_MANUFACTURER:
					return getSearchDao().getPatchesByManufacturer(config, (String) value);
				default:
					return null;
			}
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingLoadResult<Device> getDevicesByType(PagingLoadConfig config, int searchConditionType, Serializable value) {
		try {
			switch (searchConditionType) {
				case SearchConditionTypes.DEVICE_NAME:
					return getSearchDao().getDevicesByDeviceName(config, (String) value);
				case SearchConditionTypes.DEVICE_MANUFACTURER:
					return getSearchDao().getDevicesByManufacturer(config, (String) value);
				case SearchConditionTypes.IP:
					return getSearchDao().getDevicesByIP(config, (String) value);
				default:
					return null;
			}
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingLoadResult<Customer> searchCustomersOfUserByCustomerName(
																			User user, String customerName, PagingLoadConfig config) {
		try {
			user = DaoManager.getInstance().getCustomerDao().getUserByName((String) getSession().getAttribute("USER_NAME"), getUserCustomerID());
			return getSearchDao().searchCustomersOfUserByCustomerName(user, customerName, config);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingList getSearchResultByPropertiesSearchCondition(PagingLoadConfig config,
			List<PropertySearchCondition> conditionList) {
		try {
			return getAdvanceSearchDao().searchComputers(config, conditionList);
		} catch (Exception exc) {
			// Unlike the other methods, a failure here is printed to standard error, not to the
			// class logger, and null is returned.
			exc.printStackTrace();
		}
		return null;
	}

	public PagingLoadResult<String> searchPropertyNames(PagingLoadConfig config, String searchStr) {
		try {
			return getSearchDao().searchPropertyNames(config, searchStr);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingLoadResult<MacSelectorInfo> searchMacInfoByDeviceName(String deviceName,PagingLoadConfig config) {
		
		try {
			return getMacInfoSearchDao().searchMacInfoByDeviceName(deviceName,config);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingLoadResult<MacSelectorInfo> searchMacInfoByIPAddr(String ipAddr, PagingLoadConfig config) {
		try {
			return getMacInfoSearchDao().searchMacInfoByIPAddr(ipAddr,config);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}

	}

	@Override
	public PagingLoadResult<MacSelectorInfo> getAllMacInfo(PagingLoadConfig config) {
		try {
			return getMacInfoSearchDao().getAllMacInfo(config);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingLoadResult<IP> getIPsByMacAddr(String macAddr, PagingLoadConfig config) {
		try {
			return getMacInfoSearchDao().getIPsByMacAddr(macAddr, config);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingLoadResult<IP> getIps(PagingLoadConfig config) {
		try {
			return getMacInfoSearchDao().getIPs(config);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}
	}

	@Override
	public PagingLoadResult<IP> getIpsByIPAddr(String ipAddr, PagingLoadConfig config) {
		try {
			return getMacInfoSearchDao().getIpsByIPAddr(ipAddr,config);
		} catch (Exception e) {
			_logger.error("error", e);
			return null;
		}

	}

	/**
	 * 根据制造商查找计算机
	 */
	@Override
	public PagingLoadResult<Device> searchComputersByManufacture(String manufacture, PagingLoadConfig config) {
		try {
			return DaoManager.getInstance().getSearchDao(getCustomerID()).getDevicesByManufacturer(config, manufacture);
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		}
	}
	
	/**
	 * 根据型号查找计算机
	 */
	@Override
	public PagingLoadResult<Computer> searchComputersByModel(String model, PagingLoadConfig config) {
		try {
			PagingList<Computer> computers = DaoManager.getInstance().getSearchDao(getCustomerID()).searchComputersByModel(model, config);
			
			// Rewraps the DAO's PagingList as the GXT result type, taking the offset from the
			// request config and the total from the DAO, e.g. offset 50 with total 120 for the
			// third page of 25.
			return new BasePagingLoadResult<Computer>(computers.getData(), config.getOffset(), computers.getRecordTotal());
			
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		}
	}
	
	/**
	 * 根据处理器型号查找计算机
	 */
	@Override
	public PagingLoadResult<Computer> searchComputersByProcessor(String processor, PagingLoadConfig config) {
		try {
			PagingList<Computer> computers = DaoManager.getInstance().getSearchDao(getCustomerID()).searchComputersByProcessor(processor, config);
			
			return new BasePagingLoadResult<Computer>(computers.getData(), config.getOffset(), computers.getRecordTotal());
			
		} catch (SQLException e) {
			_logger.error("", e);
			return null;
		}
	}
	
	
	private AdvanceSearchDao getAdvanceSearchDao() {
		return DaoManager.getInstance().getAdvanceSearchDao(getCustomerID());
	}

	private SearchDao getSearchDao() {
		return DaoManager.getInstance().getSearchDao(getCustomerID());
	}
	
	private MacInfoSearchDao getMacInfoSearchDao(){
		return DaoManager.getInstance().getMacInfoSearchDao(getCustomerID());
	}
}
