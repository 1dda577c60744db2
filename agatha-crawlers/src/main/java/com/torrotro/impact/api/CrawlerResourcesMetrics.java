/*
 * Carries only ids, chained through setters that return this; in the test, the ingestion stub
 * answers test-plugin with throttleFactor 3.0.
 */
package com.torrotro.impact.api;

/**
 * A plug-in's report of itself; the answer is its runtime configuration.
 */
public class CrawlerResourcesMetrics {

  private String tenantId;
  private String pluginId;
  private String networkId;

  public String getTenantId() {
    return tenantId;
  }

  public CrawlerResourcesMetrics setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public CrawlerResourcesMetrics setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getNetworkId() {
    return networkId;
  }

  public CrawlerResourcesMetrics setNetworkId(String networkId) {
    this.networkId = networkId;
    return this;
  }
}
