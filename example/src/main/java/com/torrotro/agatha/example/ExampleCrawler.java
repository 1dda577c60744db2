/*
 * Crawls an HTTP endpoint on top of the rate-limited base class: crawlItem fetches every value of
 * the "paths" filter with the base class's client and hands each body to
 * sendCrawledDataAndDecideToContinue, while probe fetches the root and reports the result. A 429
 * answer is passed to handleCrawlerException. The two overridden getters share RATE_LIMIT_WAIT_MS,
 * so the reported wait and the expiry of blocked credentials stay equal. main starts the crawler
 * on its own thread and shuts the ingestion API down only after that thread ends.
 */
package com.torrotro.agatha.example;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.torrotro.agatha.crawlers.AbstractHttpCrawlerRateLimited;
import com.torrotro.agatha.crawlers.AuthenticationTypes;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.impact.api.CrawlerCredentialsDTO;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * An example plug-in. For each message it fetches the paths that the "paths" filter of its
 * credentials package names and pushes each one to the ingestion service; a probe fetches the
 * endpoint. It runs until a poll finds no work.
 */
public class ExampleCrawler extends AbstractHttpCrawlerRateLimited {

    private static final long RATE_LIMIT_WAIT_MS = 10_000;

    /**
     * This class never writes to the cache itself; it only hands the cache out through
     * getBlockedCredentials, and each entry expires 10 000 ms after it is written.
     */
    private final Cache<CrawlerCredentialsDTO.CredentialsWrapper, Boolean> blockedCredentials =
            CacheBuilder.newBuilder().expireAfterWrite(RATE_LIMIT_WAIT_MS, TimeUnit.MILLISECONDS).build();

    public ExampleCrawler() {
        super("example-plugin", AuthenticationTypes.BASIC);
    }

    public static void main(String[] args) throws InterruptedException {
        ExampleCrawler crawler = new ExampleCrawler();
        Thread thread = new Thread(crawler, "example-crawler");
        thread.start();
        thread.join();
        // join returns only once run has returned, so no crawler call through the ingestion API
        // can still be in flight here.
        crawler.getIngestionApi().shutdown();
    }

    @Override
    protected Optional<CrawlerMessageWithCredentials> pollWorkQueue() {
        Optional<CrawlerMessageWithCredentials> message = super.pollWorkQueue();
        if (!message.isPresent()) {
            // The empty result is still returned after isRunning is cleared, so the caller gets no
            // message on the poll that stops the crawler.
            isRunning.set(false);
        }
        return message;
    }

    @Override
    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
        try {
            // Paths are fetched in filter order. A false return from
            // sendCrawledDataAndDecideToContinue ends the loop, and the job still counts as a
            // success.
            for (String path : getFilterValues("paths")) {
                Response response = fetch(path);
                if (response.code() == 429) {
                    // The body is closed unread so OkHttp can release the connection; the
                    // remaining paths are not fetched.
                    response.body().close();
                    return handleCrawlerException(crawlerJob, new CrawlerWorkException(path + " is rate limited"));
                }
                if (!response.isSuccessful()) {
                    response.body().close();
                    return CrawlerJobResult.fail(path + " answered " + response.code());
                }
                // string() reads the whole body and closes it.
                String content = response.body().string();
                if (!sendCrawledDataAndDecideToContinue(crawlerJob.getMessage(), content, DataSourceTypeEnum.TICKET,
                        generateDataId(path), Integer.toHexString(content.hashCode()))) {
                    break;
                }
            }
            return CrawlerJobResult.success();
        } catch (IOException | CrawlerWorkException e) {
            return CrawlerJobResult.fail(e.getMessage());
        }
    }

    @Override
    protected ProbeResultMetadataVM probe(CrawlerJobWrapper crawlerJob) {
        ProbeResultMetadataVM result = new ProbeResultMetadataVM().setEndpoint(getEndpoint().toString()).setUsername(getUsername());
        try {
            Response response = fetch("/");
            response.body().close();
            // The reason is empty on success and otherwise names the status, for example "HTTP
            // 503".
            return result.setSuccess(response.isSuccessful()).setReason(response.isSuccessful() ? "" : "HTTP " + response.code());
        } catch (IOException e) {
            return result.setSuccess(false).setReason(e.getMessage());
        }
    }

    @Override
    public Cache<CrawlerCredentialsDTO.CredentialsWrapper, Boolean> getBlockedCredentials() {
        return blockedCredentials;
    }

    @Override
    public long waitDurationForRateLimit() {
        return RATE_LIMIT_WAIT_MS;
    }

    private Response fetch(String path) throws IOException {
        // new URL(endpoint, path) resolves the path as a relative link. A leading slash replaces
        // the endpoint's whole path, so "/" reaches the host root. Without a leading slash, only
        // the last segment of the endpoint path is replaced.
        return getClient().newCall(new Request.Builder().url(new URL(getEndpoint(), path)).build()).execute();
    }
}
