/*
 * Wraps the per-credential probe results for the probeStatus field of PushProbeUMStatusRequestVM;
 * the list is null until set.
 */
package com.torrotro.impact.api;

import java.util.List;

/**
 * The probe results of one probe message, one for each credential.
 */
public class CrawlerProbeResultVM {

  private List<ProbeResultMetadataVM> results;

  public List<ProbeResultMetadataVM> getResults() {
    return results;
  }

  public CrawlerProbeResultVM setResults(List<ProbeResultMetadataVM> results) {
    this.results = results;
    return this;
  }
}
