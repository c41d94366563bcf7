/*
 * Feeds a JasperReports fill with a list of inventory objects, one report row per element. The
 * fill calls next to move a cursor that starts before the first element, then calls getFieldValue
 * for each field of the current row, which hands the field name and the current element to a
 * private lookup. Only Device elements yield values; any other element gives null for every field.
 */
package com.allarel.server.export;

import com.allarel.inventory.Device;
import com.allarel.inventory.InventoryObject;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class AdvanceSearchDataSource implements JRDataSource {

  // ~ Instance fields ........................................................................
  private List<InventoryObject> _data = new ArrayList<InventoryObject>();
  private int _index;

  // ~ Ctor ...................................................................................
  public AdvanceSearchDataSource(List<InventoryObject> data) {
    _data = data;
    _index = -1;
  }

  // ~ Methods ................................................................................
  public boolean next() throws JRException {
    // Pre-increments from -1, so a three-element list returns true at indexes 0, 1 and 2 and false
    // at 3, and an empty list returns false on the first call.
    return (++_index) < _data.size();
  }

  public Object getFieldValue(JRField jrField) throws JRException {
    String fieldName = jrField.getName();
    InventoryObject obj = _data.get(_index);
    return getFieldValue(fieldName, obj);
  }

  private Object getFieldValue(String fieldName, InventoryObject obj) {
    // Field names are compared ignoring case, and an unknown name falls through to null.
    if (obj instanceof Device) {
      Device device = (Device) obj;
      if ("name".equalsIgnoreCase(fieldName)) {
        return device.getName();
      }
      if ("type".equalsIgnoreCase(fieldName)) {
        return device.getType();
      }
      if ("manufacturer".equalsIgnoreCase(fieldName)) {
        return device.getManufacturer();
      }
      if ("lastScan".equalsIgnoreCase(fieldName)) {
        return device.getScanTime();
      }
    }
    return null;
  }
}
