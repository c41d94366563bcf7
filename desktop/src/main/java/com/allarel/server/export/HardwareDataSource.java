/*
 * Supplies hardware components to a JasperReports fill, one row per component. next advances a
 * cursor that starts at -1, and getFieldValue maps each field name, ignoring case, to a getter on
 * the current component.
 */
package com.allarel.server.export;

import com.allarel.inventory.Component;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class HardwareDataSource implements JRDataSource {

  // ~ Instance fields ........................................................................
  private List<Component> _data;
  private int _index;

  // ~ Ctor ...................................................................................
  public HardwareDataSource(List<Component> data) {
    _data = data;
    _index = -1;
  }

  // ~ Methods ................................................................................
  public boolean next() throws JRException {
    return (++_index) < _data.size();
  }

  public Object getFieldValue(JRField jrField) throws JRException {
    String fieldName = jrField.getName();
    System.out.println(fieldName);
    if ("name".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getName();
    }
    if ("manufacturer".equalsIgnoreCase(fieldName)) {
      String manufacturer = _data.get(_index).getManufacturer();
      // A null, empty or whitespace-only manufacturer is reported as Unknown, so the cell shows
      // that word rather than nothing.
      if (manufacturer == null || manufacturer.trim().length() == 0) {
        manufacturer = "Unknown";
      }
      return manufacturer;
    }
    if ("type".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getHardwareType();
    }
    if ("count".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getCount();
    }
    // Both type and hardwareType read the same getter, so a template can use either field name.
    if ("hardwareType".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getHardwareType();
    }
    return null;
  }
}
