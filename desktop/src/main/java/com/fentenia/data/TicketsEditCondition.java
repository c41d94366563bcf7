/*
 * Collects the changes for a bulk ticket edit as rule actions plus an optional due date. addAction
 * keeps at most one action of each kind. Each typed getter finds its kind with getAction and casts
 * the value, giving null, -1 or an empty list when that kind is absent. The all-tickets and
 * from-UI flags travel alongside but do not count toward isEmpty.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketsEditCondition implements Serializable
{
    /**
     * Stays null until the first non-null addAction creates it.
     */
    private List<TicketRuleAction> _actions;
    private Date _dueDate;
    private boolean _isAllTickets;
    private boolean _fromUI = false;
    
    public void addAction(TicketRuleAction action)
    {
        if(action == null) return;
        if(_actions == null)
            _actions = new ArrayList<TicketRuleAction>();
        // An existing action of the same kind wins and the new one is dropped, so adding
        // SET_STATUS twice keeps the first.
        TicketRuleAction oldAction = getAction(action.getAction());
        if(oldAction == null)
        {
            _actions.add(action);
        }
    }
    
    public TicketRuleAction getAction(TicketRuleAction.Action action)
    {
        // Returns the first action of that kind, or null when the list is missing or empty.
        if(_actions == null || _actions.size() == 0)
            return null;
        for(TicketRuleAction a:_actions)
        {
            if(a.getAction() == action)
                return a;
        }
        return null;
    }
    
    public TicketType getType()
    {
        // The stored value must already be a TicketType, the type this getter casts to, or a
        // ClassCastException follows.
        return getAction(TicketRuleAction.Action.SET_TICKET_TYPE) != null? (TicketType)getAction(TicketRuleAction.Action.SET_TICKET_TYPE).getValue():null;
    }

    public TicketStatus getStatus()
    {
        return getAction(TicketRuleAction.Action.SET_STATUS) != null? (TicketStatus)getAction(TicketRuleAction.Action.SET_STATUS).getValue():null;
    }
    
    public short getPriority()
    {
        return getAction(TicketRuleAction.Action.SET_PRIORITY) != null?((Short)getAction(TicketRuleAction.Action.SET_PRIORITY).getValue()).shortValue():(short)-1;
    }
    
    /**
     * Because addAction stores at most one ASSIGN_TO action, the returned list holds zero or one
     * User; it is a new list on each call and is never null.
     */
    public List<User> getAssignTechs()
    {
        List<User> techs = new ArrayList<User>();
        if(_actions != null && _actions.size() >= 0)
        {
            for(TicketRuleAction a:_actions)
            {
                if(a.getAction() == TicketRuleAction.Action.ASSIGN_TO)
                    techs.add((User)getAction(TicketRuleAction.Action.ASSIGN_TO).getValue());
            } 
        }            
        return techs;
    }
    
    public TicketCategorySet getCategorySet()
    {
        return getAction(TicketRuleAction.Action.SET_CATEGORY) != null? (TicketCategorySet)getAction(TicketRuleAction.Action.SET_CATEGORY).getValue():null;
    }

    public Group getGroup()
    {
        return getAction(TicketRuleAction.Action.SET_GROUP) != null? (Group)getAction(TicketRuleAction.Action.SET_GROUP).getValue():null;
    }

    public void setDueDate(Date dueDate)
    {
        _dueDate = dueDate;
    }

    public Date getDueDate()
    {
        return _dueDate;
    }

    public boolean isEmpty()
    {
        return (((_actions == null || _actions.size() == 0)) && _dueDate == null);
    }
    
    public boolean isAllTickets()
    {
        return _isAllTickets;
    }
    
    public void setAllTickets(boolean isAllTicekts)
    {
        _isAllTickets = isAllTicekts;
    }
    
    public void setFromUI(boolean isFromUI)
    {
        _fromUI = isFromUI;
    }
    
    public boolean isFromUI()
    {
        return _fromUI;
    }
}
