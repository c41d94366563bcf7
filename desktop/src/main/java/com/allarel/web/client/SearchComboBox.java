/*
 * Combo box whose drop-down is filled page by page through an RPC proxy that asks the subclass
 * either for all records or only for those matching the typed text. A trigger click sets a flag
 * that makes the next load fetch everything, a collapse clears it, and isReloadAllService reads
 * the flag on every load.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.search.PagingReader;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.AsyncCallback;

public abstract class SearchComboBox<T> extends ComboBox {
    /**
     * Default page size; the int constructors overwrite it before build runs, and a value of zero
     * or less skips setPageSize entirely.
     */
    private int _pagingSize = 8;
    private boolean _isAllReload = false;

    public int getPagingSize() {
        return _pagingSize;
    }

    public void doOnLoadSuccess() {

    }

    public void doOnLoadFailure() {

    }

    public SearchComboBox() {
        // build runs inside the constructor, so getPagingReader is called before any subclass
        // field initializer has run and must not depend on subclass state.
        this.build(true);
    }

    public SearchComboBox(boolean enableTriggerAction) {
        this.build(enableTriggerAction);
    }

    public SearchComboBox(int pagingSize) {
        this._pagingSize = pagingSize;
        this.build(true);
    }

    public SearchComboBox(int pagingSize, boolean enableTriggerAction) {
        this._pagingSize = pagingSize;
        this.build(enableTriggerAction);
    }

    /**
     * Assigned once in getListStore during build; reload and the store share this loader.
     */
    private PagingLoader<PagingLoadResult<T>> _loader;

    public void refresh() {
        this.getPagingToolBar().refresh();
    }

    public void reload() {
        if (_loader != null)
            _loader.load();
    }

    private void build(boolean enableTriggerAction) {
        this.setHideTrigger(!enableTriggerAction);
        this.setMinListWidth(400);

        // Typed text starts a search only from four characters on, so "serv" queries while "ser"
        // does not.
        this.setMinChars(4);

        this.setStore(getListStore());

        // Together these make the field valid only when it holds an item chosen from the store.
        this.setForceSelection(true);
        this.setAllowBlank(false);

        if (_pagingSize > 0)
            this.setPageSize(_pagingSize);

        if (enableTriggerAction) {
            this.addListener(Events.TriggerClick, new Listener<FieldEvent>() {
                public void handleEvent(FieldEvent event) {
                    // ALL mode makes the combo load without using the typed text as a filter; the
                    // flag carries that choice into the proxy.
                    setTriggerAction(TriggerAction.ALL);
                    _isAllReload = true;
                }
            });

            this.addListener(Events.Collapse, new Listener<FieldEvent>() {
                public void handleEvent(FieldEvent event) {
                    setTriggerAction(TriggerAction.QUERY);
                    _isAllReload = false;
                }
            });
        }
    }

    private boolean isReloadAllService() {
        // For example, text "serv" with no trigger click gives QUERY and a filtered search, while
        // a trigger click or a null raw value gives ALL and a full fetch; the trigger action is
        // reset as a side effect on every load.
        if (!_isAllReload && this.getRawValue() != null) {
            setTriggerAction(TriggerAction.QUERY);
            return false;
        }
        setTriggerAction(TriggerAction.ALL);
        return true;
    }

    public abstract void getAllRecords(PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<T>> asyncCallback);

    public abstract void getRecordsByComboBoxValue(String text, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<T>> asyncCallback);

    private ListStore getListStore() {
        // data proxy

        RpcProxy<PagingLoadResult> proxy = new RpcProxy<PagingLoadResult>() {
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult> asyncCallback) {
                // The typed text is read when the load runs, and only doSuccess is overridden,
                // handing each page straight to the loader's callback.
                if (isReloadAllService())
                    getAllRecords((PagingLoadConfig) loadConfig, new LogoutCallback<PagingLoadResult<T>>() {
                        @Override
                        public void doSuccess(PagingLoadResult t) {
                            asyncCallback.onSuccess(t);
                        }
                    });
                else
                    getRecordsByComboBoxValue(SearchComboBox.this.getRawValue(), (PagingLoadConfig) loadConfig, new LogoutCallback<PagingLoadResult<T>>() {
                        @Override
                        public void doSuccess(PagingLoadResult t) {
                            asyncCallback.onSuccess(t);
                        }
                    });

            }
        };

        // The reader turns each returned page into the model data the list shows.
        _loader = new BasePagingLoader(proxy, getPagingReader());

        return new ListStore(_loader);
    }

    public abstract PagingReader<ModelData> getPagingReader();

    public ModelData getSelectedModel() {
        return this.getValue();
    }
}
