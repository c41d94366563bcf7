/*
 * Lets callers fill and read a BeanModel combo box with plain beans. Beans are wrapped into
 * BeanModels by BeanModelReader and added to the store, which is created on first use;
 * getBeanValue unwraps the selected model back to its bean.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;

import java.util.ArrayList;
import java.util.List;

public class BeanModelComboBox<T extends BeanModelTag> extends ComboBox<BeanModel>
{

    public void setBeanValues(List<T> values)
    {
        // A null or empty list is ignored, and values are always appended to any existing store,
        // never replacing it.
        if (values == null || values.size() <= 0)
            return ;

        BeanModelReader bmr = new BeanModelReader();
        // Reading with a null load config just wraps each bean in the list as a BeanModel.
        ListLoadResult rst = bmr.read(null, values);
        if (getStore() == null)
        {
            ListStore<BeanModel> store = new ListStore<BeanModel>();
            store.add(rst.getData());
            setStore(store);
        }
        else
        {
            getStore().add(rst.getData());
        }
    }

    /**
     * Adds the bean if the store lacks an equal model, then selects it; e.g. calling it twice with
     * the same bean adds one entry and selects it both times.
     */
    public void setBeanValue(T value)
    {
        BeanModelReader bmr = new BeanModelReader();
        List<T> values = new ArrayList<T>();
        values.add(value);
        ListLoadResult rst = bmr.read(null, values);
        if (getStore() == null)
        {
            ListStore<BeanModel> store = new ListStore<BeanModel>();
            store.add(rst.getData());
            setStore(store);
        }
        else{
            if(!getStore().contains((BeanModel)rst.getData().get(0)))
                getStore().add(rst.getData());}
        // Selects the store entry equal to the given value.
        setValue(getStore().getAt(getStore().indexOf((BeanModel)rst.getData().get(0))));
    }
    
    @SuppressWarnings({"unchecked","rawtypes"})
    public T getBeanValue()
    {
        // Returns null when nothing is selected; otherwise it returns the bean wrapped by the
        // selected model.
        BeanModel bm = getValue();

        if (bm == null)
            return null;

        return (T)bm.getBean();
    }
}
