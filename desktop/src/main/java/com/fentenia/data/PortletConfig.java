package com.fentenia.data;

import java.io.Serializable;

/**
 * Places one dashboard portlet, named by one of the string keys below, at a column and row, with
 * flags for whether it is active and minimized. Sorting by compareTo orders configs column by
 * column, then by row within a column.
 */
public class PortletConfig implements Serializable, Comparable
{
	public static final String PORTLET_TICKET_BY_CATEGORY =
			"ticket_by_category";

	public static final String PORTLET_NUMBER_OF_TICKETS_ADDED_PER_DAY =
			"number_of_tickets_added_per_day";

	public static final String PORTLET_TOP_TEN_ACCOUNTS_WITH_OPEN_TICKETS =
			"top_ten_accounts_with_open_tickets";

	public static final String PORTLET_MY_OPEN_TICKETS =
			"my_open_tickets";
	
	public static final String PORTLET_MY_OPEN_TICKETS_LIST =
         "my_open_tickets_list";

	public static final String PORTLET_TICKET_BY_GROUP =
			"ticket_by_group";

	public static final String PORTLET_TOP_TEN_CUSTOMERS_WITH_CLIENTS = 
			"top_ten_customers_with_clients";
			
	public static final String PORTLET_TOP_TEN_CUSTOMERS_WITH_TICKETS = 
			"top_ten_customers_with_tickets";
			
	public static final String PORTLET_TICKET_BY_PRIORITY =
			"ticket_by_priority";

	public static final String PORTLET_TICKET_BY_STATUS =
			"ticket_by_status";

	public static final String PORTLET_TICKET_BY_TECHNICIAN =
			"ticket_by_technician";

	public static final String PORTLET_NUMBER_OF_TICKETS_ASSIGNED_PER_DAY =
			"number_of_tickets_assigned_per_day";

	public static final String PORTLET_CALENDAR =
			"calendar";
	
	public static final String PORTLET_TIME_SPEND =
	      "time_spend";


	public static final String PORTLET_SUB_CATEGORIES =
		"sub_categories";

	private int colIndex;
	private int rowIndex;
	private String portletName;
	/**
	 * New configs start active and not minimized.
	 */
	private boolean isActive = true;
	
	private boolean isMinimized;

	public void setColIndex( int idx )
	{
		this.colIndex = idx;
	}

	public int getColIndex()
	{
		return this.colIndex;
	}

	public void setRowIndex( int idx )
	{
		this.rowIndex = idx;
	}

	public int getRowIndex()
	{
		return this.rowIndex;
	}

	public void setPortletName( String name )
	{
		this.portletName = name;
	}

	public String getPortletName()
	{
		return this.portletName;
	}

	public void setActive( boolean active )
	{
		this.isActive = active;
	}

	public boolean isActive()
	{
		return isActive;
	}
	
	public void setMinimized(boolean minimized)
	{
	    this.isMinimized = minimized;
	}
	
	public boolean isMinimized()
	{
	    return isMinimized;
	}

    /**
     * Scores each config as colIndex * 10 + rowIndex and returns the difference: column 1 row 2
     * scores 12 and column 0 row 5 scores 5, so the first sorts after the second by 7.
     * Column-then-row order holds only while rows stay in 0 to 9; column 0 row 12 also scores 12
     * and compares equal to column 1 row 2.
     */
    public int compareTo(Object o)
    {
        // Anything that is not a PortletConfig, null included, throws ClassCastException.
        if(!(o instanceof PortletConfig))
            throw new ClassCastException( "PortletConfig Object Expected." );

        int col = ((PortletConfig) o).getColIndex();
        int row = ((PortletConfig) o).getRowIndex();

        return this.colIndex * 10 + this.rowIndex -
            (col * 10 + row);
   }
}
