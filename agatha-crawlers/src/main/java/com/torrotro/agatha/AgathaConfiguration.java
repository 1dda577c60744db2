/*
 * Reads the crawler settings named by its getters from the "agatha" block of the Typesafe
 * configuration, asking for that block anew on every call.
 */
package com.torrotro.agatha;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * Crawler settings under the path "agatha": defaults in reference.conf, each overridable with
 * -Dagatha.KEY=VALUE.
 */
public final class AgathaConfiguration {

    private AgathaConfiguration() {
    }

    private static Config config() {
        // ConfigFactory.load() caches its result, so system properties set later are seen only
        // after ConfigFactory.invalidateCaches(); a missing key or a wrong type throws from
        // getString or getInt.
        return ConfigFactory.load().getConfig("agatha");
    }

    public static String getTenantId() {
        return config().getString("tenantId");
    }

    public static String getNetworkId() {
        return config().getString("networkId");
    }

    public static int getCrawlMaxYearsBack() {
        return config().getInt("crawlMaxYearsBack");
    }

    public static int getCrawlerSleepMs() {
        return config().getInt("crawlerSleepMs");
    }

    public static int getCrawlerRetryDelayMin() {
        return config().getInt("crawlerRetryDelayMin");
    }

    public static int getCrawlerMaxRetry() {
        return config().getInt("crawlerMaxRetry");
    }

    public static String getIngestionUrl() {
        return config().getString("ingestionUrl");
    }
}
