/*
 * Treats a crawler work exception as a rate limit. The current credentials are put into the
 * blocked-credentials store, the job is re-queued as a new task and the original is acknowledged.
 * If no credentials in the job's package remain unblocked, the thread sleeps for the rate-limit
 * wait. Returning null tells the caller that the job needs no further acknowledgement or retry.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.impact.api.CrawlerCredentialsDTO;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpCrawlerRateLimited extends AbstractHttpCrawler implements RateLimitApplicable {

    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpCrawlerRateLimited.class);

    public AbstractHttpCrawlerRateLimited(String pluginId, AuthenticationTypes authenticationType) {
        super(pluginId, authenticationType);
    }

    public AbstractHttpCrawlerRateLimited(String pluginId, AuthenticationTypes authenticationType, Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super(pluginId, authenticationType, ingestionApiProvider);
    }

    @Override
    protected CrawlerJobResult handleCrawlerException(CrawlerJobWrapper crawlerJob, CrawlerWorkException e) {
        return handleRateLimit(crawlerJob, e);
    }

    /**
     * Keeps only the entries that have no value in getBlockedCredentials().
     */
    protected Stream<CrawlerCredentialsDTO.CredentialsWrapper> getAvailableCredentialsStream(List<CrawlerCredentialsDTO.CredentialsWrapper> credentialsList) {
        return credentialsList.stream().filter(c -> getBlockedCredentials().getIfPresent(c) == null);
    }


    private CrawlerJobResult handleRateLimit(CrawlerJobWrapper crawlerJob, CrawlerWorkException e) {
        try {
            logger.warn("{} rate limit reached, blocking current credentials [user - {}] until rate limit timeout ({} ms)..",
                    getClass().getSimpleName(), username, waitDurationForRateLimit());
            getBlockedCredentials().put(new CrawlerCredentialsDTO.CredentialsWrapper().setUsername(username).setPassword(passwordOrToken), true);
            // The message is re-queued unchanged and the original is then acknowledged, so the
            // failure count is not increased and no retry delay is applied.
            sendCrawlerTaskMessage(crawlerJob.getMessage());
            ackMessage(crawlerJob);
            // The shared flag is true only for the duration of the sleep, which blocks this thread
            // for the full wait.
            if (getAvailableCredentialsStream(crawlerJob.getCredentialsPackage().getCredentials()).count() == 0) {
                logger.warn("No credentials left to use, sleeping thread for {} ms..", waitDurationForRateLimit());
                shouldBlockAllThreads.set(true);
                Thread.sleep(waitDurationForRateLimit());
                shouldBlockAllThreads.set(false);
            }

            return null;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, and the method then falls through to a failed result.
            Thread.currentThread().interrupt();
            logger.warn("Exception while trying to sleep: {}", ie);
        } catch (CrawlerWorkException we) {
            logger.error("Exception while sending task[{}] to queue: {}", crawlerJob.getMessage(), we);
        }

        // Reached only when sleeping or re-queuing failed; the result carries the original
        // exception's message.
        return CrawlerJobResult.fail(e.getMessage());
    }

}
