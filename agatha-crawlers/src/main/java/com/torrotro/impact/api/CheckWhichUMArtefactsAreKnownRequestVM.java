/*
 * Request body asking the ingestion service which artefacts, each at its version, it already holds
 * for one data source of a plug-in and tenant. Every setter returns this, so the request is built
 * in one chain; fields stay null until set.
 */
package com.torrotro.impact.api;

import java.util.List;

public class CheckWhichUMArtefactsAreKnownRequestVM {

  /**
   * Artefacts to check, each an id together with a version.
   */
  private List<KnownArtefactRequestDescriptionVM> artefacts;
  private String dataSourceId;
  /**
   * The kind of data source, e.g. TICKET in the test.
   */
  private DataSourceTypeEnum dataSourceType;
  private String pluginId;
  private String tenantId;

  public List<KnownArtefactRequestDescriptionVM> getArtefacts() {
    return artefacts;
  }

  public CheckWhichUMArtefactsAreKnownRequestVM setArtefacts(List<KnownArtefactRequestDescriptionVM> artefacts) {
    this.artefacts = artefacts;
    return this;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public CheckWhichUMArtefactsAreKnownRequestVM setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
    return this;
  }

  public DataSourceTypeEnum getDataSourceType() {
    return dataSourceType;
  }

  public CheckWhichUMArtefactsAreKnownRequestVM setDataSourceType(DataSourceTypeEnum dataSourceType) {
    this.dataSourceType = dataSourceType;
    return this;
  }

  public String getPluginId() {
    return pluginId;
  }

  public CheckWhichUMArtefactsAreKnownRequestVM setPluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  public String getTenantId() {
    return tenantId;
  }

  public CheckWhichUMArtefactsAreKnownRequestVM setTenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }
}
