/*
 * Nested in BaseCrawlerMessage, whose toString prints its data source id; the setters return this
 * for chaining.
 */
package com.torrotro.impact.api;

/**
 * The data source that a crawler message is for.
 */
public class DataSourceDetails {

  private String dataSourceId;
  private String networkId;

  public String getDataSourceId() {
    return dataSourceId;
  }

  public DataSourceDetails setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public String getNetworkId() {
    return networkId;
  }

  public DataSourceDetails setNetworkId(String networkId) {
    this.networkId = networkId;
    return this;
  }
}
