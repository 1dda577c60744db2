/*
 * Sends each ingestion request through one lazily created, process-wide Akka actor system and
 * blocks until the answer is in. syncRequestReturnsResponse fetches the response, reads its whole
 * entity into memory and turns failures into IOException; syncRequest returns only that entity's
 * bytes. After shutdown, the next request creates a new system through system().
 */
package com.torrotro.agatha.crawlers.api;

import akka.actor.ActorSystem;
import akka.http.javadsl.Http;
import akka.http.javadsl.model.HttpEntity;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.util.ByteString;

import com.torrotro.agatha.AgathaConfiguration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Blocking HTTP calls to the ingestion service over one shared Akka HTTP client. A non-2xx
 * answer, a time-out or a connection error becomes an IOException.
 */
public class IngestionHttpClient {

    /**
     * Bounds the wait for the response and, separately, the wait for its body, so one call can
     * take up to 60 seconds.
     */
    private static final long TIMEOUT_MS = 30_000;
    private static ActorSystem system;

    /**
     * Synchronized so that concurrent first calls create only one actor system.
     */
    private static synchronized ActorSystem system() {
        if (system == null) {
            system = ActorSystem.create("ingestion-http-client");
        }
        return system;
    }

    public static String ingestionUrl(String path) {
        return AgathaConfiguration.getIngestionUrl() + path;
    }

    /**
     * Returns the whole response body.
     */
    public ByteString syncRequest(HttpRequest request) throws IOException {
        // The cast holds because syncRequestReturnsResponse returns the response with its strict
        // entity.
        return ((HttpEntity.Strict) syncRequestReturnsResponse(request).entity()).getData();
    }

    /**
     * Returns the response once its body is read; callers that only need the call to succeed
     * leave the body unused.
     */
    public HttpResponse syncRequestReturnsResponse(HttpRequest request) throws IOException {
        ActorSystem actorSystem = system();
        try {
            HttpResponse response = Http.get(actorSystem).singleRequest(request).toCompletableFuture().get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // The body is read before the status is checked, so a failure message can include it
            // and no response is left with an unread entity.
            HttpEntity.Strict entity = response.entity().toStrict(TIMEOUT_MS, actorSystem).toCompletableFuture().get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (response.status().isFailure()) {
                throw new IOException(request.method().value() + " " + request.getUri() + " answered " + response.status() + ": " + entity.getData().utf8String());
            }
            return response.withEntity(entity);
        } catch (ExecutionException e) {
            // Unwraps the future's exception so that the message and the cause name the underlying
            // connection or parsing error.
            throw new IOException(request.method().value() + " " + request.getUri() + " failed: " + e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new IOException(request.method().value() + " " + request.getUri() + " timed out", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(request.getUri() + " interrupted");
        }
    }

    /**
     * Ends the shared connection pools and actor system, so that the JVM can exit. A later call
     * starts a new one.
     */
    public static synchronized void shutdown() {
        if (system != null) {
            Http.get(system).shutdownAllConnectionPools().toCompletableFuture().join();
            system.terminate();
            system.getWhenTerminated().toCompletableFuture().join();
            // Cleared so a later system() call starts a fresh actor system rather than reusing a
            // terminated one.
            system = null;
        }
    }
}
