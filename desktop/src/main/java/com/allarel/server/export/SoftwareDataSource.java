/*
 * Turns customer software records into JasperReports rows, one per record: next advances a cursor
 * from -1 and getFieldValue answers for the current record. Besides plain getters it derives text
 * columns, namely a type label, a compliance verdict and the purchased and remaining license
 * counts, each worked out from the license and install counts.
 */
package com.allarel.server.export;

import com.allarel.inventory.CustomerSoftwareInfo;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class SoftwareDataSource implements JRDataSource {

  // ~ Instance fields ........................................................................
  private List<CustomerSoftwareInfo> _data = new ArrayList<CustomerSoftwareInfo>();
  private int _index;

  // ~ Ctor ...................................................................................
  public SoftwareDataSource(List<CustomerSoftwareInfo> data) {
    _data = data;
    _index = -1;
  }

  // ~ Methods ................................................................................
  public boolean next() throws JRException {
    return (++_index) < _data.size();
  }

  public Object getFieldValue(JRField jrField) throws JRException {
    String fieldName = jrField.getName();
    if ("name".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getSoftware().getName();
    }
    if ("version".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getSoftware().getVersion();
    }
    if ("type".equalsIgnoreCase(fieldName)) {
      int type = _data.get(_index).getType();
      // Code 1 gives the non-commercial label, 2 the commercial label, and any other code the
      // unknown label.
      switch (type) {
        case 1:
          return "Non Commercial";
        case 2:
          return "Commercial";
        default:
          return "Unkown";
      }
    }
    if ("manufacturer".equalsIgnoreCase(fieldName)) {
      String manufacturer = _data.get(_index).getSoftware().getManufacturer();
      if (manufacturer == null || manufacturer.trim().length() == 0) {
        manufacturer = "Unknown";
      }
      return manufacturer;
    }
    if ("count".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getCount();
    }
    if ("licenseCount".equalsIgnoreCase(fieldName)) {
      return _data.get(_index).getLicenseCount();
    }
    if ("compliance".equalsIgnoreCase(fieldName)) {
      long licenseCount = _data.get(_index).getLicenseCount();
      // A zero or negative license count means no license data, so the result is N/A. Otherwise
      // remain is licenses minus installs: 10 and 7 give 3, Over Licensed; 5 and 8 give -3, Under
      // Licensed; equal counts give Ok.
      if (licenseCount <= 0L) {
        return "N/A";
      } else {
        long remain = _data.get(_index).getLicenseCount() - _data.get(_index).getCount();
        if (remain > 0) {
          return "Over Licensed";
        } else if (remain < 0) {
          return "Under Licensed";
        } else {
          return "Ok";
        }
      }
    }
    if ("purchased".equalsIgnoreCase(fieldName)) {
      long licenseCount = _data.get(_index).getLicenseCount();
      // Returned as text so the column can show N/A next to the numbers.
      return licenseCount > 0L ? String.valueOf(licenseCount) : "N/A";
    }
    // Any field whose lowercased name contains remain matches, such as remaining. With 10 licenses
    // and 7 installs it gives 3, and with no licenses it gives 0 rather than N/A.
    String lname = fieldName.toLowerCase();
    if (lname.indexOf("remain") >= 0) {
      long licenseCount = _data.get(_index).getLicenseCount();
      return licenseCount > 0L ? String.valueOf(licenseCount - _data.get(_index).getCount()) : "0";
    }
    return null;
  }
}
