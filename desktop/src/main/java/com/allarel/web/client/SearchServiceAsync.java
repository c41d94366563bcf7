/*
 * Asynchronous twin of SearchService, reached through the proxy that
 * ServiceProvider.getSearchService creates; every method returns void at once and delivers the
 * result or failure to the AsyncCallback added as its last parameter. GWT's RPC generator pairs
 * each method with the synchronous one by name and parameter types, so both interfaces must change
 * together.
 */
package com.allarel.web.client;

import com.common.client.data.Customer;
import com.allarel.inventory.Component;
import com.allarel.inventory.Computer;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.IP;
import com.allarel.user.User;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;
import com.allarel.web.client.search.TableColumnObject;
import com.allarel.web.client.task.MacSelectorInfo;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;
import java.util.List;

/**
 * The async counterpart of <code>SearchService</code>.
 */
public interface SearchServiceAsync {
    /**
     * The callback is raw here and for the property search below, so its onSuccess receives an
     * untyped object that callers must cast.
     */
    void getAllInfoByComponentStyle(PagingLoadConfig loadConfig, String component, String fieldname, Serializable hardwares, AsyncCallback asyncCallback);

    void getModuleSearchFieldsByModuleName(String module_name, AsyncCallback<List<TableColumnObject>> asyncCallback);

    /**
     * Callback type PagingList matches the raw return type of the synchronous method.
     */
    void getSearchResultByAdvanceSearchCondition(PagingLoadConfig loadConfig, AdvanceSearchCondition condition, AsyncCallback<PagingList> asyncCallback);

    /**
     * Callback types must follow the sync return types exactly: PagingLoadResult for hardware and
     * devices, PagingList for software and patches.
     */
    void getHardwaresByType(PagingLoadConfig loadConfig, int type, Serializable instance, AsyncCallback<PagingLoadResult<Component>> asyncCallback);

    void getSoftwaresByType(PagingLoadConfig loadConfig, int type, Serializable instance, AsyncCallback<PagingList<CustomerSoftwareInfo>> asyncCallback);

    void getPatchesByType(PagingLoadConfig loadConfig, int type, Serializable instance, AsyncCallback<PagingList<CustomerPatchInfo>> asyncCallback);

    void getDevicesByType(PagingLoadConfig loadConfig, int type, Serializable instance, AsyncCallback<PagingLoadResult<Device>> asyncCallback);

    void searchCustomersOfUserByCustomerName(User user, String rawValue, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Customer>> asyncCallback);

    void getSearchResultByPropertiesSearchCondition(PagingLoadConfig loadConfig, List<PropertySearchCondition> propertySearchConditions, AsyncCallback asyncCallback);

    void searchPropertyNames(PagingLoadConfig loadConfig, String displayName, AsyncCallback<PagingLoadResult<String>> asyncCallback);

    /**
     * Text first, paging window second, callback last: the same order as
     * getRecordsByComboBoxValue, so a SearchComboBox subclass can forward its three arguments
     * unchanged.
     */
    void searchMacInfoByDeviceName(String rawValue, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<MacSelectorInfo>> asyncCallback);

    void searchMacInfoByIPAddr(String rawValue, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<MacSelectorInfo>> asyncCallback);

    void getAllMacInfo(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<MacSelectorInfo>> asyncCallback);

    void getIPsByMacAddr(String macAddress, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<IP>> asyncCallback);

    /**
     * Takes only the paging window and callback, so it cannot filter by text.
     */
    void getIps(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<IP>> asyncCallback);

    void getIpsByIPAddr(String text, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<IP>> asyncCallback);

    /**
     * This Device callback must stay in step with the Device return type of the sync method,
     * unlike the Computer callbacks of the next two.
     */
    void searchComputersByManufacture(String rawValue, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Device>> asyncCallback);

    void searchComputersByModel(String rawValue, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Computer>> asyncCallback);

    void searchComputersByProcessor(String rawValue, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Computer>> asyncCallback);
}
