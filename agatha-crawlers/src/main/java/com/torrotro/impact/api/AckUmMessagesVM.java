/*
 * Mutable message carrying tenant, plugin, network and data-source identifiers, a list of message
 * ids and a PerformaceStats value. Each setter returns this, so calls can be chained.
 */
package com.torrotro.impact.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AckUmMessagesVM {

  private String tenantId;
  private String pluginId;
  private String networkId;
  private String dataSourceId;
  /**
   * Starts as an empty ArrayList, so a fresh object never returns null here unless
   * setMessageIds(null) is called. The getter hands out this same list, so changes made through it
   * alter this object.
   */
  private List<String> messageIds = new ArrayList<>();
  private PerformaceStats performaceStats;

  public String getTenantId() {
    return tenantId;
  }

  public AckUmMessagesVM setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public AckUmMessagesVM setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getNetworkId() {
    return networkId;
  }

  public AckUmMessagesVM setNetworkId(String networkId) {
    this.networkId = networkId;
    return this;
  }

  public List<String> getMessageIds() {
    return messageIds;
  }

  /**
   * Stores the given list reference as is, replacing the default list.
   */
  public AckUmMessagesVM setMessageIds(List<String> messageIds) {
    this.messageIds = messageIds;
    return this;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public AckUmMessagesVM setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public PerformaceStats getPerformaceStats() {
    return this.performaceStats;
  }

  public AckUmMessagesVM setPerformaceStats(PerformaceStats performaceStats) {
    this.performaceStats = performaceStats;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AckUmMessagesVM that = (AckUmMessagesVM) o;
    // Only four fields count, so two objects that differ just in dataSourceId or performaceStats
    // are equal. hashCode uses the same four fields, which keeps the two consistent.
    return Objects.equals(tenantId, that.tenantId) && Objects.equals(pluginId, that.pluginId) && Objects.equals(networkId, that.networkId) && Objects.equals(messageIds, that.messageIds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenantId, pluginId, networkId, messageIds);
  }

  @Override
  public String toString() {
    // The id list is printed under the label messages, and dataSourceId and performaceStats are
    // left out.
    return "AckUmMessagesVM{" +
      "tenantId='" + tenantId + '\'' +
      ", pluginId='" + pluginId + '\'' +
      ", networkId='" + networkId + '\'' +
      ", messages=" + messageIds +
      '}';
  }
}
