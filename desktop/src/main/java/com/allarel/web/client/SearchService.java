/*
 * Synchronous RPC contract for inventory, IP, MAC, customer and computer searches; each paged
 * method takes a PagingLoadConfig for the requested window, and its twin in SearchServiceAsync
 * must keep the same name and parameter order.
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
import com.google.gwt.user.client.rpc.RemoteService;

import java.io.Serializable;
import java.util.List;

/**
 * The client side stub for the RPC service.
 */
public interface SearchService extends RemoteService {
    /**
     * Returns a raw PagingList, so the element type is not fixed by the signature.
     */
    PagingList getAllInfoByComponentStyle(PagingLoadConfig loadConfig, String component, String fieldname, Serializable instance);

    List<TableColumnObject> getModuleSearchFieldsByModuleName(String module_name);

    PagingList getSearchResultByAdvanceSearchCondition(PagingLoadConfig loadConfig, AdvanceSearchCondition condition);

    /**
     * The four ByType methods share one shape: a paging window, an int type and a Serializable
     * instance passed through as given; hardware and devices come back as PagingLoadResult,
     * software and patches as PagingList.
     */
    PagingLoadResult<Component> getHardwaresByType(PagingLoadConfig loadConfig, int type, Serializable instance);

    PagingList<CustomerSoftwareInfo> getSoftwaresByType(PagingLoadConfig loadConfig, int type, Serializable instance);

    PagingList<CustomerPatchInfo> getPatchesByType(PagingLoadConfig loadConfig, int type, Serializable instance);

    PagingLoadResult<Device> getDevicesByType(PagingLoadConfig loadConfig, int type, Serializable instance);

    /**
     * Customer search limited to the signed-in user (the given user is not used), filtered by the text typed into a combo box.
     */
    PagingLoadResult<Customer> searchCustomersOfUserByCustomerName(User user, String rawValue, PagingLoadConfig loadConfig);

    PagingList getSearchResultByPropertiesSearchCondition(PagingLoadConfig loadConfig, List<PropertySearchCondition> propertySearchConditions);

    PagingLoadResult<String> searchPropertyNames(PagingLoadConfig loadConfig, String displayName);

    /**
     * MAC lookups come in three forms sharing the MacSelectorInfo result type: by device name, by
     * IP address, and unfiltered in getAllMacInfo.
     */
    PagingLoadResult<MacSelectorInfo> searchMacInfoByDeviceName(String rawValue, PagingLoadConfig loadConfig);

    PagingLoadResult<MacSelectorInfo> searchMacInfoByIPAddr(String rawValue, PagingLoadConfig loadConfig);

    PagingLoadResult<MacSelectorInfo> getAllMacInfo(PagingLoadConfig loadConfig);


    PagingLoadResult<IP> getIPsByMacAddr(String macAddress, PagingLoadConfig loadConfig);

    /**
     * Takes only the paging window, with no filter text, unlike the two IP methods around it.
     */
    PagingLoadResult<IP> getIps(PagingLoadConfig loadConfig);

    PagingLoadResult<IP> getIpsByIPAddr(String text, PagingLoadConfig loadConfig);

    /**
     * Typed to Device results, while the model and processor searches below return Computer.
     */
    PagingLoadResult<Device> searchComputersByManufacture(String rawValue, PagingLoadConfig loadConfig);

    PagingLoadResult<Computer> searchComputersByModel(String rawValue, PagingLoadConfig loadConfig);

    PagingLoadResult<Computer> searchComputersByProcessor(String rawValue, PagingLoadConfig loadConfig);
}
