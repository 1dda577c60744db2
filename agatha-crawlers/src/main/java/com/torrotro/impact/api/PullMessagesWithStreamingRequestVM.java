/*
 * Request body for pulling work messages of one plug-in, tenant and network; the setters return
 * this for chaining.
 */
package com.torrotro.impact.api;

public class PullMessagesWithStreamingRequestVM {

  /**
   * How many messages to ask for in one pull; as an int it is 0 unless set.
   */
  private int n;
  private String pluginId;
  private String tenantId;
  private String networkId;

  public int getN() {
    return n;
  }

  public PullMessagesWithStreamingRequestVM setN(int n) {
    this.n = n;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public PullMessagesWithStreamingRequestVM setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getTenantId() {
    return tenantId;
  }

  public PullMessagesWithStreamingRequestVM setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

  public String getNetworkId() {
    return networkId;
  }

  public PullMessagesWithStreamingRequestVM setNetworkId(String networkId) {
    this.networkId = networkId;
    return this;
  }
}
