/*
 * Request body that hands messages of one data source, plug-in, tenant and network to the
 * ingestion service. The setters return this, so the whole request is built in one chain.
 */
package com.torrotro.impact.api;

import java.util.List;

/**
 * Messages to queue for crawling, or, with dlq, to put in the dead-letter queue.
 */
public class PushCrawlerUMMessagesRequestVM {

  /**
   * Defaults to false, so a request that never calls setDlq queues its messages.
   */
  private boolean dlq;
  private String dataSourceId;
  private String pluginId;
  private String tenantId;
  private String networkId;
  private List<BaseCrawlerMessage> messages;

  public boolean isDlq() {
    return dlq;
  }

  public PushCrawlerUMMessagesRequestVM setDlq(boolean dlq) {
    this.dlq = dlq;
    return this;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public PushCrawlerUMMessagesRequestVM setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public PushCrawlerUMMessagesRequestVM setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getTenantId() {
    return tenantId;
  }

  public PushCrawlerUMMessagesRequestVM setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

  public String getNetworkId() {
    return networkId;
  }

  public PushCrawlerUMMessagesRequestVM setNetworkId(String networkId) {
    this.networkId = networkId;
    return this;
  }

  public List<BaseCrawlerMessage> getMessages() {
    return messages;
  }

  public PushCrawlerUMMessagesRequestVM setMessages(List<BaseCrawlerMessage> messages) {
    this.messages = messages;
    return this;
  }
}
