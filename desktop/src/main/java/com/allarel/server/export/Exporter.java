package com.allarel.server.export;

import java.io.OutputStream;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Export data as necessary format.
 * 
 */
public class Exporter {

  // ~ Instance fields
  // ........................................................................
  private String _jasper;
  /**
   * Defaults to JREmptyDataSource so a report with no data rows can still fill.
   */
  private JRDataSource _dataSource;
  private JRExporter _exporter;
  /**
   * Stays null until setParameters is called; addParameter throws on null.
   */
  private HashMap<String, Object> _parameters;

  // ~ Ctor
  // ...................................................................................
  /**
   * Ctor
   * 
   * @param jasperFile template file of jasper report file
   * @param exporter exporter
   */
  public Exporter(String jasperFile, JRExporter exporter) {
    _dataSource = new JREmptyDataSource();
    _jasper = jasperFile;
    _exporter = exporter;
  }

  // ~ Methods
  // ................................................................................
  /**
   * Set parameters.
   * 
   * @param parameters parameters
   */
  public void setParameters(HashMap<String, Object> parameters) {
    _parameters = parameters;
  }

  /**
   * Get parameters.
   * 
   * @return parameters
   */
  public HashMap<String, Object> getParameters() {
    return _parameters;
  }

  /**
   * Add parameter
   * 
   * @param key key
   * @param value value
   */
  public void addParameter(String key, Object value) {
    // Plain put already replaces the value, so the remove changes nothing.
    if (_parameters.containsKey(key)) {
      _parameters.remove(key);
    }
    _parameters.put(key, value);
  }

  /**
   * Set datasource for exporter.
   * 
   * @param dataSource data source
   */
  public void setDataSource(JRDataSource dataSource) {
    _dataSource = dataSource;
  }

  /**
   * Get datasource for exporter.
   * 
   * @return data source
   */
  public JRDataSource getDataSource() {
    return _dataSource;
  }

  /**
   * Fill jasper template with data source
   * 
   * @return JasperPrint object
   * @throws JRException if any error happens
   */
  private JasperPrint getJasperPrintByFillIt() throws JRException {
    // A blank or null path is rejected before JasperFillManager tries to load it.
    if (_jasper == null || _jasper.trim().length() == 0) {
      throw new JRException("Template file not exist.");
    }
    return JasperFillManager.fillReport(_jasper, _parameters, _dataSource);
  }

  /**
   * Export data.
   * 
   * @param out output stream
   * @throws JRException if any error happens
   */
  public void export(OutputStream out) throws JRException {
    // Order matters: fill must succeed before the print and stream are set and the export runs.
    // The caller owns out and must close it.
    _exporter.setParameter(JRExporterParameter.JASPER_PRINT, getJasperPrintByFillIt());
    _exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
    _exporter.exportReport();
  }
}
