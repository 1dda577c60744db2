/*
 * Carries a version and two run timestamps, one for incremental and one for non-incremental runs.
 * All are references, so unset values stay null, and the setters return this for chaining.
 */
package com.torrotro.impact.api;

/**
 * What the ingestion service deduplicates pushed data by.
 */
public class DedupeData {

  private String version;
  private Long incrementalRunTimestamp;
  private Long nonIncrementalRunTimestamp;

  public String getVersion() {
    return version;
  }

  public DedupeData setVersion(String version) {
    this.version = version;
    return this;
  }

  public Long getIncrementalRunTimestamp() {
    return incrementalRunTimestamp;
  }

  public DedupeData setIncrementalRunTimestamp(Long incrementalRunTimestamp) {
    this.incrementalRunTimestamp = incrementalRunTimestamp;
    return this;
  }

  public Long getNonIncrementalRunTimestamp() {
    return nonIncrementalRunTimestamp;
  }

  public DedupeData setNonIncrementalRunTimestamp(Long nonIncrementalRunTimestamp) {
    this.nonIncrementalRunTimestamp = nonIncrementalRunTimestamp;
    return this;
  }
}
