/*
 * Builds the full paths of the compiled report templates by putting the report directory from the
 * server configuration in front of each file name.
 */
package com.allarel.server.export;

import com.allarel.server.ServerConfig;

import java.io.Serializable;

/**
 * Path information of jasper template file.
 * 
 */
public class ReportTemplate implements Serializable {

  /**
   * Read once when the class loads; the file names are appended directly, so the directory value
   * needs its trailing separator.
   */
  private static final String BASE_PATH = ServerConfig.getInstance().getJasperDir();
  public static final String DEVICES_REPORT_TEMPLATE_FILE = BASE_PATH + "devicesReport.jasper";
  public static final String SOFTWARE_REPORT_TEMPLATE_FILE = BASE_PATH + "softwaresReport.jasper";
  public static final String HARDWARE_REPORT_TEMPLATE_FILE = BASE_PATH + "hardwaresReport.jasper";
  public static final String PATCHES_REPORT_TEMPLATE_FILE = BASE_PATH + "patchesReport.jasper";
  public static final String ADVANCE_SEARCH_REPORT_TEMPLATE_FILE = BASE_PATH + "advanceSearchReport.jasper";
}
