/*
 * A factor of 1.0 leaves sleepMs unchanged when multiplied as in AbstractHttpCrawler.
 */
package com.torrotro.impact.api;

/**
 * Runtime settings of a plug-in, sent by the ingestion service.
 */
public class PluginRuntimeConfig {

  private double throttleFactor = 1d;

  public double getThrottleFactor() {
    return throttleFactor;
  }
}
