/*
 * Travels inside each message's JSON, so a job's retry state survives requeuing; the setters
 * return this for chaining.
 */
package com.torrotro.impact.api;

/**
 * State of a crawl job across its runs; delayUntil is in epoch milliseconds.
 */
public class CrawlerJobMetadata {

  /**
   * Count of failed runs; in the test, a failed message handed out with 1 comes back to the queue
   * with 2.
   */
  private int failures;
  private String errorMessage;
  /**
   * Boxed, so it stays null until a retry sets it; with crawlerRetryDelayMin 5 the test sees it
   * set more than four minutes ahead.
   */
  private Long delayUntil;
  private boolean incremental;
  private Long runTimestamp;

  public int getFailures() {
    return failures;
  }

  public CrawlerJobMetadata setFailures(int failures) {
    this.failures = failures;
    return this;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public CrawlerJobMetadata setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  public Long getDelayUntil() {
    return delayUntil;
  }

  public CrawlerJobMetadata setDelayUntil(Long delayUntil) {
    this.delayUntil = delayUntil;
    return this;
  }

  public boolean isIncremental() {
    return incremental;
  }

  public CrawlerJobMetadata setIncremental(boolean incremental) {
    this.incremental = incremental;
    return this;
  }

  public Long getRunTimestamp() {
    return runTimestamp;
  }

  public CrawlerJobMetadata setRunTimestamp(Long runTimestamp) {
    this.runTimestamp = runTimestamp;
    return this;
  }
}
