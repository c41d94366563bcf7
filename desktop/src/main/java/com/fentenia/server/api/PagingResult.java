package com.fentenia.server.api;

import java.util.List;

/**
 * One page of a REST listing: the total number of matching items and the items of this page.
 */
public class PagingResult<T> {

    private int total;
    private List<T> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
