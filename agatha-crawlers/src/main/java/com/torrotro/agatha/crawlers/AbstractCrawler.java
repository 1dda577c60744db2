/*
 * Runs a worker loop that pulls one crawl message at a time from the ingestion API and wraps it
 * with its credentials package. For each message it parses the endpoint, picks the next
 * credentials round-robin, rebuilds the client through the subclass, and then either probes or
 * crawls. A successful job is acknowledged. A failed job is re-queued with a delay, or sent to the
 * dead-letter queue once its failure count exceeds the configured maximum. Subclasses supply
 * client setup, crawling and probing, and call the public helpers to push crawled data and learn
 * from the ingestion API whether an artefact is already known.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.api.IngestionApiRestImpl;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.logging.AgathaLogger;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.ArtefactIsKnownVM;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CrawlerCredentialsDTO;
import com.torrotro.impact.api.CrawlerJobMetadata;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.CrawlerProbeResultVM;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.DedupeData;
import com.torrotro.impact.api.KnownArtefactRequestDescriptionVM;
import com.torrotro.impact.api.PerformaceStats;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.api.PullMessagesWithStreamingResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.MDC;

/**
 * C is the client type returned by getClient, and M is the message type taken by the data-pushing
 * helpers. Each instance keeps mutable per-job state (credentials, endpoint, username, client), so
 * one instance serves one thread's loop.
 */
public abstract class AbstractCrawler<C, M extends BaseCrawlerMessage, R extends Closeable> implements Runnable {

    private AgathaLogger logger = AgathaLogger.getLogger(this, AbstractCrawler.class);

    /**
     * Checked once per loop iteration in run; stop() clears it, so the current iteration finishes
     * before shutdown() is called.
     */
    protected final AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Set to true by the rate-limited subclass only while it sleeps because every credential is
     * blocked.
     */
    protected final AtomicBoolean shouldBlockAllThreads = new AtomicBoolean(false);
    private final String pluginId;

    private final String tenantId;
    /**
     * Position of the credentials entry to use on the next switchCredentials call; it wraps to 0
     * when it reaches the list size.
     */
    private int currentCredentialsIndex;
    protected final ObjectMapper mapper;
    private final int yearsBack;
    int sleepMs;
    int retryDelayMin;

    protected C client;
    R remoteSource;

    protected CrawlerCredentialsDTO crawlerCredentialsPackage;
    protected URL endpoint;
    protected String username;
    private String networkId;
    String passwordOrToken;

    double throttleFactor = 1d;
    /**
     * Holds the delay time of the most recent successful retry scheduling.
     */
    protected Date retryQueueDelayedUntil;

    private final IngestionApi ingestionApi;

    /**
     * The configuration values are read once here, so later configuration changes do not reach an
     * existing crawler. The mapper is built before the ingestion API so the provider receives the
     * same mapper. createMapper runs inside this constructor, before any subclass field
     * initialisers.
     */
    public AbstractCrawler(String pluginId, Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        this.pluginId = pluginId;
        networkId = AgathaConfiguration.getNetworkId();
        tenantId = AgathaConfiguration.getTenantId();
        yearsBack = AgathaConfiguration.getCrawlMaxYearsBack();
        sleepMs = AgathaConfiguration.getCrawlerSleepMs();
        retryDelayMin = AgathaConfiguration.getCrawlerRetryDelayMin();
        mapper = createMapper();
        this.ingestionApi = ingestionApiProvider.apply(mapper);
    }

    public AbstractCrawler(String pluginId) {
        // Defaults to the REST implementation, constructed with the mapper.
        this(pluginId, IngestionApiRestImpl::new);
    }

    protected ObjectMapper createMapper() {
        ObjectMapper created = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields in API payloads do not fail
        // deserialization.
        created.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return created;
    }

    void setCredentials(String username, String passwordOrToken) {
        this.username = username;
        this.passwordOrToken = passwordOrToken;
    }

    public void setThrottleFactor(double throttleFactor) {
        this.throttleFactor = throttleFactor;
    }

    /**
     * Round-robin selection that resets the index when it is past the end, for example after the
     * list has shrunk. With 3 credentials and the index at 3: it resets to 0, uses the first
     * entry, and leaves the index at 1. An empty list makes get(0) throw, so callers check for
     * emptiness first.
     */
    protected void switchCredentials(List<CrawlerCredentialsDTO.CredentialsWrapper> credentialsList) {
        this.currentCredentialsIndex = this.currentCredentialsIndex >= credentialsList.size() ? 0 : this.currentCredentialsIndex;
        CrawlerCredentialsDTO.CredentialsWrapper credentials = credentialsList.get(this.currentCredentialsIndex);
        setCredentials(credentials.getUsername(), credentials.getPassword());
        ++this.currentCredentialsIndex;
    }

    /**
     * Base behaviour turns the exception into a failed result carrying its message; the
     * rate-limited subclass overrides this.
     */
    protected CrawlerJobResult handleCrawlerException(CrawlerJobWrapper crawlerJob, CrawlerWorkException e) {
        return CrawlerJobResult.fail(e.getMessage());
    }

    /*
     * Descriptions:
     * CrawlerJobResult can be
     * - SUCCESS
     * - FAIL with message
     * - null in case of rate limit (crawl job will be sent to task queue again)
     */
    @Override
    public void run() {
        // Tags log lines with the thread name; execute later extends this value with job
        // identifiers.
        MDC.put("crawlerName", Thread.currentThread().getName());
        while (isRunning.get()) {
            executeSingleLoop();
        }

        shutdown();
    }

    /**
     * Polls once and processes at most one job. An empty poll returns at once. Every exception is
     * logged and swallowed so the run loop keeps going.
     */
    protected void executeSingleLoop() {
        Optional<CrawlerJobWrapper> crawlerJob = Optional.empty();
        try {
            Optional<CrawlerMessageWithCredentials> pollResponse = pollWorkQueue();
            if (!pollResponse.isPresent()) return;

            // Empty when the message had no usable credentials; in that case it has already been
            // routed to retry or to the dead-letter queue.
            crawlerJob = handlePollResponse(pollResponse.get());
            if (crawlerJob.isPresent()) {
                handleValidMessage(crawlerJob.get());
            }
        } catch (CrawlerWorkException e) {
            if (crawlerJob.isPresent()) {
                logger.error("Error while processing job [{}]: {}", crawlerJob.get(), e);
            } else {
                logger.error("Severe error: {}", e);
            }
        } catch (Exception e) {
            // Logging is itself guarded so that a failure inside the logger cannot escape the
            // loop.
            try {
                logger.error("Uncatched exception: [{}]", e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The order matters. Credentials are validated and the endpoint is parsed before
     * switchCredentials, and both happen before initOrUpdateClient, so the client is built with
     * the new endpoint, username and password. A malformed endpoint becomes a CrawlerWorkException
     * and is only logged by executeSingleLoop.
     */
    private void handleValidMessage(CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        this.crawlerCredentialsPackage = crawlerJob.getCredentialsPackage();
        if (crawlerCredentialsPackage.getCredentials().isEmpty()) {
            throw new CrawlerWorkException("Crawler credentials wrapper doesn't include any credentials!");
        }
        try {
            this.endpoint = new URL(this.crawlerCredentialsPackage.getEndpoint());
        } catch (MalformedURLException e) {
            throw new CrawlerWorkException(e);
        }

        switchCredentials(crawlerCredentialsPackage.getCredentials());
        this.initOrUpdateClient();
        this.execute(crawlerJob);
    }

    protected void execute(CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        MDC.put("crawlerName", Thread.currentThread().getName()
                + "-" + this.tenantId
                + "-" + this.pluginId
                + "-" + this.networkId
                + "-" + crawlerJob.getMessage().getDataSourceDetails().getDataSourceId());

        CrawlerJobResult jobResult;

        // A non-null probe id marks a probe request; any other message is crawled.
        if (crawlerJob.getMessage().getProbeId() != null) {
            jobResult = handleProbeMessage(crawlerJob);
        } else {
            jobResult = crawlItem(crawlerJob);
        }

        // A null result means the job has already been dealt with (for example re-queued on a rate
        // limit), so it is neither acknowledged nor retried here.
        if (jobResult == null) return;

        if (jobResult.isSuccess()) {
            successJobResult(crawlerJob);
        } else {
            failureJobResult(crawlerJob, jobResult);
        }

    }

    private void failureJobResult(CrawlerJobWrapper crawlerJob, CrawlerJobResult jobResult) throws CrawlerWorkException {
        retryOrBuryMessage(crawlerJob, jobResult.getErrorMessage());
    }

    private void successJobResult(CrawlerJobWrapper crawlerJob) {
        ackMessage(crawlerJob);
    }

    /**
     * Probes once per credentials entry, switching credentials and rebuilding the client after
     * each probe. With 2 credentials and the index at 1 on entry (entry 0 was used by
     * handleValidMessage): it probes with entry 0 and switches to entry 1, then probes with entry
     * 1 and wraps back to entry 0. The results are pushed together, and a push failure becomes a
     * failed result.
     */
    private CrawlerJobResult handleProbeMessage(CrawlerJobWrapper crawlerJob) {
        String dataSourceId = crawlerJob.getMessage().getDataSourceDetails().getDataSourceId();
        PushProbeUMStatusRequestVM pushProbeUMStatusRequestVM = new PushProbeUMStatusRequestVM();
        pushProbeUMStatusRequestVM
                .setProbeId(crawlerJob.getMessage().getProbeId())
                .setDataSourceId(dataSourceId)
                .setProbeStatus(new CrawlerProbeResultVM().setResults(new ArrayList<>()))
                .setPluginId(pluginId)
                .setTenantId(tenantId);

        for (int i = 0; i < crawlerJob.getCredentialsPackage().getCredentials().size(); i++) {
            ProbeResultMetadataVM probe = probe(crawlerJob);
            pushProbeUMStatusRequestVM.getProbeStatus().getResults().add(probe);

            switchCredentials(crawlerJob.getCredentialsPackage().getCredentials());
            this.initOrUpdateClient();
        }

        try {
            ingestionApi.pushProbeUmStatus(pushProbeUMStatusRequestVM);
            return CrawlerJobResult.success();
        } catch (Exception e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    /**
     * Compares with strictly-greater. With a maximum of 3, messages whose failure count is 0 to 3
     * are retried, each retry raising the count by one. The failure after the count reaches 4
     * sends the message to the dead-letter queue.
     */
    private void retryOrBuryMessage(CrawlerJobWrapper crawlerJob, String errorMessage) throws CrawlerWorkException {
        if (crawlerJob.getMessage().getMetadata().getFailures() > AgathaConfiguration.getCrawlerMaxRetry()) {
            logger.error("Error while processing job, too much failures, sending to DLQ [{}]: {}", crawlerJob.getMessage(), errorMessage);
            buryMessage(crawlerJob);
        } else {
            logger.error("Error while processing job, failure count did not exceed threshold, sending to retry queue [{}]: {}", crawlerJob.getMessage(), errorMessage);
            // The retry time is the current time plus retryDelayMin minutes.
            Date delayUntil = new DateTime(new Date()).plusMinutes(retryDelayMin).toDate();
            scheduleRetryForMessage(crawlerJob, errorMessage, delayUntil);
            // Reached only if scheduling did not throw, so this reflects a retry that was actually
            // queued.
            retryQueueDelayedUntil = delayUntil;
        }
    }


    /**
     * Only the first message of the response is used. An IOException is treated as an empty poll
     * so the loop simply polls again.
     */
    protected Optional<CrawlerMessageWithCredentials> pollWorkQueue() {
        try {
            PullMessagesWithStreamingResponseVM responseVM = ingestionApi.pullUMMessage(pluginId, networkId);
            if (responseVM.getMessages().isEmpty()) return Optional.empty();
            return Optional.of(responseVM.getMessages().get(0));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * A missing credentials package and an empty credentials list are both treated as failures and
     * go through the retry-or-bury path. Otherwise the optional log-reporting settings and the
     * data source are applied to the logger before the job is wrapped.
     */
    protected Optional<CrawlerJobWrapper> handlePollResponse(CrawlerMessageWithCredentials pollWrapper) throws CrawlerWorkException {
        BaseCrawlerMessage message = pollWrapper.getMessage();
        Optional<CrawlerCredentialsDTO> crawlerCredentials = Optional.ofNullable(pollWrapper.getCredentials());

        if (!crawlerCredentials.map(CrawlerCredentialsDTO::getCredentials).filter(l -> !l.isEmpty()).isPresent()) {
            logger.error("Credentials list from Ingestion API is empty!");
            // The wrapper carries null credentials; the retry, bury and ack paths only read the
            // message and ids.
            retryOrBuryMessage(new CrawlerJobWrapper(pollWrapper.getMessageId(), pollWrapper.getTenantId(), message, null), "Credentials list from Ingestion API is empty!");
            return Optional.empty();
        }

        // If Ingestion API sent us log reporting configuration, we should set it to the logger
        crawlerCredentials.map(CrawlerCredentialsDTO::getCrawlerConfig).ifPresent(config -> {
            logger.setLogReportingEnabled(config.isLogReportingEnabled());
            logger.setCurrentLogReportLevel(config.getCurLogReportLevel());
        });

        logger.setDataSourceDetails(pluginId, networkId, pollWrapper.getDataSourceId());
        logger.info("Got a [{}] message", message.getClass().getSimpleName());

        return Optional.of(new CrawlerJobWrapper(pollWrapper.getMessageId(), pollWrapper.getTenantId(), message, crawlerCredentials.orElse(null)));
    }


    /**
     * Send crawled data to Ingestion API. Returns true if the Accessor should continue crawling this data source, false if it should skip, i.e. when this message is a duplicate.
     */
    public <D> boolean sendCrawledDataAndDecideToContinue(M message, D data, DataSourceTypeEnum type, String artefactId, String version) throws CrawlerWorkException {
        // Returns true when the ingestion API reports the artefact as not yet known.
        Map<String, Object> pushDataPayload = prepareCrawlerData(message, data, type, artefactId, version);
        try {
            return !ingestionApi.pushUMData(pushDataPayload).isKnown();
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * The payload is nested single-entry maps: tenant, then type, then plugin, then data source
     * id, then artefact id, ending in a map with optional "data" and required "dedupeData". The
     * run timestamp goes into the incremental or the non-incremental slot depending on the
     * metadata flag. Null data leaves out the "data" key, which decideToContinueBeforeCrawling
     * relies on to ask about an artefact without sending it.
     */
    private <D> Map<String, Object> prepareCrawlerData(M message, D data, DataSourceTypeEnum type, String artefactId, String version) {
        DedupeData dedupeData = new DedupeData().setVersion(version);
        if (message.getMetadata().isIncremental()) {
            dedupeData.setIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        } else {
            dedupeData.setNonIncrementalRunTimestamp(message.getMetadata().getRunTimestamp());
        }
        Map<String, Object> payload = new HashMap<>();
        if (data != null) {
            payload.put("data", data);
        }
        payload.put("dedupeData", dedupeData);
        return Collections.singletonMap(AgathaConfiguration.getTenantId(), Collections.singletonMap(type.toString(),
                Collections.singletonMap(pluginId, Collections.singletonMap(message.getDataSourceDetails().getDataSourceId(), Collections.singletonMap(
                artefactId, payload)))));
    }

    /**
     * Send crawled data stream to Ingestion API. Returns true if the Accessor should continue crawling this data source, false if it should skip, i.e. when this message is a duplicate.
     */
    public <D> boolean sendCrawledDataStreamAndDecideToContinue(M message, D data, Reader dataStream, DataSourceTypeEnum type, String artefactId, String version) throws CrawlerWorkException {
        Map<String, Object> pushDataPayload = prepareCrawlerData(message, data, type, artefactId, version);
        try {
            // Same payload as sendCrawledDataAndDecideToContinue, with the reader sent alongside
            // as the data source.
            return !ingestionApi.pushUMDataAsSource(pushDataPayload, dataStream).isKnown();
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Sends only the dedupe data to check whether the artefact is known. Unlike the send methods,
     * an IOException here surfaces as an unchecked IllegalStateException.
     */
    public boolean decideToContinueBeforeCrawling(M message, String version, String artefactId, DataSourceTypeEnum type) {
        Map<String, Object> pushDataPayload = prepareCrawlerData(message, null, type, artefactId, version);
        try {
            return !ingestionApi.pushUMData(pushDataPayload).isKnown();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Boolean> getKnownArtefacts(List<KnownArtefactRequestDescriptionVM> artefacts, String dataSourceId, DataSourceTypeEnum type) {
        CheckWhichUMArtefactsAreKnownRequestVM vm = new CheckWhichUMArtefactsAreKnownRequestVM();
        vm.setArtefacts(artefacts);
        vm.setDataSourceId(dataSourceId);
        vm.setDataSourceType(type);
        vm.setPluginId(pluginId);
        vm.setTenantId(tenantId);
        try {
            // Collectors.toMap throws IllegalStateException when the response contains the same
            // artefact id twice.
            return ingestionApi.checkWhichUMArtefactsAreKnown(vm).getArtefacts().stream().collect(Collectors.toMap(ArtefactIsKnownVM::getArtefactId, ArtefactIsKnownVM::getIsKnown));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plugin and network come from the message itself, and the tenant comes from
     * configuration.
     */
    public void sendCrawlerTaskMessage(BaseCrawlerMessage message) throws CrawlerWorkException {
        PushCrawlerUMMessagesRequestVM push = new PushCrawlerUMMessagesRequestVM()
                .setDataSourceId(message.getDataSourceDetails().getDataSourceId())
                .setPluginId(message.getPluginId())
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(message.getDataSourceDetails().getNetworkId())
                .setMessages(Collections.singletonList(message));
        try {
            ingestionApi.pushUMMessage(push);
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Requires cls to have an accessible no-argument constructor. Tenant, plugin, metadata and
     * data source details are copied from oldMsg, and every other field keeps its default.
     */
    public <V extends BaseCrawlerMessage> V generateNewMessage(Class<V> cls, BaseCrawlerMessage oldMsg) throws IllegalAccessException, InstantiationException {
        V msg = cls.newInstance();
        msg.setTenantId(oldMsg.getTenantId());
        msg.setPluginId(oldMsg.getPluginId());
        msg.setMetadata(oldMsg.getMetadata());
        msg.setDataSourceDetails(oldMsg.getDataSourceDetails());
        return msg;
    }


    protected void ackMessage(CrawlerJobWrapper crawlerJob) {
        ackMessage(crawlerJob.getMessageId(), crawlerJob.getTenantId(), crawlerJob.getMessage().getPluginId(), crawlerJob.getMessage().getDataSourceDetails().getDataSourceId(),
                crawlerJob.getMessage().getDataSourceDetails().getNetworkId());
    }

    /**
     * The tenantId parameter is only logged; the request uses the configured tenant. Performance
     * stats are null unless a subclass overrides getPerformanceStats.
     */
    protected void ackMessage(String messageId, String tenantId, String pluginId, String dataSourceId, String networkId) {
        logger.debug("ACKing message with ID [{}] of tenant [{}]", messageId, tenantId);
        AckUmMessagesVM ackUmMessagesVM = new AckUmMessagesVM()
                .setNetworkId(networkId)
                .setPluginId(pluginId)
                .setTenantId(AgathaConfiguration.getTenantId())
                .setDataSourceId(dataSourceId)
                .setMessageIds(Collections.singletonList(messageId))
                .setPerformaceStats(getPerformanceStats());
        try {
            ingestionApi.ackUmMessages(ackUmMessagesVM);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected PerformaceStats getPerformanceStats() {
        return null;
    }

    /**
     * Increments the failure count, records the error and the delay as epoch milliseconds, and
     * pushes the message as a new queue entry. The original is acknowledged only after the push
     * succeeds, so a failed push leaves it unacknowledged.
     */
    private void scheduleRetryForMessage(CrawlerJobWrapper crawlerJob, String errorMessage, Date delayUntil) throws CrawlerWorkException {
        CrawlerJobMetadata updatedMetadata = crawlerJob.getMessage().getMetadata()
                .setFailures(crawlerJob.getMessage().getMetadata().getFailures() + 1)
                .setErrorMessage(errorMessage)
                .setDelayUntil(delayUntil.getTime());
        BaseCrawlerMessage updatedMessage = crawlerJob.getMessage().setMetadata(updatedMetadata);
        PushCrawlerUMMessagesRequestVM push = new PushCrawlerUMMessagesRequestVM()
                .setDataSourceId(crawlerJob.getMessage().getDataSourceDetails().getDataSourceId())
                .setPluginId(crawlerJob.getMessage().getPluginId())
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                .setMessages(Collections.singletonList(updatedMessage));
        try {
            ingestionApi.pushUMMessage(push);
            ackMessage(crawlerJob);
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }


    /**
     * Pushes the message unchanged with the dead-letter flag, then acknowledges the original; a
     * failed push skips the acknowledgement.
     */
    private void buryMessage(CrawlerJobWrapper crawlerJob) throws CrawlerWorkException {
        PushCrawlerUMMessagesRequestVM push = new PushCrawlerUMMessagesRequestVM()
                .setDlq(true)
                .setDataSourceId(crawlerJob.getMessage().getDataSourceDetails().getDataSourceId())
                .setPluginId(crawlerJob.getMessage().getPluginId())
                .setTenantId(AgathaConfiguration.getTenantId())
                .setNetworkId(crawlerJob.getMessage().getDataSourceDetails().getNetworkId())
                .setMessages(Collections.singletonList(crawlerJob.getMessage()));
        try {
            ingestionApi.pushUMMessage(push);
            ackMessage(crawlerJob);
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }


    /**
     * Hook run once after the loop ends.
     */
    protected void shutdown() {
        // Do nothing
    }

    void stop() {
        logger.info("shutting down crawler");
        isRunning.set(false);
    }

    /**
     * Example: with yearsBack 2, the result is the current time two years earlier.
     */
    public Date getOldestValidDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -1 * yearsBack);
        return cal.getTime();
    }

    public int getYearsBack() {
        return yearsBack;
    }

    /**
     * The current username is prepended and the parts are joined with "/", with nulls written as
     * "null". Username "u1" and args ("a", null) give "u1/a/null".
     */
    public String generateDataId(String... args) {
        Joiner joiner = Joiner.on("/").useForNull("null");
        List<String> paths = new LinkedList<>(Arrays.asList(args));
        paths.add(0, username);

        return joiner.join(paths);
    }

    public C getClient() {
        return client;
    }

    /**
     * Needs crawlerCredentialsPackage, which is set only once a job has been handled. Returns an
     * empty list when there is no filter map, no entry for the key, or no "filter" entry.
     */
    public List<String> getFilterValues(String filterKey) {
        CrawlerCredentialsDTO.CredentialFilters filters = crawlerCredentialsPackage.getFilters();
        return Optional.ofNullable(filters.getFilters())
                .map(v -> v.get(filterKey))
                .map(v -> v.get("filter"))
                .orElse(new ArrayList<>());
    }

    public String getUsername() {
        return username;
    }

    public URL getEndpoint() {
        return endpoint;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Called after every credentials switch; implementations should build from the current
     * endpoint, username and passwordOrToken.
     */
    public abstract void initOrUpdateClient();

    /**
     * Returning null tells execute that the job has already been handled, so it skips both
     * acknowledgement and retry.
     */
    protected abstract CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob);

    protected abstract ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob);

    public String getTenantId() {
        return tenantId;
    }

    public IngestionApi getIngestionApi() {
        return ingestionApi;
    }

    public String getPluginId() {
        return pluginId;
    }
}
