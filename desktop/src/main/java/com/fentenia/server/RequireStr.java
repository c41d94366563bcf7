package com.fentenia.server;

import org.supercsv.cellprocessor.constraint.IsIncludedIn;

/**
 * CSV cell check: the cell must hold exactly one of the permitted strings (case sensitive), else
 * the row is rejected.
 */
public class RequireStr extends IsIncludedIn {

    public RequireStr(String[] permitted) {
        super(permitted);
    }
}
