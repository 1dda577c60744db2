/*
 * Gives HTTP crawlers an OkHttp client with a single interceptor that throttles and authorizes
 * every request. The constructors only store the authentication type. initOrUpdateClient reads the
 * inherited username, passwordOrToken, sleepMs and throttleFactor and puts the new client in the
 * inherited client field.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.ResponseBody;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.impact.api.BaseCrawlerMessage;

import java.io.InterruptedIOException;
import java.util.function.Function;

/**
 * A crawler that fetches its data source over HTTP with OkHttp. Each request carries the current
 * credentials, as the authentication type says, and is first held back sleepMs x throttleFactor
 * milliseconds.
 */
public abstract class AbstractHttpCrawler extends AbstractCrawler<OkHttpClient, BaseCrawlerMessage, ResponseBody> {

    protected final AuthenticationTypes authenticationType;

    public AbstractHttpCrawler(String pluginId, AuthenticationTypes authenticationType) {
        super(pluginId);
        this.authenticationType = authenticationType;
    }

    public AbstractHttpCrawler(String pluginId, AuthenticationTypes authenticationType, Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        super(pluginId, ingestionApiProvider);
        this.authenticationType = authenticationType;
    }

    /**
     * Builds a new client for the credentials set now; call it again after switching them.
     */
    @Override
    public void initOrUpdateClient() {
        // Worked out once per client, so credentials changed afterwards are not sent until the
        // client is rebuilt; TOKEN gives "Bearer " plus the token, any other type HTTP Basic.
        String authorization = authenticationType == AuthenticationTypes.TOKEN
                ? "Bearer " + passwordOrToken
                : Credentials.basic(username, passwordOrToken);
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.interceptors().add(chain -> {
            try {
                // Read on every request, e.g. sleepMs 100 and throttleFactor 3.0 wait 300 ms; the
                // cast to long drops fractions of a millisecond.
                Thread.sleep((long) (sleepMs * throttleFactor));
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and fails the call with an IOException, the checked
                // type an OkHttp interceptor may throw.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while throttling");
            }
            return chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build());
        });
        this.client = httpClient;
    }
}
