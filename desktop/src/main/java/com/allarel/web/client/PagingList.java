/*
 * Serializable holder for one page of records plus the total record count across all pages.
 */
package com.allarel.web.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PagingList<T extends Serializable> implements Serializable{
    /**
     * Starts as an empty list, so getData returns a list until setData replaces it.
     */
    private List<T> _data =new ArrayList<T>();
    private int _recordTotal;
    
    public void setData( List<T> list ){
        this._data = list;
    }
    
    public void setRecordTotal(int total){
        this._recordTotal = total;
    }
    
    public List<T> getData(){
        return _data;
    }
    
    public int getRecordTotal(){
        return this._recordTotal;
    }
}
