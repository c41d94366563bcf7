/*
 * GXT DataReader that turns a paging load result of raw items D into one of models M, keeping the
 * offset and total length. Subclasses supply toModel for a single item, and read calls it once per
 * item in list order.
 */
package com.common.client.data;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.util.ArrayList;
import java.util.List;

public abstract class PagingDataReader<M, D> implements DataReader<PagingLoadResult<M>>{

    @SuppressWarnings("unchecked")
    public PagingLoadResult<M> read(Object loadConfig, Object data) {
        if(data instanceof PagingLoadResult){
            PagingLoadResult<D> res = (PagingLoadResult<D>)data;
            
            List<D> dataList = res.getData();            
            List<M> modelList = new ArrayList<M>();
            for(D d : dataList){
                modelList.add(toModel(d));
            }
            return new BasePagingLoadResult<M>(modelList, res.getOffset(), res.getTotalLength());
        }else{
            // Any other data, including null, yields null rather than an exception.
            return null;
        }
    }
    
    protected abstract M toModel(D data);

}
