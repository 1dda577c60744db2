/*
 * Runs each crawler job end to end against stub services. Every test calls start, which launches
 * an ingestion stub and a data-source stub on free ports, points the agatha settings at them and
 * builds a TestCrawler. TestCrawler stops its loop once a poll comes back empty, records each
 * crawled message and takes its crawl outcome from onCrawl. Tests drive run or executeSingleLoop,
 * then check the ingestion stub's queue, handed-out set, dead letters, probes, artefacts and logs.
 */
package com.torrotro.agatha.crawlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.logging.AgathaLogger;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerConfig;
import com.torrotro.impact.api.CrawlerCredentialsDTO.CredentialsWrapper;
import com.torrotro.impact.api.CrawlerJobMetadata;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.CrawlerResourcesMetrics;
import com.torrotro.impact.api.DataSourceDetails;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.KnownArtefactRequestDescriptionVM;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.datasource.DataSourceStub;
import stubs.ingestion.IngestionServiceStub;

/**
 * Each job of the library, through a small crawler and IngestionApiRestImpl, against the
 * ingestion service and data source stand-ins.
 */
public class CrawlerJobsTest {

    /**
     * A fresh folder per test, which the data-source stub serves files from.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced by start; a test that calls start twice stops the earlier stubs first.
     */
    private IngestionServiceStub ingestion;
    private DataSourceStub dataSource;

    @After
    public void stopStubs() {
        ingestion.stop();
        dataSource.stop();
    }

    @Test
    public void crawlLoopPollsCrawlsWithTheFirstCredentialAndAcks() throws Exception {
        // One crawl message for data source ds with no failures; 100 requests a minute keeps the
        // rate limit out of the way.
        TestCrawler crawler = start(100, "{'crawlerMaxRetry': 1}", message("ds", null, 0));
        crawler.onCrawl = job -> {
            assertEquals(200, crawler.fetch("data.json"));
            return CrawlerJobResult.success();
        };
        // Loops until pollWorkQueue comes back empty, where TestCrawler calls stop.
        crawler.run();
        assertEquals(1, crawler.crawled.size());
        assertEquals("reader1", crawler.getUsername());
        // An acknowledged job leaves no queued and no handed-out copy.
        assertTrue(ingestion.getQueue().isEmpty());
        assertTrue(ingestion.getHandedOut().isEmpty());
    }

    @Test
    public void failedJobIsRetriedWithItsCountAndDelayThenBuriedPastTheMaximum() throws Exception {
        TestCrawler crawler = start(100, "{'crawlerMaxRetry': 1, 'crawlerRetryDelayMin': 5}", message("ds", null, 1));
        crawler.onCrawl = job -> CrawlerJobResult.fail("boom");
        crawler.executeSingleLoop();
        JsonNode retried = ingestion.getQueue().get(0).get("message").get("metadata");
        assertEquals(2, retried.get("failures").asInt());
        assertEquals("boom", retried.get("errorMessage").asText());
        // A 5-minute delay puts delayUntil about 300_000 ms ahead; comparing against 4 minutes
        // leaves slack for the time the loop took.
        assertTrue(retried.get("delayUntil").asLong() > System.currentTimeMillis() + 4 * 60_000);
        crawler.executeSingleLoop();
        assertEquals("not handed out before its delay", 1, crawler.crawled.size());

        // With no delay, the retried copy is handed out at once, so run crawls it a second time.
        crawler = start(100, "{'crawlerMaxRetry': 1, 'crawlerRetryDelayMin': 0}", message("ds", null, 1));
        crawler.onCrawl = job -> CrawlerJobResult.fail("boom");
        crawler.run();
        assertEquals(2, crawler.crawled.size());
        // The second failure buries the message, which keeps the count of 2 it was handed out
        // with.
        assertEquals(2, ingestion.getDeadLetters().get(0).get("message").get("metadata").get("failures").asInt());
        assertTrue(ingestion.getQueue().isEmpty());
        assertTrue(ingestion.getHandedOut().isEmpty());
    }

    @Test
    public void messageWithoutCredentialsIsRetriedOrBuriedAndNeverCrawled() throws Exception {
        // The seed holds credentials only for ds, so neither message has any; failures 0 and 2 sit
        // on either side of crawlerMaxRetry 1 and take the two paths.
        TestCrawler crawler = start(100, "{'crawlerMaxRetry': 1}", message("no-credentials", null, 0), message("no-credentials", null, 2));
        crawler.run();
        assertTrue(crawler.crawled.isEmpty());
        assertEquals(1, ingestion.getDeadLetters().size());
        assertEquals(2, ingestion.getDeadLetters().get(0).get("message").get("metadata").get("failures").asInt());
        // The message that arrived with 0 goes back to the queue counted as one failure.
        assertEquals(1, ingestion.getQueue().get(0).get("message").get("metadata").get("failures").asInt());
    }

    @Test
    public void probeMessageProbesEachCredentialOnce() throws Exception {
        TestCrawler crawler = start(100, "{}", message("ds", "probe-1", 0));
        crawler.executeSingleLoop();
        JsonNode probe = ingestion.getProbes().get(0);
        assertEquals("probe-1", probe.get("probeId").asText());
        // TestCrawler.probe reports the user name in force, so this list shows each credential
        // probed once, in the package's order.
        assertEquals(Arrays.asList("reader1", "reader2"), probe.get("probeStatus").findValuesAsText("username"));
        assertTrue(crawler.crawled.isEmpty());
        assertTrue(ingestion.getHandedOut().isEmpty());
    }

    @Test
    public void pushesDataAndStreamsAndSkipsWhatIsKnown() throws Exception {
        TestCrawler crawler = start(100, "{}");
        // Built from message(), which supplies tenant-1, test-plugin, data source ds and run
        // timestamp 1.
        BaseCrawlerMessage message = crawler.generateNewMessage(BaseCrawlerMessage.class, message());
        assertTrue(crawler.decideToContinueBeforeCrawling(message, "v1", "a1", DataSourceTypeEnum.TICKET));
        // Asking before crawling stores nothing.
        assertTrue(ingestion.getArtefacts().isEmpty());
        assertTrue(crawler.sendCrawledDataAndDecideToContinue(message, Collections.singletonMap("id", 1), DataSourceTypeEnum.TICKET, "a1", "v1"));
        assertFalse(crawler.sendCrawledDataAndDecideToContinue(message, Collections.singletonMap("id", 1), DataSourceTypeEnum.TICKET, "a1", "v1"));
        // Once a1 is held at v1, only a new version such as v2 is worth crawling.
        assertFalse(crawler.decideToContinueBeforeCrawling(message, "v1", "a1", DataSourceTypeEnum.TICKET));
        assertTrue(crawler.decideToContinueBeforeCrawling(message, "v2", "a1", DataSourceTypeEnum.TICKET));
        // The emoji is a surrogate pair, which CrawlerInputStream must keep whole across its
        // chunked reads.
        assertTrue(crawler.sendCrawledDataStreamAndDecideToContinue(message, "head", new StringReader("raw \uD83D\uDE00 content"), DataSourceTypeEnum.TICKET, "a2", "v1"));
        // Keyed by tenant, data source type, plug-in, data source and artefact id, joined by
        // slashes.
        JsonNode streamed = ingestion.getArtefacts().get("tenant-1/TICKET/test-plugin/ds/a2");
        assertEquals("head", streamed.get("data").asText());
        assertEquals("raw \uD83D\uDE00 content", streamed.get("content").asText());
        // a1 was pushed at v1 and a3 never, so the map answers TRUE and FALSE.
        Map<String, Boolean> known = crawler.getKnownArtefacts(Arrays.asList(new KnownArtefactRequestDescriptionVM().setArtefactId("a1").setVersion("v1"),
                new KnownArtefactRequestDescriptionVM().setArtefactId("a3").setVersion("v1")), "ds", DataSourceTypeEnum.TICKET);
        assertEquals(Boolean.TRUE, known.get("a1"));
        assertEquals(Boolean.FALSE, known.get("a3"));
    }

    @Test
    public void newTaskMessageComesBackAsItsOwnClass() throws Exception {
        TestCrawler crawler = start(100, "{}");
        TaskMessage task = crawler.generateNewMessage(TaskMessage.class, message());
        // Queues the subclass instance; the class name written by @JsonTypeInfo lets the poll
        // rebuild it.
        crawler.sendCrawlerTaskMessage(task);
        crawler.executeSingleLoop();
        assertEquals(TaskMessage.class, crawler.crawled.get(0).getClass());
        assertEquals("ds", crawler.crawled.get(0).getDataSourceDetails().getDataSourceId());
    }

    @Test
    public void rateLimitBlocksTheCredentialRequeuesAcksAndSleepsWhenNoneIsLeft() throws Exception {
        // One request a minute per credential, so the job's second fetch fails and the job reports
        // a CrawlerWorkException with message 429.
        TestCrawler crawler = start(1, "{}", message("ds", null, 0));
        crawler.onCrawl = job -> crawler.fetch("data.json") == 200 && crawler.fetch("data.json") == 200
                ? CrawlerJobResult.success() : crawler.handleCrawlerException(job, new CrawlerWorkException("429"));
        crawler.executeSingleLoop();
        assertEquals(Boolean.TRUE, crawler.blocked.getIfPresent(new CredentialsWrapper().setUsername("reader1").setPassword("pass1")));
        // Requeued without counting a failure.
        assertEquals(0, ingestion.getQueue().get(0).get("message").get("metadata").get("failures").asInt());
        assertTrue(ingestion.getHandedOut().isEmpty());
        long started = System.currentTimeMillis();
        // The requeued job hits the same limit with reader2; with both credentials blocked, the
        // loop sleeps for waitDurationForRateLimit.
        crawler.executeSingleLoop();
        assertTrue("sleeps once both credentials are blocked", System.currentTimeMillis() - started >= crawler.waitDurationForRateLimit());
        assertEquals(2, crawler.blocked.size());
        assertEquals(1, ingestion.getQueue().size());
        assertTrue(ingestion.getHandedOut().isEmpty());
    }

    @Test
    public void httpClientSendsBasicOrTokenCredentialsAndIsThrottled() throws Exception {
        // crawlerSleepMs 100 times the factor 3.0 that the stub gives test-plugin makes each
        // request wait at least 300 ms.
        TestCrawler crawler = start(100, "{'crawlerSleepMs': 100}", message("ds", null, 0));
        // Set before the loop; the interceptor reads the factor on each request.
        crawler.setThrottleFactor(crawler.getIngestionApi().pushCrawlerResourcesMetrics(new CrawlerResourcesMetrics().setPluginId("test-plugin")).getThrottleFactor());
        crawler.onCrawl = job -> {
            long started = System.currentTimeMillis();
            assertEquals(200, crawler.fetch("data.json"));
            assertTrue(System.currentTimeMillis() - started >= 300);
            return CrawlerJobResult.success();
        };
        crawler.executeSingleLoop();
        assertEquals(1, crawler.crawled.size());

        // Built by hand rather than by start, so the endpoint is set directly and
        // initOrUpdateClient must be called to get a client.
        TestCrawler tokenCrawler = new TestCrawler(AuthenticationTypes.TOKEN);
        tokenCrawler.setCredentials("bot", "token-1");
        tokenCrawler.endpoint = new URL("http://localhost:" + dataSource.getPort());
        tokenCrawler.initOrUpdateClient();
        assertEquals(200, tokenCrawler.fetch("data.json"));
        // Only after the rebuild does the client send token-2, which the stub refuses with 401.
        tokenCrawler.setCredentials("bot", "token-2");
        tokenCrawler.initOrUpdateClient();
        assertEquals(401, tokenCrawler.fetch("data.json"));
    }

    @Test
    public void reportsLogsAtTheConfiguredLevelCutToOneMebibyte() throws Exception {
        TestCrawler crawler = start(100, "{}", message("ds", null, 0));
        // With ds's crawler config at INFO, a clean loop reports INFO lines only.
        crawler.executeSingleLoop();
        assertEquals(Collections.singletonList("INFO"), ingestion.getLogs().stream().map(log -> log.get("logLevel").asText()).distinct().collect(Collectors.toList()));

        AgathaLogger logger = AgathaLogger.getLogger(crawler, "test").setLogReportingEnabled(true).setCurrentLogReportLevel(CrawlerConfig.LogReportLevel.WARNING);
        int before = ingestion.getLogs().size();
        logger.info("not reported");
        logger.debug("not reported");
        logger.warn("reported {}", 1);
        // A two-mebibyte line, to check that reported content is cut.
        logger.error(String.join("", Collections.nCopies(2 * 1024 * 1024, "x")));
        logger.setLogReportingEnabled(false).error("not reported");
        List<JsonNode> reported = ingestion.getLogs().subList(before, ingestion.getLogs().size());
        assertEquals(2, reported.size());
        assertEquals("reported 1", reported.get(0).get("logContent").asText());
        assertEquals(1024 * 1024, reported.get(1).get("logContent").asText().length());
    }

    @Test
    public void pushesResourcesMetricsAndShutsTheClientDown() throws Exception {
        TestCrawler crawler = start(100, "{}");
        assertEquals(3.0, crawler.getIngestionApi().pushCrawlerResourcesMetrics(new CrawlerResourcesMetrics()
                .setPluginId("test-plugin").setTenantId("tenant-1").setNetworkId("network-1")).getThrottleFactor(), 0);
        // Actor system threads carry its name as a prefix; at least one must be running after the
        // first ingestion call.
        List<Thread> clientThreads = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("ingestion-http-client")).collect(Collectors.toList());
        assertFalse(clientThreads.isEmpty());
        // Shutdown must end every such thread, each given up to 10 seconds, which is what lets the
        // JVM exit.
        crawler.getIngestionApi().shutdown();
        for (Thread thread : clientThreads) {
            thread.join(10_000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void helpersRotateCredentialsAndBuildIdsDatesAndFilters() throws Exception {
        TestCrawler crawler = start(100, "{'crawlMaxYearsBack': 5}", message("ds", null, 0));
        crawler.executeSingleLoop();
        // The values come from the paths entry of ds's credentials in the seed.
        assertEquals(Arrays.asList("data.json"), crawler.getFilterValues("paths"));
        assertTrue(crawler.getFilterValues("other").isEmpty());
        // reader1 is in use after the loop, so the id joins user name, id and the null version
        // with slashes.
        assertEquals("reader1/a/null", crawler.generateDataId("a", null));
        List<CredentialsWrapper> three = Arrays.asList(new CredentialsWrapper().setUsername("u1"), new CredentialsWrapper().setUsername("u2"), new CredentialsWrapper().setUsername("u3"));
        List<String> used = new ArrayList<>();
        // Each switch moves one place on and wraps after the last, giving u2, u3, u1, u2.
        for (int i = 0; i < 4; i++) {
            crawler.switchCredentials(three);
            used.add(crawler.getUsername());
        }
        assertEquals(Arrays.asList("u2", "u3", "u1", "u2"), used);
        // 5 * 365 days in milliseconds is 157_680_000_000; the two-day tolerance covers leap days.
        long fiveYears = 5 * 365L * 24 * 3600 * 1000;
        assertEquals(System.currentTimeMillis() - fiveYears, crawler.getOldestValidDate().getTime(), 2 * 24 * 3600 * 1000);
    }

    /**
     * Starts the stand-ins with the given messages and -Dagatha settings (JSON with ' for "), and
     * a crawler for them. The data source allows maxRequests requests a minute for each credential.
     */
    private TestCrawler start(int maxRequests, String settings, String... messages) throws IOException {
        // Stops stubs left by an earlier start in the same test, freeing their ports and threads.
        if (ingestion != null) {
            stopStubs();
        }
        // Clears every agatha.* property so settings from an earlier start do not carry over.
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("agatha.")).forEach(System::clearProperty);
        Files.write(folder.getRoot().toPath().resolve("data.json"), "{\"id\": 1}".getBytes());
        // Port 0 asks for a free port, which is read back through getPort.
        dataSource = new DataSourceStub(0, folder.getRoot().toPath(), maxRequests, 60, "reader1:pass1", "reader2:pass2", "token-1");
        // Seed: the credentials package for ds with endpoint, path filter, two logins and INFO log
        // reporting; runtime factor 3.0 for test-plugin; and the queued messages.
        String seed = "{'credentials': {'ds': {'endpoint': 'http://localhost:" + dataSource.getPort() + "', 'paths': {'filter': ['data.json']},"
                + " 'credentials': [{'username': 'reader1', 'password': 'pass1'}, {'username': 'reader2', 'password': 'pass2'}],"
                + " 'crawlerConfig': {'logReportingEnabled': true, 'curLogReportLevel': 'INFO'}}},"
                + " 'runtimeConfig': {'test-plugin': {'throttleFactor': 3.0}}, 'messages': [" + String.join(",", messages) + "]}";
        // Every ' becomes ", so no value in the seed may itself contain a quote.
        ingestion = new IngestionServiceStub(0, new ObjectMapper().readTree(seed.replace('\'', '"')));
        System.setProperty("agatha.ingestionUrl", "http://localhost:" + ingestion.getPort());
        // Each top-level key becomes agatha.KEY with its value as text, e.g. 'crawlerMaxRetry': 1
        // gives agatha.crawlerMaxRetry=1.
        new ObjectMapper().readTree(settings.replace('\'', '"')).fields().forEachRemaining(setting ->
                System.setProperty("agatha." + setting.getKey(), setting.getValue().asText()));
        // Without this, the cached configuration would keep the previous properties.
        ConfigFactory.invalidateCaches();
        return new TestCrawler(AuthenticationTypes.BASIC);
    }

    private static String message(String dataSourceId, String probeId, int failures) {
        return ("{'tenantId': 'tenant-1', 'pluginId': 'test-plugin', 'networkId': 'network-1', 'dataSourceId': '" + dataSourceId + "', 'messages': ["
                + "{'@class': 'com.torrotro.impact.api.BaseCrawlerMessage', 'tenantId': 'tenant-1', 'pluginId': 'test-plugin', 'probeId': " + (probeId == null ? "null" : "'" + probeId + "'")
                + ", 'metadata': {'failures': " + failures + "}, 'dataSourceDetails': {'dataSourceId': '" + dataSourceId + "', 'networkId': 'network-1'}}]}");
    }

    private static BaseCrawlerMessage message() {
        return new BaseCrawlerMessage().setTenantId("tenant-1").setPluginId("test-plugin").setMetadata(new CrawlerJobMetadata().setRunTimestamp(1L))
                .setDataSourceDetails(new DataSourceDetails().setDataSourceId("ds").setNetworkId("network-1"));
    }

    public static class TaskMessage extends BaseCrawlerMessage {
    }

    /**
     * Records each crawled message, takes its crawl outcome from onCrawl and keeps blocked
     * credentials in an unbounded cache without expiry.
     */
    static class TestCrawler extends AbstractHttpCrawlerRateLimited {
        final Cache<CredentialsWrapper, Boolean> blocked = CacheBuilder.newBuilder().build();
        final List<BaseCrawlerMessage> crawled = new ArrayList<>();
        Function<CrawlerJobWrapper, CrawlerJobResult> onCrawl = job -> CrawlerJobResult.success();

        TestCrawler(AuthenticationTypes authenticationType) {
            super("test-plugin", authenticationType);
        }

        @Override
        protected Optional<CrawlerMessageWithCredentials> pollWorkQueue() {
            // An empty poll stops the crawler, so run returns once the queue has nothing to hand
            // out.
            Optional<CrawlerMessageWithCredentials> polled = super.pollWorkQueue();
            if (!polled.isPresent()) {
                stop();
            }
            return polled;
        }

        @Override
        protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
            // Recorded before onCrawl runs, so failing jobs are counted too.
            crawled.add(crawlerJob.getMessage());
            return onCrawl.apply(crawlerJob);
        }

        @Override
        protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob) {
            return new ProbeResultMetadataVM().setUsername(getUsername()).setSuccess(true);
        }

        @Override
        public Cache<CredentialsWrapper, Boolean> getBlockedCredentials() {
            return blocked;
        }

        @Override
        public long waitDurationForRateLimit() {
            return 300;
        }

        /**
         * Requests a path relative to the endpoint through the crawler's own client, so throttling
         * and authorization apply; returns the status code.
         */
        int fetch(String path) {
            try {
                Response response = getClient().newCall(new Request.Builder().url(new URL(getEndpoint(), path)).build()).execute();
                // Closes the body to release the connection, since only the code is needed.
                response.body().close();
                return response.code();
            } catch (IOException e) {
                // Unchecked so that fetch can be called inside onCrawl lambdas, which cannot throw
                // IOException.
                throw new UncheckedIOException(e);
            }
        }
    }
}
