/*
 * Subcategory that adds a parent category id to the shared category fields; the id is -1 until set
 * and stays out of XStream output.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

public class TicketSubCategory extends TicketCategoryBase
{
    @XStreamOmitField
    private long _categoryID = -1;
    
    public void setCategoryID(long id)
    {
        _categoryID = id;
    }

    public long getCategoryID()
    {
        return _categoryID;
    }
}
