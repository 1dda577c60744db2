/*
 * Carries one log line with its level and the tenant, plug-in, network and data source ids, built
 * by chaining setters that return this.
 */
package com.torrotro.impact.api;

/**
 * A crawler's log line, forwarded to the ingestion service.
 */
public class ReportCrawlerLogMessageRequestVM {

  private String tenantId;
  private String pluginId;
  private String networkId;
  private String dataSourceId;
  /**
   * In the test, with WARNING configured, WARNING lines are sent while INFO and DEBUG lines are
   * dropped.
   */
  private CrawlerConfig.LogReportLevel logLevel;
  /**
   * The test expects content longer than one mebibyte to arrive cut to 1024 * 1024 characters.
   */
  private String logContent;

  public String getTenantId() {
    return tenantId;
  }

  public ReportCrawlerLogMessageRequestVM setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public ReportCrawlerLogMessageRequestVM setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getNetworkId() {
    return networkId;
  }

  public ReportCrawlerLogMessageRequestVM setNetworkId(String networkId) {
    this.networkId = networkId;
    return this;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public ReportCrawlerLogMessageRequestVM setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public CrawlerConfig.LogReportLevel getLogLevel() {
    return logLevel;
  }

  public ReportCrawlerLogMessageRequestVM setLogLevel(CrawlerConfig.LogReportLevel logLevel) {
    this.logLevel = logLevel;
    return this;
  }

  public String getLogContent() {
    return logContent;
  }

  public ReportCrawlerLogMessageRequestVM setLogContent(String logContent) {
    this.logContent = logContent;
    return this;
  }
}
