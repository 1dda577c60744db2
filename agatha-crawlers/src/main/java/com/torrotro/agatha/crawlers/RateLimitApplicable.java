/*
 * Lets the library see which credentials a rate-limited crawler has blocked and how long to back
 * off once all of them are blocked.
 */
package com.torrotro.agatha.crawlers;

import com.google.common.cache.Cache;
import com.torrotro.impact.api.CrawlerCredentialsDTO;

/**
 * A crawler whose data source limits its rate. The plug-in keeps the blocked credentials, for
 * example in a cache whose entries expire after waitDurationForRateLimit().
 */
public interface RateLimitApplicable {

    Cache<CrawlerCredentialsDTO.CredentialsWrapper, Boolean> getBlockedCredentials();

    /**
     * Milliseconds to wait once every credential is blocked.
     */
    long waitDurationForRateLimit();
}
