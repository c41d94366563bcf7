/*
 * Reads server page data for a GXT loader and returns a paging load result of models. read accepts
 * either a PagingList or a PagingLoadResult, and each item is converted by the subclass's
 * getModelByObject.
 */
package com.allarel.web.client.search;

import com.allarel.web.client.PagingList;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class PagingReader<T> implements DataReader<ListLoadResult<T>>  {

	public ListLoadResult<T> read(Object loadConfig, Object data){
		
		if ( data instanceof PagingList ) {
			List<Serializable> list =  ((PagingList) data).getData();
			int total = ((PagingList) data).getRecordTotal();
			// The offset comes from loadConfig, which must then be a PagingLoadConfig or the cast
			// fails. The total comes from the PagingList itself.
			int offset = ((PagingLoadConfig)loadConfig).getOffset();
			return transferPagingList( list, offset, total );
			
		}else if ( data instanceof PagingLoadResult ) {
			return transferPagingList(
				((PagingLoadResult<Serializable>)data).getData(),
				((PagingLoadResult<Serializable>)data).getOffset(),
				((PagingLoadResult<Serializable>)data).getTotalLength() );
		}
		
		// Any other data, null included, yields null.
		return null;
	}
	
	public abstract T getModelByObject( Serializable obj );

	/**
	 * Models keep the order of list, and null models are kept. Example: 3 items with offset 20 and
	 * total 57 give a result of 3 models, offset 20 and total 57.
	 */
	protected BasePagingLoadResult<T> transferPagingList( List<Serializable> list, int offset, int total ){
		List<T> models = new ArrayList<T>();
		for ( Serializable obj : list ) {
			models.add(getModelByObject(obj));
		}
		
		return new BasePagingLoadResult<T>( models,offset,total );
	}
	
	/**
	 * A static helper that does not page: a new BeanModelReader reads data with a null config, and
	 * only its data list is returned, as a raw List.
	 */
	public static List convertToModelDataList(Object data)
	{
		BeanModelReader reader=new BeanModelReader();
		ListLoadResult<ModelData> listLoadResult = reader.read(null, data);
		return listLoadResult.getData();
	}
	
}
