/*
 * Request body reporting the outcome of one probe, named by its probe id, for a data source of a
 * plug-in and tenant; the setters return this for chaining.
 */
package com.torrotro.impact.api;

public class PushProbeUMStatusRequestVM {

  private String probeId;
  private String dataSourceId;
  /**
   * One result per credential; in the test, reader1 and reader2 give two entries, in that order.
   */
  private CrawlerProbeResultVM probeStatus;
  private String pluginId;
  private String tenantId;

  public String getProbeId() {
    return probeId;
  }

  public PushProbeUMStatusRequestVM setProbeId(String probeId) {
    this.probeId = probeId;
    return this;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public PushProbeUMStatusRequestVM setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public CrawlerProbeResultVM getProbeStatus() {
    return probeStatus;
  }

  public PushProbeUMStatusRequestVM setProbeStatus(CrawlerProbeResultVM probeStatus) {
    this.probeStatus = probeStatus;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public PushProbeUMStatusRequestVM setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getTenantId() {
    return tenantId;
  }

  public PushProbeUMStatusRequestVM setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }
}
