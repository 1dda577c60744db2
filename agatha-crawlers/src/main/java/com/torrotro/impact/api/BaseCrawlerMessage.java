/*
 * Base of every work message that passes between crawler and queue as JSON. The setters return
 * this, so a message can be built in one chain. probeId has only a getter, and metadata starts as
 * an empty CrawlerJobMetadata rather than null.
 */
package com.torrotro.impact.api;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A crawler work message. Plug-ins extend it; the JSON carries the class, so a subclass comes back
 * from the queue as itself. A message with a probe id asks for a probe instead of a crawl.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class BaseCrawlerMessage {

  private String tenantId;
  private String pluginId;
  private String probeId;
  /**
   * toString reads metadata.getFailures() without a null check, so this field must stay non-null.
   */
  private CrawlerJobMetadata metadata = new CrawlerJobMetadata();
  private DataSourceDetails dataSourceDetails;

  public String getTenantId() {
    return tenantId;
  }

  public BaseCrawlerMessage setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public BaseCrawlerMessage setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getProbeId() {
    return probeId;
  }

  public CrawlerJobMetadata getMetadata() {
    return metadata;
  }

  public BaseCrawlerMessage setMetadata(CrawlerJobMetadata metadata) {
    this.metadata = metadata;
    return this;
  }

  public DataSourceDetails getDataSourceDetails() {
    return dataSourceDetails;
  }

  public BaseCrawlerMessage setDataSourceDetails(DataSourceDetails dataSourceDetails) {
    this.dataSourceDetails = dataSourceDetails;
    return this;
  }

  @Override
  public String toString() {
    // Starts with the runtime subclass's simple name, e.g. TaskMessage{tenantId='tenant-1', ...},
    // and prints only ids and the failure count.
    return getClass().getSimpleName() + "{" + "tenantId='" + tenantId + '\'' + ", pluginId='" + pluginId + '\'' +
      ", probeId='" + probeId + '\'' + ", failures=" + metadata.getFailures() +
      ", dataSourceId='" + (dataSourceDetails == null ? null : dataSourceDetails.getDataSourceId()) + '\'' + '}';
  }
}
