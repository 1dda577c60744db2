/*
 * One entry of CheckWhichUMArtefactsAreKnownRequestVM; in the test, a1 at v1 is known after it was
 * pushed at v1, while a1 at v2 is not.
 */
package com.torrotro.impact.api;

/**
 * An artefact, at a version, to ask the ingestion service about.
 */
public class KnownArtefactRequestDescriptionVM {

  private String artefactId;
  private String version;

  public String getArtefactId() {
    return artefactId;
  }

  public KnownArtefactRequestDescriptionVM setArtefactId(String artefactId) {
    this.artefactId = artefactId;
    return this;
  }

  public String getVersion() {
    return version;
  }

  public KnownArtefactRequestDescriptionVM setVersion(String version) {
    this.version = version;
    return this;
  }
}
