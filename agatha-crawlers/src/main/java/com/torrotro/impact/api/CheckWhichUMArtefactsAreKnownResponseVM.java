/*
 * Answer to the known-artefacts check; the list starts empty, so an answer without artefacts reads
 * as an empty list.
 */
package com.torrotro.impact.api;

import java.util.ArrayList;
import java.util.List;

public class CheckWhichUMArtefactsAreKnownResponseVM {

  private List<ArtefactIsKnownVM> artefacts = new ArrayList<>();

  public List<ArtefactIsKnownVM> getArtefacts() {
    return artefacts;
  }
}
