/*
 * Result of a probe: whether it succeeded, a reason, and the endpoint and username that were
 * tried. Swagger annotations mark every field except reason as required, and setters return this
 * for chaining.
 */
package com.torrotro.impact.api;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ProbeResultMetadataVM {

  @ApiModelProperty(required = true)
  private boolean isSuccess;

  @ApiModelProperty
  private String reason = "";

  @ApiModelProperty(required = true)
  private String endpoint;

  @ApiModelProperty(required = true)
  private String username;

  public boolean isSuccess() {
    return isSuccess;
  }

  /**
   * The field is named isSuccess while the accessors are isSuccess() and setSuccess(), so
   * bean-style tools see a property named success.
   */
  public ProbeResultMetadataVM setSuccess(boolean success) {
    isSuccess = success;
    return this;
  }

  public String getReason() {
    return reason;
  }

  public ProbeResultMetadataVM setReason(String reason) {
    this.reason = reason;
    return this;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public ProbeResultMetadataVM setEndpoint(String endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public ProbeResultMetadataVM setUsername(String username) {
    this.username = username;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProbeResultMetadataVM that = (ProbeResultMetadataVM) o;
    // Compares all four fields, the same set hashCode uses.
    return isSuccess == that.isSuccess && Objects.equals(reason, that.reason) && Objects.equals(endpoint, that.endpoint) && Objects.equals(username, that.username);
  }

  @Override
  public int hashCode() {
    return Objects.hash(isSuccess, reason, endpoint, username);
  }

  @Override
  public String toString() {
    return "ProbeResultMetadataVM{" + "isSuccess=" + isSuccess + ", reason='" + reason + '\'' + ", endpoint='" + endpoint + '\'' + ", username='" + username + '\'' + '}';
  }
}
