/*
 * One entry of CheckWhichUMArtefactsAreKnownResponseVM; it has no setters, and isKnown is a
 * Boolean, so it may be null.
 */
package com.torrotro.impact.api;

/**
 * Whether the ingestion service already holds an artefact.
 */
public class ArtefactIsKnownVM {

  private String artefactId;
  private Boolean isKnown;

  public String getArtefactId() {
    return artefactId;
  }

  public Boolean getIsKnown() {
    return isKnown;
  }
}
