package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Filter for the customer list: name and a range of creation dates.
 */
public class CustomerSearchCondition implements Serializable {

    private String _name;
    private Date _startDate;
    private Date _endDate;

    public CustomerSearchCondition() {
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(Date startDate) {
        _startDate = startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public void setEndDate(Date endDate) {
        _endDate = endDate;
    }

}
