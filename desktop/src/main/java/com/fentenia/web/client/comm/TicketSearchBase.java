package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.fentenia.data.TicketSearchCondition;

/**
 * Base for ticket search panels; subclasses run a search from the given condition.
 */
public abstract class TicketSearchBase extends ContentPanel {
    abstract public void doSubmit(TicketSearchCondition condition);

    /** Item template of the category combos (item selector "div.search-item", display field "category"). */
    protected native String getTemplate() /*-{
        return ['<tpl for=".">', '<div class="search-item">', '<h3>{category}</h3>', '</div>', '</tpl>'].join("");
    }-*/;
}
