/*
 * Adapts the IngestionApi calls to JSON POST requests against the ingestion service. Each method
 * serializes its request object with the shared ObjectMapper, builds the URL through
 * IngestionHttpClient.ingestionUrl and sends it with the per-instance IngestionHttpClient. Calls
 * that return a value read the whole reply and parse it into the expected type, while the void
 * calls ignore the reply body. pushUMDataAsSource is the one call that streams its body instead of
 * sending a fixed byte array.
 */
package com.torrotro.agatha.crawlers.api;

import static akka.http.javadsl.model.ContentTypes.APPLICATION_JSON;
import static com.torrotro.agatha.crawlers.api.IngestionHttpClient.ingestionUrl;

import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpEntity;
import akka.http.javadsl.model.HttpRequest;
import akka.stream.javadsl.StreamConverters;
import akka.util.ByteString;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.CrawlerInputStream;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.CrawlerResourcesMetrics;
import com.torrotro.impact.api.PluginRuntimeConfig;
import com.torrotro.impact.api.PullMessagesWithStreamingRequestVM;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.ReportCrawlerLogMessageRequestVM;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

public class IngestionApiRestImpl implements IngestionApi {

    /**
     * Used both to write request bodies and to read replies, so its configuration decides the JSON
     * format in both directions.
     */
    private final ObjectMapper mapper;
    private final IngestionHttpClient httpClient;

    /**
     * Each instance creates its own IngestionHttpClient, but all instances share the static
     * shutdown call.
     */
    public IngestionApiRestImpl(ObjectMapper mapper) {
        this.mapper = mapper;
        httpClient = new IngestionHttpClient();
    }

    public PullMessagesWithStreamingResponseVM pullUMMessage(String pluginId, String network) throws IOException {
        // Callers supply only the plugin and network; N is fixed at 1 and the tenant id always
        // comes from AgathaConfiguration.
        PullMessagesWithStreamingRequestVM vm = new PullMessagesWithStreamingRequestVM()
                .setN(1)
                .setPluginId(pluginId)
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(network);

        HttpRequest httpRequest = HttpRequest.POST(ingestionUrl("/api/crawler/pull-um-messages"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(vm));

        // Blocks until the whole response body is read; the reply is parsed as UTF-8 JSON.
        ByteString byteString = httpClient.syncRequest(httpRequest);
        // A malformed or unexpected reply surfaces as a Jackson exception, which is an
        // IOException, matching the interface contract.
        return mapper.readValue(byteString.utf8String(), PullMessagesWithStreamingResponseVM.class);
    }

    public PluginRuntimeConfig pushCrawlerResourcesMetrics(CrawlerResourcesMetrics vm) throws IOException {
        // The metrics push also acts as a fetch: the reply is parsed into the runtime
        // configuration the caller receives.
        HttpRequest httpRequest = HttpRequest.POST(ingestionUrl("/api/crawler/resources/metrics"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(vm));

        ByteString byteString = httpClient.syncRequest(httpRequest);
        return mapper.readValue(byteString.utf8String(), PluginRuntimeConfig.class);
    }

    public void pushUMMessage(PushCrawlerUMMessagesRequestVM umMessageBatch) throws IOException {
        // writeValueAsBytes produces UTF-8 JSON, so the body matches the APPLICATION_JSON content
        // type without any extra encoding step.
        HttpRequest httpRequest = HttpRequest.POST(ingestionUrl("/api/crawler/push-um-messages"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(umMessageBatch));

        // The response body is not parsed here, so these fire-and-forget calls return nothing to
        // the caller.
        httpClient.syncRequestReturnsResponse(httpRequest);
    }

    /**
     * Acknowledgements go to their own path; the return value of syncRequestReturnsResponse is
     * dropped, so only an exception signals a problem.
     */
    public void ackUmMessages(AckUmMessagesVM ackUmMessagesVM) throws IOException {
        HttpRequest httpRequest = HttpRequest.POST(ingestionUrl("/api/crawler/ack-um-messages"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(ackUmMessagesVM));

        httpClient.syncRequestReturnsResponse(httpRequest);
    }

    /**
     * Posts to the same path as pushUMDataAsSource, but the whole map is held in memory and sent
     * as one fixed-length byte array.
     */
    public PushCrawlerUMDataResponseVM pushUMData(Map<String, Object> vm) throws IOException {
        HttpRequest httpRequest = HttpRequest
                .POST(ingestionUrl("/api/crawler/push-um-data-with-streaming"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(vm));
        ByteString byteString = httpClient.syncRequest(httpRequest);
        return mapper.readValue(byteString.utf8String(), PushCrawlerUMDataResponseVM.class);
    }

    /**
     * Suits payloads too large to buffer, since the reader's content never becomes a single byte
     * array here.
     */
    public PushCrawlerUMDataResponseVM pushUMDataAsSource(Map<String, Object> vm, Reader dataStream) throws IOException {
        // The map is serialized up front so only the reader's content is streamed; the reader is
        // consumed once the request body is pulled, so it cannot be reused for a retry.
        String json = mapper.writeValueAsString(vm);
        // The body is streamed in chunks from the serialized payload together with the reader's content
        HttpEntity.Chunked chunked = HttpEntities.create(APPLICATION_JSON, StreamConverters.fromInputStream(() -> new CrawlerInputStream(json, dataStream)));

        // The content type is carried by the chunked entity, so withEntity needs no separate type
        // argument.
        HttpRequest httpRequest = HttpRequest
                .POST(ingestionUrl("/api/crawler/push-um-data-with-streaming"))
                .withEntity(chunked);

        // The lambda given to fromInputStream runs only when the request body is materialized
        // during sending, so the CrawlerInputStream is created here rather than when the entity is
        // built.
        ByteString byteString = httpClient.syncRequest(httpRequest);
        return mapper.readValue(byteString.utf8String(), PushCrawlerUMDataResponseVM.class);
    }

    public void pushProbeUmStatus(PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM) throws IOException {
        HttpRequest httpRequest = HttpRequest.POST(ingestionUrl("/api/crawler/push-probe-um-status"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(pushProbeUMStatusRequestVM));

        httpClient.syncRequestReturnsResponse(httpRequest);
    }

    @Override
    public CheckWhichUMArtefactsAreKnownResponseVM checkWhichUMArtefactsAreKnown(CheckWhichUMArtefactsAreKnownRequestVM req) throws IOException {
        // Unlike the push calls, this query needs the parsed reply, so it uses syncRequest and
        // returns the response object.
        HttpRequest httpRequest = HttpRequest.POST(ingestionUrl("/api/crawler/check-which-um-artefacts-are-known"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(req));

        ByteString byteString = httpClient.syncRequest(httpRequest);
        return mapper.readValue(byteString.utf8String(), CheckWhichUMArtefactsAreKnownResponseVM.class);
    }

    @Override
    public void reportCrawlerLog(ReportCrawlerLogMessageRequestVM req) throws IOException {
        // Log reports follow the same fire-and-forget path as the message pushes, with no reply
        // returned to the caller.
        HttpRequest httpRequest = HttpRequest.POST(ingestionUrl("/api/crawler/report-crawler-log"))
                .withEntity(APPLICATION_JSON, mapper.writeValueAsBytes(req));

        httpClient.syncRequestReturnsResponse(httpRequest);
    }

    @Override
    public void shutdown() {
        // Shutdown is static on IngestionHttpClient, so it affects every IngestionApiRestImpl
        // instance, not only this one.
        IngestionHttpClient.shutdown();
    }
}
