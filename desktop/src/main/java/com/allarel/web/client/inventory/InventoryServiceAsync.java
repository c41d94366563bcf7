/*
 * Client-side counterpart that GWT RPC matches to InventoryService. Each method keeps the service
 * method's name and parameter types, adds a final AsyncCallback, returns void, and delivers its
 * result later through onSuccess or onFailure. Primitive results are boxed, so boolean becomes
 * Boolean and long becomes Long in the callback type. Callers such as PatchPanel continue their
 * work inside the callback, because nothing after the call itself can rely on the result having
 * arrived.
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
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.web.client.data.ModelTicket;

import java.util.List;

/**
 * The async counterpart of <code>InventoryService</code>.
 */
public interface InventoryServiceAsync {

    /**
     * scan returns nothing on the service side, so the callback is raw and only success or failure
     * matters.
     */
    public void scan(long deviceID, AsyncCallback callback);

    public void getDeviceTypes(AsyncCallback<List<DeviceType>> callback);

    void addDevice(Device device, AsyncCallback<Boolean> callback);

    void modifyDevice(Device device, AsyncCallback<Boolean> callback);

    /**
     * All ids go in one request, and the single Boolean reports the outcome for the whole batch.
     */
    void removeDevice(List<Long> deviceIDs, AsyncCallback<Boolean> callback);

    void getDevices(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Device>> callback);

    void getComputer(long deviceID, AsyncCallback<Computer> callback);

    void getComponentsByDevice(long deviceID, String componentType, AsyncCallback<List<Component>> callback);

    void getSoftwaresByDevice(long deviceID, AsyncCallback<List<SoftwareItem>> callback);

    void getSoftwares(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>> callback);

    void getComputersBySoftware(long softwareID, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<ComputerBySoftware>> callback);

    /**
     * The parameter name differs from the service method's, but GWT matches parameters by position
     * and type, so only their order and types must agree.
     */
    void getPatchItems(long computerID, AsyncCallback<List<PatchItem>> callback);

    void getPatches(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<CustomerPatchInfo>> callback);

    void getComputersByPatch(long patchID, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<ComputerBySoftware>> callback);


    /**
     * Hardware pages hold Component rows, while the drill-down below returns Computer rows for one
     * hardware type string.
     */
    void getHardwares(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Component>> callback);

    void getComputersByHardware(String hardwareType, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Computer>> callback);

    void updateLicenseInfo(CustomerSoftwareInfo softwareInfo, AsyncCallback<Boolean> callback);

    void updateSoftwareType(List<CustomerSoftwareInfo> softwareInfos, AsyncCallback<Boolean> callback);

    void addComponentProperty(ComponentProperty property, AsyncCallback<Boolean> callback);

    void removeComponentProperty(ComponentProperty property, AsyncCallback<Boolean> callback);

    void editComponentProperty(ComponentProperty property, AsyncCallback<Boolean> callback);

    void getChangesHistory(long deviceID, AsyncCallback<List<ComputerChanges>> callback);

    /**
     * Parameter order must mirror the service exactly: here the load config comes before the
     * device name, the reverse of the other paged calls that take an extra argument.
     */
    void getDeviceManufacturers(PagingLoadConfig loadConfig, String deviceName, AsyncCallback<PagingLoadResult<String>> callback);

    void getDeviceByType(DeviceType deviceType, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Device>> callback);

    void getTotalSoftwareCount(AsyncCallback<Long> callback);

    void getUnderLicensedSoftwareCount(AsyncCallback<Long> callback);

    void getOverLicensedSoftwareCount(AsyncCallback<Long> callback);

    void getInComplianceSoftwareCount(AsyncCallback<Long> callback);

    void getExpiredLicenseSoftwareCount(AsyncCallback<Long> callback);

    void getInComplianceSoftwares(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>> callback);

    void getUnderLicensedSoftwares(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>> callback);

    void getOverLicensedSoftwares(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>> callback);

    void getExpireLicensedSoftwares(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<CustomerSoftwareInfo>> callback);
    
    void addTicketAssets(long ticketID, List<Device> devices, AsyncCallback<String> callback);

    /**
     * Returns the devices linked to the ticket as a plain list, not a page.
     */
    void getTicketAssets(long ticketID, AsyncCallback<List<Device>> callback);
    
    void getAssetTickets(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<ModelTicket>> callback);

}
