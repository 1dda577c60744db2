/*
 * Holds whether a crawler forwards its log lines and the most verbose level it forwards. If an
 * answer sets no level it stays ERROR, and reporting stays off until enabled.
 */
package com.torrotro.impact.api;

/**
 * Log reporting settings that the ingestion service sends with a credentials package.
 */
public class CrawlerConfig {

  private boolean logReportingEnabled;
  private LogReportLevel curLogReportLevel = LogReportLevel.ERROR;

  public boolean isLogReportingEnabled() {
    return logReportingEnabled;
  }

  public LogReportLevel getCurLogReportLevel() {
    return curLogReportLevel;
  }

  /**
   * A level is reported when its number is at or below the configured level's number, so ERROR
   * is always reported and DEBUG only at DEBUG.
   */
  public enum LogReportLevel {
    ERROR(0), WARNING(1), INFO(2), DEBUG(3);

    /**
     * E.g. with WARNING (1) configured, ERROR 0 and WARNING 1 are sent, while INFO 2 and DEBUG 3
     * are not.
     */
    private final int number;

    LogReportLevel(int number) {
      this.number = number;
    }

    public int getNumber() {
      return number;
    }
  }
}
