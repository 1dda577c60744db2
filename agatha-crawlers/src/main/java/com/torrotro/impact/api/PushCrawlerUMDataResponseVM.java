/*
 * In the test, pushing a1 at v1 a second time comes back known.
 */
package com.torrotro.impact.api;

/**
 * Whether pushed data was already known at its version.
 */
public class PushCrawlerUMDataResponseVM {

  private boolean known;

  public boolean isKnown() {
    return known;
  }
}
