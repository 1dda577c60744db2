/*
 * Has only getters; holds the same message id, tenant, message and credentials as
 * CrawlerJobWrapper, plus the data source id.
 */
package com.torrotro.impact.api;

/**
 * A work message handed out by the ingestion service, with the credentials package of its data source.
 */
public class CrawlerMessageWithCredentials {

  private String messageId;
  private String tenantId;
  private String dataSourceId;
  private BaseCrawlerMessage message;
  private CrawlerCredentialsDTO credentials;

  public String getMessageId() {
    return messageId;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public BaseCrawlerMessage getMessage() {
    return message;
  }

  public CrawlerCredentialsDTO getCredentials() {
    return credentials;
  }
}
