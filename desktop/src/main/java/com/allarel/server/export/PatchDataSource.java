/*
 * Exposes customer patch records to a JasperReports fill, one row per record. next advances a
 * cursor that starts at -1, and getFieldValue answers for the current record. Most fields are read
 * from the record's patch object, while count comes from the record itself.
 */
package com.allarel.server.export;

import com.allarel.inventory.CustomerPatchInfo;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Patch data source.
 * 
 */
public class PatchDataSource implements JRDataSource {

  // ~ Instance fields ........................................................................
  private List<CustomerPatchInfo> _data = new ArrayList<CustomerPatchInfo>();
  private int _index;

  // ~ Ctor ...................................................................................
  public PatchDataSource(List<CustomerPatchInfo> data) {
    _data = data;
    _index = -1;
  }

  // ~ Methods ................................................................................
  public boolean next() throws JRException {
    return (++_index) < _data.size();
  }

  public Object getFieldValue(JRField jrField) throws JRException {
    String fieldName = jrField.getName();
    // Each patch field goes through getPatch, so a record whose patch is null throws a
    // NullPointerException here rather than giving an empty cell.
    if ("hotfixID".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getPatch().getHotfixID();
    }
    if ("description".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getPatch().getDescription();
    }
    if ("details".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getPatch().getDetails();
    }
    if ("servicePack".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getPatch().getServicePack();
    }
    if ("count".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getCount();
    }
    // Field names matching none of the checks above give null.
    return null;
  }
}
