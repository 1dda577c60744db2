/*
 * Wraps an SLF4J logger so that each debug, info, warn and error call is written locally first and
 * then may be forwarded to the crawler's ingestion API through reportCrawlerLog. Instances come
 * only from the static getLogger factories, and each is tied to one crawler, from which the API
 * client and tenant id are read at every forwarding. Forwarding stays off until
 * setLogReportingEnabled(true) is called. Only levels within the threshold set by
 * setCurrentLogReportLevel, ERROR by default, are sent, tagged with the plugin, network and data
 * source ids given to setDataSourceDetails.
 */
package com.torrotro.agatha.logging;

import static org.slf4j.helpers.MessageFormatter.arrayFormat;

import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.impact.api.CrawlerConfig;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgathaLogger {

    private static final int MAX_LOG_CONTENT = 1024 * 1024;
    /**
     * Read on each forward rather than cached, so a client that the crawler returns later is
     * picked up; while the crawler returns a null client, forwarding is simply skipped.
     */
    private AbstractCrawler crawler;
    private Logger logger;
    private String pluginId = "N/A";
    private String networkId = "";
    private String dataSourceId = "N/A";
    private boolean isLogReportingEnabled = false;
    private CrawlerConfig.LogReportLevel currentLogReportLevel = CrawlerConfig.LogReportLevel.ERROR;

    private AgathaLogger(AbstractCrawler crawler, Class<?> loggerName) {
        this.crawler = crawler;
        this.logger = LoggerFactory.getLogger(loggerName);
    }
    private AgathaLogger(AbstractCrawler crawler, String loggerName) {
        this.crawler = crawler;
        this.logger = LoggerFactory.getLogger(loggerName);
    }

    public static AgathaLogger getLogger(AbstractCrawler crawler, Class<?> loggerName) {
        return new AgathaLogger(crawler, loggerName);
    }
    public static AgathaLogger getLogger(AbstractCrawler crawler, String loggerName) {
        return new AgathaLogger(crawler, loggerName);
    }

    // Sends the log line to the ingestion API when reporting is on and the level is within the configured threshold
    private void reportLogToApi(CrawlerConfig.LogReportLevel level, String content) {
        // A level passes only when its number is at most the threshold's number, so the numbering
        // in LogReportLevel decides which levels count as within the threshold.
        if (!isLogReportingEnabled || crawler.getIngestionApi() == null || level.getNumber() > currentLogReportLevel.getNumber()) {
            return;
        }
        try {
            crawler.getIngestionApi().reportCrawlerLog(new ReportCrawlerLogMessageRequestVM()
                    .setTenantId(crawler.getTenantId())
                    .setPluginId(pluginId)
                    .setNetworkId(networkId)
                    .setDataSourceId(dataSourceId)
                    .setLogLevel(level)
                    .setLogContent(content.length() > MAX_LOG_CONTENT ? content.substring(0, MAX_LOG_CONTENT) : content));
        } catch (IOException e) {
            // The unchecked wrap lets a reporting failure escape from debug, info, warn or error,
            // after the local log line has already been written.
            throw new IllegalStateException(e);
        }

    }
    /**
     * Until this is called, reports carry "N/A" for plugin and data source and an empty network
     * id.
     */
    public void setDataSourceDetails(String pluginId, String networkId, String dataSourceId) {
        this.pluginId = pluginId;
        this.networkId = networkId;
        this.dataSourceId = dataSourceId;
    }
    public void debug(String msg) {
        this.logger.debug(msg);
        this.reportLogToApi(CrawlerConfig.LogReportLevel.DEBUG, msg);
    }
    public void debug(String msg, Object... args) {
        this.logger.debug(msg, args);
        // arrayFormat applies the same {} substitution SLF4J uses, so the reported text matches
        // the local one; for example, "found {} items" with 3 becomes "found 3 items".
        this.reportLogToApi(CrawlerConfig.LogReportLevel.DEBUG, arrayFormat(msg, args).getMessage());
    }
    public void info(String msg) {
        this.logger.info(msg);
        this.reportLogToApi(CrawlerConfig.LogReportLevel.INFO, msg);
    }
    public void info(String msg, Object... args) {
        this.logger.info(msg, args);
        this.reportLogToApi(CrawlerConfig.LogReportLevel.INFO, arrayFormat(msg, args).getMessage());
    }
    public void warn(String msg) {
        this.logger.warn(msg);
        this.reportLogToApi(CrawlerConfig.LogReportLevel.WARNING, msg);
    }
    public void warn(String msg, Object... args) {
        this.logger.warn(msg, args);
        this.reportLogToApi(CrawlerConfig.LogReportLevel.WARNING, arrayFormat(msg, args).getMessage());
    }
    public void error(String msg) {
        this.logger.error(msg);
        this.reportLogToApi(CrawlerConfig.LogReportLevel.ERROR, msg);
    }
    public void error(String msg, Object... args) {
        this.logger.error(msg, args);
        this.reportLogToApi(CrawlerConfig.LogReportLevel.ERROR, arrayFormat(msg, args).getMessage());
    }
    public boolean isLogReportingEnabled() {
        return isLogReportingEnabled;
    }
    public AgathaLogger setLogReportingEnabled(boolean logReportingEnabled) {
        isLogReportingEnabled = logReportingEnabled;
        return this;
    }
    public CrawlerConfig.LogReportLevel getCurrentLogReportLevel() {
        return currentLogReportLevel;
    }
    public AgathaLogger setCurrentLogReportLevel(CrawlerConfig.LogReportLevel currentLogReportLevel) {
        this.currentLogReportLevel = currentLogReportLevel;
        return this;
    }
}
