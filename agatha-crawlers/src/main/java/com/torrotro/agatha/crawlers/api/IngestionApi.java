/*
 * Declares the calls a crawler makes to an ingestion service. These calls pull and acknowledge UM
 * messages, push messages, data, probe status and resource metrics, check which artefacts are
 * already known, and report log lines. Every call except shutdown can fail with IOException, so
 * callers must handle transport failure.
 */
package com.torrotro.agatha.crawlers.api;

import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.CrawlerResourcesMetrics;
import com.torrotro.impact.api.PluginRuntimeConfig;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

public interface IngestionApi {
    PullMessagesWithStreamingResponseVM pullUMMessage(String pluginId, String network) throws IOException;

    /**
     * This is the only call here that returns a PluginRuntimeConfig, so the reply to a metrics
     * push carries runtime configuration back to the crawler.
     */
    PluginRuntimeConfig pushCrawlerResourcesMetrics(CrawlerResourcesMetrics vm) throws IOException;

    void pushUMMessage(PushCrawlerUMMessagesRequestVM umMessageBatch) throws IOException;

    void ackUmMessages(AckUmMessagesVM ackUmMessagesVM) throws IOException;

    PushCrawlerUMDataResponseVM pushUMData(Map<String, Object> vm) throws IOException;

    /**
     * Takes the same kind of map as pushUMData, plus a Reader that supplies the data body as a
     * stream.
     */
    PushCrawlerUMDataResponseVM pushUMDataAsSource(Map<String, Object> vm, Reader dataStream) throws IOException;

    void pushProbeUmStatus(PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM) throws IOException;

    CheckWhichUMArtefactsAreKnownResponseVM checkWhichUMArtefactsAreKnown(CheckWhichUMArtefactsAreKnownRequestVM req) throws IOException;

    void reportCrawlerLog(ReportCrawlerLogMessageRequestVM req) throws IOException;

    void shutdown();
}
