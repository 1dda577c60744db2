/*
 * Keeps one ApiClient, made when the class loads; settings on it reach every DefaultApi built
 * without a client.
 */
package com.welvitro.virtservercli.client;

public class Configuration {

    private static final ApiClient defaultApiClient = new ApiClient();

    /**
     * One client shared by every API object built without a client of its own.
     */
    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }
}
