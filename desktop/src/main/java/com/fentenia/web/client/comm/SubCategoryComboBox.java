/*
 * A paged combo box of sub-categories, at most 10 per page, loaded through the ticket service for
 * the category set with setCategoryID. Every load passes through the RpcProxy, which writes the
 * current category id into the load config's properties before calling getSubCategories. Each page
 * request therefore uses the latest category.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

public class SubCategoryComboBox extends BeanModelComboBox {
    /**
     * Stays -1 until setCategoryID is called, and that value is sent with any load that happens
     * before then.
     */
    private long _categoryID = -1;

    private static int PAGE_LIMIT = 10;

    public SubCategoryComboBox() {
        setDisplayField("category");
        setTriggerAction(ComboBox.TriggerAction.ALL);
        setPageSize(PAGE_LIMIT);
        setMinChars(1);

        RpcProxy subProxy = new RpcProxy() {
            @Override
            protected void load(Object loadConfig, AsyncCallback asyncCallback) {
                BasePagingLoadConfig config = (BasePagingLoadConfig) loadConfig;
                Map<String, Object> props = config.getProperties();
                if (props == null) {
                    props = new HashMap<String, Object>();
                }
                // Added on every load, keeping any other properties already present in the config.
                props.put("categoryID", _categoryID);
                config.setProperties(props);
                ServiceProvider.getInstance().getTicketService().getSubCategories(config, false,
                        AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        BasePagingLoader subLoader = new BasePagingLoader(subProxy, new BeanModelReader());

        subLoader.setLimit(PAGE_LIMIT);

        ListStore<BeanModel> subStore = new ListStore<BeanModel>(subLoader);

        setStore(subStore);
    }

    public void setCategoryID(long categoryID) {
        _categoryID = categoryID;
        // The list and the current value are cleared before reloading, so no sub-category of the
        // previous category stays shown or selected.
        getStore().removeAll();
        setValue(null);
        getStore().getLoader().load();
    }
}
