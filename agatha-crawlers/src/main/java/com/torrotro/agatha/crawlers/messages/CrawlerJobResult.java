/*
 * Immutable value built only through its two factories, so a success always has a null error
 * message and a failure carries the one it was given.
 */
package com.torrotro.agatha.crawlers.messages;

/**
 * The outcome of a crawl or probe: success, or failure with its message.
 */
public class CrawlerJobResult {

    private final boolean success;
    private final String errorMessage;

    private CrawlerJobResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static CrawlerJobResult success() {
        return new CrawlerJobResult(true, null);
    }

    public static CrawlerJobResult fail(String errorMessage) {
        return new CrawlerJobResult(false, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
