/*
 * Serves a list of devices to a JasperReports fill as rows: next moves the cursor from its
 * starting -1 onto each device in turn, and getFieldValue reads the property of the current device
 * whose name matches the field.
 */
package com.allarel.server.export;

import com.allarel.inventory.Device;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class DevicesDataSource implements JRDataSource {

  // ~ Instance fields ........................................................................
  private List<Device> _data;
  private int _index;

  // ~ Ctor ...................................................................................
  public DevicesDataSource(List<Device> data) {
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
    // Matching ignores case, so a template field called Name or NAME still lands here; a name that
    // matches none of the four checks yields null.
    if ("name".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getName();
    }
    if ("manufacturer".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getManufacturer();
    }
    if ("type".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getType();
    }
    if ("lastScan".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getScanTime();
    }
    return null;
  }
}
