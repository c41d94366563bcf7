package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

/**
 * One line of a report chart: the tickets matching the conditions, counted per day within the
 * scope. ALL and UNCLOSED are running totals; the other scopes count per day.
 */
public class DataSeries implements Serializable {

    public static enum Scope {
        ALL, UNCLOSED, CREATED, RESOLVED, OPEN, CLOSED, ON_HOLD, ASSIGNED, OVER_DUE
    }

    private String _name;
    private String _color;
    private Scope _scope = Scope.UNCLOSED;
    private List<Condition> _conditions;

    public DataSeries() {
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * @return the line colour as "#rrggbb"
     */
    public String getColor() {
        return _color;
    }

    public void setColor(String color) {
        _color = color;
    }

    public Scope getScope() {
        return _scope;
    }

    public void setScope(Scope scope) {
        _scope = scope;
    }

    public List<Condition> getConditions() {
        return _conditions;
    }

    public void setConditions(List<Condition> conditions) {
        _conditions = conditions;
    }
}
