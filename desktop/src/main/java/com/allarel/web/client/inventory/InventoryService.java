/*
 * Declares the server calls behind the inventory screens: scanning a device, device add, change
 * and removal, per-device hardware, software, patch and change-history lookups, software licence
 * counts and listings, and linking devices to tickets. GWT RPC pairs every method here with a twin
 * in InventoryServiceAsync that has the same parameters plus a trailing callback, so any change
 * must be made in both interfaces. Methods taking a PagingLoadConfig return one PagingLoadResult
 * page for that config.
 */
package com.allarel.web.client.inventory;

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
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.web.client.data.ModelTicket;

import java.util.List;

/**
 * RPC methods for inventory management
 */
public interface InventoryService extends RemoteService {

    /**
     * Has no result, so its async twin takes an untyped callback that only reports success or
     * failure.
     */
    void scan(long deviceID);

    // Devices

    /**
     * @return The list of possible device types
     */
    List<DeviceType> getDeviceTypes();

    boolean addDevice(Device device);

    boolean modifyDevice(Device device);

    /**
     * Removes the devices listed here
     *
     * @param deviceIDs the ids of the devices to be removed
     * @return true on success
     */
    boolean removeDevice(List<Long> deviceIDs);

    /**
     * @param loadConfig
     * @return one page of devices
     */
    PagingLoadResult<Device> getDevices(PagingLoadConfig loadConfig);

    Computer getComputer(long deviceID);

    /**
     * The component type is a free-form string, the same kind of value getComputersByHardware
     * takes as its hardware type.
     */
    List<Component> getComponentsByDevice(long deviceID, String componentType);

    List<SoftwareItem> getSoftwaresByDevice(long deviceID);

    PagingLoadResult<CustomerSoftwareInfo> getSoftwares(PagingLoadConfig loadConfig);

    PagingLoadResult<ComputerBySoftware> getComputersBySoftware(long softwareID, PagingLoadConfig loadConfig);

    List<PatchItem> getPatchItems(long deviceID);

    PagingLoadResult<CustomerPatchInfo> getPatches(PagingLoadConfig loadConfig);

    /**
     * Reuses ComputerBySoftware as the row type for patch drill-downs too, so both grids can share
     * one model.
     */
    PagingLoadResult<ComputerBySoftware> getComputersByPatch(long patchID, PagingLoadConfig loadConfig);


    PagingLoadResult<Component> getHardwares(PagingLoadConfig loadConfig);

    PagingLoadResult<Computer> getComputersByHardware(String hardwareType, PagingLoadConfig loadConfig);

    /**
     * Like the other boolean-returning updates here, the result reaches the client boxed as
     * Boolean.
     */
    boolean updateLicenseInfo(CustomerSoftwareInfo softwareInfo);

    boolean updateSoftwareType(List<CustomerSoftwareInfo> softwareInfos);

    boolean addComponentProperty(ComponentProperty property);

    boolean removeComponentProperty(ComponentProperty property);

    boolean editComponentProperty(ComponentProperty property);

    List<ComputerChanges> getChangesHistory(long deviceID);

    PagingLoadResult<String> getDeviceManufacturers(PagingLoadConfig loadConfig, String deviceName);

    PagingLoadResult<Device> getDeviceByType(DeviceType deviceType, PagingLoadConfig loadConfig);

    /**
     * These five counts take no arguments and come back as Long through the async interface; the
     * four listings after them take only a load config and return CustomerSoftwareInfo pages.
     */
    long getTotalSoftwareCount();

    long getUnderLicensedSoftwareCount();

    long getOverLicensedSoftwareCount();

    long getInComplianceSoftwareCount();

    long getExpiredLicenseSoftwareCount();

    PagingLoadResult<CustomerSoftwareInfo> getInComplianceSoftwares(PagingLoadConfig loadConfig);

    PagingLoadResult<CustomerSoftwareInfo> getUnderLicensedSoftwares(PagingLoadConfig loadConfig);

    PagingLoadResult<CustomerSoftwareInfo> getOverLicensedSoftwares(PagingLoadConfig loadConfig);

    PagingLoadResult<CustomerSoftwareInfo> getExpireLicensedSoftwares(PagingLoadConfig loadConfig);
    
    /**
     * Returns a String rather than a boolean, unlike the other calls in this interface that change
     * data.
     */
    String addTicketAssets(long ticketID, List<Device> devices);

    List<Device> getTicketAssets(long ticketID);
    
    PagingLoadResult<ModelTicket> getAssetTickets(PagingLoadConfig loadConfig);
}
