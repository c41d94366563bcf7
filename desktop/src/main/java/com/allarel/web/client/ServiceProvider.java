package com.allarel.web.client;

import com.allarel.web.client.alert.AlertService;
import com.allarel.web.client.alert.AlertServiceAsync;
import com.allarel.web.client.inventory.InventoryService;
import com.allarel.web.client.inventory.InventoryServiceAsync;
import com.allarel.web.client.user.LoginService;
import com.allarel.web.client.user.LoginServiceAsync;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

/**
 * Single holder of lazily created RPC proxies, each bound to an endpoint under the host page base
 * URL.
 */
public class ServiceProvider {
    /**
     * Built eagerly when the class loads, and the constructor is private, so there is one
     * instance.
     */
    private static final ServiceProvider _instance = new ServiceProvider();
    private InventoryServiceAsync _inventoryService;
    private MainServiceAsync _mainService;
    private TaskServiceAsync _taskService;
    private SearchServiceAsync _searchService;
    private FileUploadServiceAsync _fileUploadService;
    private AlertServiceAsync _alertService;
    private LoginServiceAsync _loginService;
    private FileServiceAsync _fileService;
    private WinEventServiceAsync _winEventService;

    /**
     * Getters check for null without locking, which is enough because GWT client code runs on one
     * thread.
     */
    public static ServiceProvider getInstance() {
        return _instance;
    }

    private ServiceProvider() {
    }

    public MainServiceAsync getMainService() {
        if (_mainService == null) {
            // Create the client proxy. Note that although you are creating the
            // service interface proper, you cast the result to the asynchronous
            // version of the interface. The cast is always safe because the
            // generated proxy implements the asynchronous interface automatically.
            //
            _mainService = (MainServiceAsync) GWT.create(MainService.class);
            ServiceDefTarget mainEndpoint = (ServiceDefTarget) _mainService;
            // Specify the URL at which our service implementation is running.
            // Note that the target URL must reside on the same domain and port from
            // which the host page was served.
            String mainModuleRelativeURL = GWT.getHostPageBaseURL() + "DeskMainService.hd";
            mainEndpoint.setServiceEntryPoint(mainModuleRelativeURL);
        }

        return _mainService;
    }

    /**
     * Each proxy is made once on first use and reused after; the endpoint name must match the
     * server mapping.
     */
    public FileServiceAsync getFileService() {
        if (_fileService == null) {
            _fileService = (FileServiceAsync) GWT.create(FileService.class);
            ServiceDefTarget entryPoint = (ServiceDefTarget) _fileService;
            String entryPointURL = GWT.getHostPageBaseURL() + "FileService.hd";
            entryPoint.setServiceEntryPoint(entryPointURL);
        }

        return _fileService;
    }

    public WinEventServiceAsync getWinEventService() {
        if (_winEventService == null) {
            _winEventService = (WinEventServiceAsync) GWT.create(WinEventService.class);
            ServiceDefTarget entryPoint = (ServiceDefTarget) _winEventService;
            String entryPointURL = GWT.getHostPageBaseURL() + "WinEventService.hd";
            entryPoint.setServiceEntryPoint(entryPointURL);
        }

        return _winEventService;
    }

    public InventoryServiceAsync getInventoryService() {
        if (_inventoryService == null) {
            // Create the client proxy. Note that although you are creating the
            // service interface proper, you cast the result to the asynchronous
            // version of the interface. The cast is always safe because the
            // generated proxy implements the asynchronous interface automatically.
            //
            _inventoryService = (InventoryServiceAsync) GWT.create(InventoryService.class);
            ServiceDefTarget endpoint = (ServiceDefTarget) _inventoryService;
            // Specify the URL at which our service implementation is running.
            // Note that the target URL must reside on the same domain and port from
            // which the host page was served.
            String moduleRelativeURL = GWT.getHostPageBaseURL() + "inventory.hd";
            endpoint.setServiceEntryPoint(moduleRelativeURL);
        }

        return _inventoryService;
    }

    public TaskServiceAsync getTaskService() {
        if (_taskService == null) {
            _taskService = (TaskServiceAsync) GWT.create(TaskService.class);
            ServiceDefTarget entryPoint = (ServiceDefTarget) _taskService;
            // Like every endpoint here, relative to the host page base URL, so it stays on the
            // origin that served the page.
            entryPoint.setServiceEntryPoint(GWT.getHostPageBaseURL() + "task.hd");
        }

        return _taskService;
    }

    public SearchServiceAsync getSearchService() {
        if (_searchService == null) {
            _searchService = (SearchServiceAsync) GWT.create(SearchService.class);
            ServiceDefTarget entryPoint = (ServiceDefTarget) _searchService;
            entryPoint.setServiceEntryPoint(GWT.getHostPageBaseURL() + "search.hd");
        }

        return _searchService;
    }

    public FileUploadServiceAsync getFileUploadService() {
        if (_fileUploadService == null) {
            _fileUploadService = (FileUploadServiceAsync) GWT.create(FileUploadService.class);
            ServiceDefTarget entryPoint = (ServiceDefTarget) _fileUploadService;
            entryPoint.setServiceEntryPoint(GWT.getHostPageBaseURL() + "upload.hd");
        }

        return _fileUploadService;
    }

    public AlertServiceAsync getAlertService() {
        if (_alertService == null) {
            _alertService = (AlertServiceAsync) GWT.create(AlertService.class);
            ServiceDefTarget entryPoint = (ServiceDefTarget) _alertService;
            entryPoint.setServiceEntryPoint(GWT.getHostPageBaseURL() + "alert.hd");
        }

        return _alertService;
    }

    public LoginServiceAsync getLoginService() {
        if (_loginService == null) {
            _loginService = (LoginServiceAsync) GWT.create(LoginService.class);
            ServiceDefTarget entryPoint = (ServiceDefTarget) _loginService;
            entryPoint.setServiceEntryPoint(GWT.getHostPageBaseURL() + "login.hd");
        }

        return _loginService;
    }
}
