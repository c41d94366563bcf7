/*
 * Builds filesystem paths for server resources from two roots read from CommonServlet's config:
 * the server base path and the server home. Each getter rereads the config on every call; only the
 * singleton itself is kept. Paths under the base path are appended with no separator, so they rely
 * on the base path ending in one. Per-customer paths all nest under customers/<id>/.
 */
package com.allarel.server;

import com.common.server.CommonServlet;

public class ServerConfig {

  private static ServerConfig _instance;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public synchronized static ServerConfig getInstance() {
    if (_instance == null) _instance = new ServerConfig();
    return _instance;
  }

  public String getServerBasePath() {
    return CommonServlet.getConfig().getServerBasePath();
  }

  public String getServerHome() {
    return CommonServlet.getConfig().getServerHome();
  }

  public String getAgentDir() {
    // Unlike the per-customer overload, this adds no trailing slash: a base of "/srv/app/" gives
    // "/srv/app/agent".
    return getServerBasePath() + "agent";
  }

  public String getMappingFile() {
    return getServerBasePath() + "WEB-INF/conf/mapping.xml";
  }

  public String getJasperDir() {
    return getServerBasePath() + "WEB-INF/reports/";
  }

  public String getPortsDefFile() {
    return getServerBasePath() + "WEB-INF/conf/services";
  }

  public String getUpdateFilePath() {
    return getServerBasePath() + "update";
  }

  public String getCustomersDir() {
    return getServerBasePath() + "customers/";
  }

  /**
   * For customer 42 this yields the base path followed by "customers/42/".
   */
  public String getCustomerDir(long customerID) {
    StringBuilder sb = new StringBuilder(getCustomersDir());
    sb.append(customerID).append("/");
    return sb.toString();
  }

  /**
   * Per-customer agent directory, e.g. "customers/42/agent/" under the base path, always ending in
   * a slash so a file name can be appended directly.
   */
  public String getAgentDir(long customerID) {
    StringBuilder sb = new StringBuilder(getCustomersDir());
    sb.append(customerID).append("/").append("agent").append("/");
    return sb.toString();
  }

  public String getAgentFile(long customerID) {
    return getAgentDir(customerID) + "agent_installer.exe";
  }

  public String getProgramsDir(long customerID) {
    StringBuilder sb = new StringBuilder(getCustomersDir());
    sb.append(customerID).append("/").append("programs").append("/");
    return sb.toString();
  }

  public String getCustomScriptsDir(long customerID) {
    StringBuilder sb = new StringBuilder(getCustomersDir());
    sb.append(customerID).append("/").append("scripts").append("/");
    return sb.toString();
  }

  public String getAgentFilesDir() {
    // Rooted at the server home rather than the base path, and it inserts its own separator: a
    // home of "/opt/srv" gives "/opt/srv/data/agent_files/".
    StringBuilder sb = new StringBuilder(getServerHome());
    sb.append("/").append("data").append("/").append("agent_files").append("/");
    return sb.toString();
  }

}
