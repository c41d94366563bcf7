/*
 * Serves inventory, software, patch, licence and ticket-asset requests from the web client as GWT
 * remote calls. Each call takes the customer ID from the current session through the base class,
 * asks DaoManager for that customer's inventory, software or search DAO, and hands the work to it.
 * Most methods catch every exception, log it and return null, false or 0, so a failed call looks
 * the same to the client as an empty one. scan instead pushes a message to one agent through
 * DesktopService, and getAssetTickets wraps DAO tickets into ModelTicket rows for a paged grid.
 */
package com.allarel.web.server;

import com.allarel.inventory.Component;
import com.allarel.inventory.ComponentProperty;
import com.allarel.inventory.Computer;
import com.allarel.inventory.ComputerBySoftware;
import com.allarel.inventory.ComputerChanges;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.PatchItem;
import com.allarel.inventory.SoftwareItem;
import com.allarel.server.DaoManager;
import com.allarel.server.InventoryDao;
import com.allarel.server.SoftwareDao;
import com.allarel.server.servlets.cometd.DesktopService;
import com.allarel.web.client.inventory.InventoryService;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.Ticket;
import com.fentenia.web.client.data.ModelTicket;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

@SuppressWarnings("serial")
public class InventoryServiceImpl extends RemoteServiceBase implements InventoryService {

    /**
     * Shared by all instances; because most methods swallow exceptions, the logged stack trace is
     * the only record of why a call returned null, false or 0.
     */
    static Log _logger = LogFactory.getLog(InventoryServiceImpl.class);

    /**
     * Nothing is read back here: the call only sends the message. The target set holds one entry,
     * the agent ID as a decimal string (agent 42 becomes "42"), and the third argument to
     * sendMessage is passed as null.
     */
    public void scan(long agentID) {
        HashMap<String, String> msg = new HashMap<String, String>();
        msg.put("action", "scan");
        HashSet<String> targets = new HashSet<String>();
        targets.add(agentID + "");
        DesktopService.sendMessage(msg, targets, null);
    }

    /**
     * A null result means the DAO threw; the cause is only in the log.
     */
    public List<DeviceType> getDeviceTypes() {
        try {
            return getInventoryDao().getDeviceTypes();
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    public boolean addDevice(Device device) {
        try {
            return getInventoryDao().addDevice(device);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }

    public boolean modifyDevice(Device device) {
        try {
            return getInventoryDao().modifyDevice(device);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }

    /**
     * All IDs go to the DAO in a single call, and one boolean reports the result for the whole
     * list.
     */
    public boolean removeDevice(List<Long> deviceIDs) {
        try {
            return getInventoryDao().removeDevices(deviceIDs);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }

    /**
     * Three search types go to the customer's search DAO, filtered by the keyword. Any other
     * value, or no search_type at all, falls through to the plain listing below.
     */
    public PagingLoadResult<Device> getDevices(PagingLoadConfig config) {
        try {
            Map<String, Object> props = config.getProperties();
            if (props != null && props.get("search_type") != null) {
                // search_kw is cast to String and search_type to Integer. A value of another type
                // throws ClassCastException, which the catch below turns into a null result. A
                // missing keyword is passed on as null.
                String searchKeyword = (String) props.get("search_kw");
                int iType = (Integer) props.get("search_type");

                // 7: device name, 8: manufacturer, 11: device type
                switch (iType) {
                case SearchConditionTypes.DEVICE_NAME:
                    return DaoManager.getInstance().getSearchDao(getCustomerID())
                            .getDevicesByDeviceName(config, searchKeyword);
                case SearchConditionTypes.DEVICE_MANUFACTURER:
                    return DaoManager.getInstance().getSearchDao(getCustomerID())
                            .getDevicesByManufacturer(config, searchKeyword);
                case SearchConditionTypes.DEVICE_TYPE:
                    return DaoManager.getInstance().getSearchDao(getCustomerID())
                            .getDevicesByDeviceType(config, searchKeyword);
                }
            }

            // Reached for unfiltered loads and for a search_type that matches none of the three
            // cases.
            return getInventoryDao().getDevices(config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }

    }

    public Computer getComputer(long id) {
        try {
            return getInventoryDao().getComputer(id);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    /**
     * Unlike its neighbours this method has no try block, so a DAO exception reaches the GWT RPC
     * layer and the client sees a failure instead of null.
     */
    public List<Component> getComponentsByDevice(long deviceID, String type) {
        return getInventoryDao().getComponentsByDevice(deviceID, type);
    }

    public List<SoftwareItem> getSoftwaresByDevice(long deviceID) {
        try {
            return getSoftwareDao().getSoftwareItems(deviceID);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    public PagingLoadResult<CustomerSoftwareInfo> getSoftwares(PagingLoadConfig config) {
        try {
            return getSoftwareDao().getSoftwares(config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    /**
     * Only SQLException and NamingException are caught here, and both lead to the null return
     * below. Runtime exceptions from the DAO reach the client.
     */
    public PagingLoadResult<ComputerBySoftware> getComputersBySoftware(long softwareID,
            PagingLoadConfig config) {
        try {
            return getSoftwareDao().getComputersBySoftware(softwareID, config);
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (NamingException e) {
            _logger.error("", e);
        }
        return null;
    }

    public List<PatchItem> getPatchItems(long deviceID) {
        try {
            return getSoftwareDao().getPatchItems(deviceID);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    public PagingLoadResult<CustomerPatchInfo> getPatches(PagingLoadConfig config) {
        try {
            return getSoftwareDao().getPatches(config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    public PagingLoadResult<ComputerBySoftware> getComputersByPatch(long patchID,
            PagingLoadConfig config) {
        try {
            return getSoftwareDao().getComputersByPatch(patchID, config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    public PagingLoadResult<Component> getHardwares(PagingLoadConfig config) {
        try {
            return getInventoryDao().getHardwares(config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    public PagingLoadResult<Computer> getComputersByHardware(String hardwareName,
            PagingLoadConfig config) {
        try {
            return getInventoryDao().getComputersByHardware(hardwareName, config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    /**
     * Returns false when the DAO throws, and the DAO's own result otherwise.
     */
    public boolean updateLicenseInfo(CustomerSoftwareInfo software) {
        try {
            return getSoftwareDao().updateLicenseInfo(software);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }

    public boolean updateSoftwareType(List<CustomerSoftwareInfo> softwares) {
        try {

            return getSoftwareDao().updateSoftwareType(softwares);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }
    public boolean addComponentProperty(ComponentProperty property) {
        try {
            return getInventoryDao().addComponentProperty(property);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }

    /**
     * Removal and editing go to the DAO's additional-properties methods, while adding uses
     * addComponentProperty.
     */
    public boolean removeComponentProperty(ComponentProperty property) {
        try {
            return getInventoryDao().removeAdditionalProperties(property);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }

    public boolean editComponentProperty(ComponentProperty property) {
        try {
            return getInventoryDao().editAdditionalProperties(property);
        } catch (Exception e) {
            _logger.error("error", e);
            return false;
        }
    }
    public List<ComputerChanges> getChangesHistory(long deviceID){
        try {
            return getInventoryDao().getChangesHistory(deviceID);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    public PagingLoadResult<String> getDeviceManufacturers(PagingLoadConfig config,
            String searchManufacturer) {
        try {
            return getInventoryDao().getDeviceManufacturers(config,searchManufacturer);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    @Override
    public PagingLoadResult<Device> getDeviceByType(DeviceType deviceType,
            PagingLoadConfig config) {
        try {
            return getInventoryDao().getDeviceByType(deviceType,config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }

    }

    /**
     * Returns 0 when the lookup fails, so a dashboard can't tell an error from an empty inventory.
     */
    @Override
    public long getTotalSoftwareCount() {
        try {
            long l= DaoManager.getInstance().getSoftwareDao(getCustomerID())
                    .getSoftwaresCount();
            System.out.println(">>>>>>>>>>>>>>>>>> total softwares count"+l);
            return l;
        } catch (Exception e) {
            _logger.error("error", e);
            return 0;
        }
    }

    // license count types: 1 under-licensed, 2 over-licensed, 3 in compliance
    @Override
    public long getUnderLicensedSoftwareCount() {
        try {
            // The constant picks the licence bucket. The matching paged list method further down
            // passes the same constant, so a count and its list describe the same rows.
            return DaoManager.getInstance().getSoftwareDao(getCustomerID())
                    .getSoftwareCountByLicenseCountType(SoftwareDao.UNDER_LICENSE);
        } catch (Exception e) {
            _logger.error("error", e);
            return 0;
        }
    }

    @Override
    public long getOverLicensedSoftwareCount() {
        try {
            return DaoManager.getInstance().getSoftwareDao(getCustomerID())
                    .getSoftwareCountByLicenseCountType(SoftwareDao.OVER_LICENSE);
        } catch (Exception e) {
            _logger.error("error", e);
            return 0;
        }
    }

    @Override
    public long getInComplianceSoftwareCount() {
        try {
           return DaoManager.getInstance().getSoftwareDao(getCustomerID())
                    .getSoftwareCountByLicenseCountType(SoftwareDao.IN_COMPLIANCE_LICENSE);
        } catch (Exception e) {
            _logger.error("error", e);
            return 0;
        }
    }

    /**
     * Expiry has its own DAO query rather than a licence-count type, so it is counted separately
     * from the three count buckets.
     */
    @Override
    public long getExpiredLicenseSoftwareCount() {
        try {
            return DaoManager.getInstance().getSoftwareDao(getCustomerID())
                    .getExpireLicensedSoftwareCount();
        } catch (Exception e) {
            _logger.error("error", e);
            return 0;
        }

    }

    /**
     * Each of these three lists reuses the constant of the matching count method above. Changing
     * one side without the other makes the dashboard count and the grid disagree.
     */
    @Override
    public PagingLoadResult<CustomerSoftwareInfo> getInComplianceSoftwares(
            PagingLoadConfig config) {
        try {
            return DaoManager.getInstance().getSoftwareDao(getCustomerID()).
                    getSoftwaresByLicenseCountType(config,SoftwareDao.IN_COMPLIANCE_LICENSE);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    @Override
    public PagingLoadResult<CustomerSoftwareInfo> getUnderLicensedSoftwares(
            PagingLoadConfig config) {
        try {
            return DaoManager.getInstance().getSoftwareDao(getCustomerID()).
                    getSoftwaresByLicenseCountType(config,SoftwareDao.UNDER_LICENSE);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    @Override
    public PagingLoadResult<CustomerSoftwareInfo> getOverLicensedSoftwares(
            PagingLoadConfig config) {
        try {
            return DaoManager.getInstance().getSoftwareDao(getCustomerID()).
                    getSoftwaresByLicenseCountType(config,SoftwareDao.OVER_LICENSE);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    @Override
    public PagingLoadResult<CustomerSoftwareInfo> getExpireLicensedSoftwares(
            PagingLoadConfig config) {
        try {
            return DaoManager.getInstance().getSoftwareDao(getCustomerID()).
                    getExpireLicensedSoftwares(config);
        } catch (Exception e) {
            _logger.error("error", e);
            return null;
        }
    }

    /**
     * The outcome is reported as the string "succeed" or "failed" rather than a boolean. There is
     * no try block, so DAO exceptions reach the client.
     */
    @Override
    public String addTicketAssets(long ticketID, List<Device> devices) {
        System.out.println(">>>>>>>>>>>>>>>>>>>> device s  ;"+devices );
        if( DaoManager.getInstance().getInventoryDao(getCustomerID())
                .addTicketAssets(ticketID,devices))
            return "succeed";
        else
            return "failed";
    }

    @Override
    public List<Device> getTicketAssets(long ticketID) {
        return DaoManager.getInstance().getInventoryDao(getCustomerID())
                .getTicketAssets(ticketID);
    }

    /**
     * The offset and limit from the paging config are passed to the DAO. The DAO fills the tickets
     * list given to it and returns the total row count. For example, offset 20 and limit 10 with a
     * total of 57 yields at most ten tickets for rows 20 to 29, reported as part of 57.
     */
    @Override
    public PagingLoadResult<ModelTicket> getAssetTickets(
            PagingLoadConfig pagingLoadConfig) {
        List<Ticket> tickets = new ArrayList<Ticket>();
        // -1 is the device ID sent to the DAO when the request carries no deviceID property.
        long deviceID = -1;
        Map<String, Object> props = pagingLoadConfig.getProperties();
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            System.out.println(">>>>>>>>>> entry : " + entry.getKey()
                    + " value : " + entry.getValue());
        }
        if (props != null && (props.get("deviceID") != null)) {
            // The property must arrive as a Long; an Integer value throws ClassCastException,
            // which this method does not catch.
            deviceID = (Long) props.get("deviceID");
        }

        int offset = pagingLoadConfig.getOffset();
        int limit = pagingLoadConfig.getLimit();

        // tickets is an output parameter: the DAO adds the page's rows to it, and the return value
        // is the total across all pages.
        int total = DaoManager.getInstance().getInventoryDao(getCustomerID())
                .getAssetTickets(deviceID, offset, limit, tickets);
        List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();
        if (tickets != null && tickets.size() > 0) {
            for (Ticket ticket : tickets) {
                // Each Ticket is wrapped one-to-one, so the page keeps the DAO's row order.
                ModelTicket mdTicket = new ModelTicket();
                mdTicket.setTicket(ticket);
                System.out.println("=+++++++++++++++++++>>>>>>>>>>> md : " + mdTicket.getTicket().getSubject());
               mdTickets.add(mdTicket);
            }
        }
        System.out.println(">>>>>>>>>>>>>> mdTickets : "+ mdTickets.size());
        // The offset is echoed from the request, which lets the client grid place the page within
        // the total.
        return new BasePagingLoadResult<ModelTicket>(mdTickets, pagingLoadConfig.getOffset(),
                total);
    }

    /**
     * The DAO is looked up again on every call using the session's customer ID. Without a session
     * that ID is -1, and it is passed to DaoManager unchanged.
     */
    private InventoryDao getInventoryDao() {
        return DaoManager.getInstance().getInventoryDao(getCustomerID());
    }

    private SoftwareDao getSoftwareDao() {
        return DaoManager.getInstance().getSoftwareDao(getCustomerID());
    }
}
