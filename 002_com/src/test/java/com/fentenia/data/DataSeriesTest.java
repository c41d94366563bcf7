package com.fentenia.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * DashboardDao switches on the scope of every series (a null scope would fail the whole chart),
 * and a calendar series built without a scope must count like the report editor's default.
 */
public class DataSeriesTest
{
    @Test
    public void newSeriesCountsUnclosedTickets()
    {
        assertEquals(DataSeries.Scope.UNCLOSED, new DataSeries().getScope());
    }
}
